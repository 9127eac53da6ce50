package com.garnolor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An office of a company. Parcelable, so the offer screen can hand its offices to the map.
 */
public class Office implements Parcelable {
    private String name;
    private String phone;
    private String fax;
    private String cell;
    private String email;
    private String schedule;
    private double latitude;
    private double longitude;
    private String city;
    private String province;
    private String address;
    private String postalCode;

    public Office() {
    }

    private Office(Parcel in) {
        name = in.readString();
        phone = in.readString();
        fax = in.readString();
        cell = in.readString();
        email = in.readString();
        schedule = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        city = in.readString();
        province = in.readString();
        address = in.readString();
        postalCode = in.readString();
    }

    public static final Parcelable.Creator<Office> CREATOR = new Parcelable.Creator<Office>() {
        public Office createFromParcel(Parcel in) {
            return new Office(in);
        }

        public Office[] newArray(int size) {
            return new Office[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(phone);
        out.writeString(fax);
        out.writeString(cell);
        out.writeString(email);
        out.writeString(schedule);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(city);
        out.writeString(province);
        out.writeString(address);
        out.writeString(postalCode);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public void setFax(String fax) { this.fax = fax; }

    public void setCell(String cell) { this.cell = cell; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    /** HTML text. */
    public String getSchedule() { return schedule; }
    public void setSchedule(String schedule) { this.schedule = schedule; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
}
