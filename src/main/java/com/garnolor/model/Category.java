package com.garnolor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of offers. Lists and spinners also use it for subcategories; toString() is the name
 * they show.
 */
public class Category {
    private int id;
    private String name;
    private String iconApp;
    private boolean enabled;
    private int numOffers;
    private List<Subcategory> subcategories = new ArrayList<Subcategory>();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** The icon as Base64 text. */
    public String getIconApp() { return iconApp; }
    public void setIconApp(String iconApp) { this.iconApp = iconApp; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getNumOffers() { return numOffers; }
    public void setNumOffers(int numOffers) { this.numOffers = numOffers; }

    public List<Subcategory> getSubcategories() { return subcategories; }
    public void setSubcategories(List<Subcategory> subcategories) { this.subcategories = subcategories; }

    @Override
    public String toString() {
        return name;
    }
}
