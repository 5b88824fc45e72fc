/*
 * An allowance: isCharge is false, so InvoiceCalculator subtracts its amount from the basis of its
 * VAT rate.
 */
package org.brarilio.commons.zugferd;

import java.math.BigDecimal;

public class Allowance extends AllowanceCharge
{
    public Allowance()
    {
        super();
    }

    public Allowance(BigDecimal totalAmount)
    {
        super(totalAmount);
    }

    @Override
    public boolean isCharge()
    {
        return false;
    }
}
