package com.garnolor.model;

import java.util.Date;

/**
 * An offer of a company. A price of 0 marks a promotion.
 */
public class Offer {
    private int id;
    private String name;
    private Date dateFrom;
    private Date dateTo;
    private String description;
    private double price;
    private double priceOffer;
    private int discount;
    private String seller;
    private String url;
    private String picture;
    private int idCompany;
    private int idCategory;
    private double distance;
    private boolean hasShop;
    private boolean hasDomain;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Date getDateFrom() { return dateFrom; }
    public void setDateFrom(Date dateFrom) { this.dateFrom = dateFrom; }

    public Date getDateTo() { return dateTo; }
    public void setDateTo(Date dateTo) { this.dateTo = dateTo; }

    /** HTML text. */
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }

    public double getPriceOffer() { return priceOffer; }
    public void setPriceOffer(double priceOffer) { this.priceOffer = priceOffer; }

    /** Percentage off the price. */
    public int getDiscount() { return discount; }
    public void setDiscount(int discount) { this.discount = discount; }

    public String getSeller() { return seller; }
    public void setSeller(String seller) { this.seller = seller; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    /** A name under default_imgs_path, or an http URL. */
    public String getPicture() { return picture; }
    public void setPicture(String picture) { this.picture = picture; }

    public int getIdCompany() { return idCompany; }
    public void setIdCompany(int idCompany) { this.idCompany = idCompany; }

    public int getIdCategory() { return idCategory; }
    public void setIdCategory(int idCategory) { this.idCategory = idCategory; }

    /** Kilometres from the device. */
    public double getDistance() { return distance; }
    public void setDistance(double distance) { this.distance = distance; }

    public boolean hasShop() { return hasShop; }
    public void setHasShop(boolean hasShop) { this.hasShop = hasShop; }

    public boolean hasDomain() { return hasDomain; }
    public void setHasDomain(boolean hasDomain) { this.hasDomain = hasDomain; }
}
