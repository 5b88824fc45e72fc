/*
 * One invoice line: a product, its gross unit price, quantity, basis quantity and line-level
 * allowances, charges, notes and referenced documents. LineCalculator reads price, quantity, basis
 * quantity and the allowance and charge arrays to get the net line total; the array getters answer
 * null rather than an empty array.
 */
package org.brarilio.commons.zugferd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * An invoice line: a product, its gross unit price and the quantity.
 */
public class Item {
    protected Product    product;
    protected BigDecimal price;
    protected BigDecimal quantity;
    /**
     * The line total is divided by this, so with the default of one it is simply net price times
     * quantity.
     */
    protected BigDecimal basisQuantity = BigDecimal.ONE;
    protected String     orderLineId;
    protected String     additionalReferencedDocumentId;
    protected Date       detailedDeliveryPeriodStart;
    protected Date       detailedDeliveryPeriodEnd;
    protected ArrayList<String>             notes = new ArrayList<String>();
    protected ArrayList<Allowance>          itemAllowances = new ArrayList<Allowance>();
    protected ArrayList<Charge>             itemCharges = new ArrayList<Charge>();
    protected ArrayList<ReferencedDocument> referencedDocuments = new ArrayList<ReferencedDocument>();

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * BigDecimal.valueOf goes through the double's shortest decimal text, so 19.99 is stored as
     * 19.99, not its binary expansion.
     */
    public void setPrice(double price) {
        this.price = BigDecimal.valueOf(price);
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = BigDecimal.valueOf(quantity);
    }

    public BigDecimal getBasisQuantity() {
        return basisQuantity;
    }

    public String getOrderLineId() {
        return orderLineId;
    }

    public void setOrderLineId(String orderLineId) {
        this.orderLineId = orderLineId;
    }

    public String getAdditionalReferencedDocumentId() {
        return additionalReferencedDocumentId;
    }

    public Date getDetailedDeliveryPeriodStart() {
        return detailedDeliveryPeriodStart;
    }

    public Date getDetailedDeliveryPeriodEnd() {
        return detailedDeliveryPeriodEnd;
    }

    // A null note is no note.
    public void addNote(String note) {
        if (note != null) {
            notes.add(note);
        }
    }

    public String[] getNotes() {
        // An empty list gives null, not an empty array, and each call builds a new array; callers
        // must check for null as LineCalculator does.
        return notes.isEmpty() ? null : notes.toArray(new String[0]);
    }

    /**
     * Allowances are applied in the order added, each subtracted from the unit price by
     * LineCalculator.
     */
    public void addAllowance(Allowance allowance) {
        itemAllowances.add(allowance);
    }

    public Allowance[] getItemAllowances() {
        return itemAllowances.isEmpty() ? null : itemAllowances.toArray(new Allowance[0]);
    }

    public void addCharge(Charge charge) {
        itemCharges.add(charge);
    }

    public Charge[] getItemCharges() {
        return itemCharges.isEmpty() ? null : itemCharges.toArray(new Charge[0]);
    }

    public ReferencedDocument[] getReferencedDocuments() {
        return referencedDocuments.isEmpty() ? null : referencedDocuments.toArray(new ReferencedDocument[0]);
    }
}
