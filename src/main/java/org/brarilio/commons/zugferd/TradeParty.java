/*
 * Party data shared by the seller and the other parties: ids, name, tax and VAT ids, a logo, plus
 * an Address and a Contact. Seller extends it unchanged.
 */
package org.brarilio.commons.zugferd;

/**
 * A party of the invoice: seller, buyer or delivery party.
 */
public class TradeParty {
    protected String  id;
    protected String  globalId;
    /**
     * The scheme of globalId, read as a pair with it.
     */
    protected String  globalIdScheme;
    protected String  name;
    protected String  taxId;
    protected String  vatId;
    /**
     * Address and Contact objects are stored by reference, so later changes to them show in this
     * party.
     */
    protected Address address;
    protected Contact contact;
    /**
     * Logo data kept as a string; this class does not check its content.
     */
    protected String  logoData;

    public String getId() {
        return id;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getGlobalIdScheme() {
        return globalIdScheme;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    public String getVatId() {
        return vatId;
    }

    public void setVatId(String vatId) {
        this.vatId = vatId;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getLogoData() {
        return logoData;
    }

    public void setLogoData(String logoData) {
        this.logoData = logoData;
    }
}
