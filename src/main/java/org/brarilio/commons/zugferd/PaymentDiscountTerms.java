/*
 * Cash discount terms: a base date, a period given as measure and unit code, and the discount
 * percentage. The getters return the fields as held, null when unset.
 */
package org.brarilio.commons.zugferd;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Discount terms of a payment (cash discount).
 */
public class PaymentDiscountTerms {
    protected Date       baseDate;
    protected String     basePeriodMeasure;
    protected String     basePeriodUnitCode;
    protected BigDecimal calculationPercentage;

    public Date getBaseDate() {
        return baseDate;
    }

    public String getBasePeriodMeasure() {
        return basePeriodMeasure;
    }

    public String getBasePeriodUnitCode() {
        return basePeriodUnitCode;
    }

    public BigDecimal getCalculationPercentage() {
        return calculationPercentage;
    }
}
