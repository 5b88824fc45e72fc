/*
 * Postal address of a trade party: two street lines, postal code, city and country, each a plain
 * string that stays null until its setter is called and comes back exactly as set; nothing here
 * checks or formats the values.
 */
package org.brarilio.commons.zugferd;

public class Address {
    protected String street1;
    protected String street2;
    protected String zip;
    protected String city;
    protected String country;

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
