/*
 * The product sold on an item: unit, name, description, ids from seller and buyer, an exemption
 * reason and the VAT rate, from which the VAT category is derived.
 */
package org.brarilio.commons.zugferd;

import java.math.BigDecimal;

public class Product {
    protected String     unit;
    protected String     name;
    protected String     description;
    /**
     * A percentage such as 19, not a fraction: InvoiceCalculator divides basis times rate by 100.
     */
    protected BigDecimal vatRate;
    protected String     sellerAssignedId;
    protected String     buyerAssignedId;
    protected String     taxExemptionReason;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getVatRate() {
        return vatRate;
    }

    /**
     * BigDecimal.valueOf(19) stores 19.0; the scale does not matter, as rates are compared with
     * compareTo.
     */
    public void setVatRate(double vatRate) {
        this.vatRate = BigDecimal.valueOf(vatRate);
    }

    public String getSellerAssignedId() {
        return sellerAssignedId;
    }

    public void setSellerAssignedId(String sellerAssignedId) {
        this.sellerAssignedId = sellerAssignedId;
    }

    public String getBuyerAssignedId() {
        return buyerAssignedId;
    }

    public void setBuyerAssignedId(String buyerAssignedId) {
        this.buyerAssignedId = buyerAssignedId;
    }

    public String getTaxExemptionReason() {
        return taxExemptionReason;
    }

    /**
     * @return The VAT category: standard rate, or zero rated for a rate of 0.
     */
    public String getTaxCategoryCode() {
        // The rate must be set before this call, since the category comes from its sign: 0 gives
        // "Z", anything else "S".
        return TaxCategoryCodeTypeConstants.forVatRate(vatRate);
    }
}
