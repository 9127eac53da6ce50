package com.garnolor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A company with its offices. The offices list is never null.
 */
public class Company {
    private int id;
    private String name;
    private String logo;
    private String web;
    private List<Office> offices = new ArrayList<Office>();

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** A name under default_imgs_path. */
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }

    public String getWeb() { return web; }
    public void setWeb(String web) { this.web = web; }

    public List<Office> getOffices() { return offices; }
    public void setOffices(List<Office> offices) { this.offices = offices; }
}
