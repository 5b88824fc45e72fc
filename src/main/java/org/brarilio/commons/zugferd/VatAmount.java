package org.brarilio.commons.zugferd;

import java.math.BigDecimal;

/**
 * The VAT of one rate: the basis amount, the calculated VAT and the category code.
 */
public class VatAmount {
    protected BigDecimal basis;
    protected BigDecimal calculated;
    protected String     categoryCode;

    /**
     * Stored as given; InvoiceCalculator passes the summed basis and the VAT already rounded to
     * two places.
     */
    public VatAmount(BigDecimal basis, BigDecimal calculated, String categoryCode) {
        this.basis = basis;
        this.calculated = calculated;
        this.categoryCode = categoryCode;
    }

    public BigDecimal getBasis() {
        return basis;
    }

    public BigDecimal getCalculated() {
        return calculated;
    }

    public String getCategoryCode() {
        return categoryCode;
    }
}
