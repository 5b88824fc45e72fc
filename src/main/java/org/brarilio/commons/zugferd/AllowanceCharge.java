package org.brarilio.commons.zugferd;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An allowance or a charge. On an item it changes the unit price, either by an amount or by a
 * percentage of the item's gross price. On the invoice it is an amount at a VAT rate.
 */
public abstract class AllowanceCharge implements AbsoluteValueProvider
{
    protected BigDecimal totalAmount;
    protected BigDecimal percent;
    protected BigDecimal taxPercent;
    protected String     reason;

    public AllowanceCharge()
    {
    }

    public AllowanceCharge(BigDecimal totalAmount)
    {
        this.totalAmount = totalAmount;
    }

    public abstract boolean isCharge();

    public BigDecimal getPercent()
    {
        return percent;
    }

    public void setPercent(BigDecimal percent)
    {
        this.percent = percent;
    }

    public BigDecimal getTaxPercent()
    {
        return taxPercent;
    }

    public void setTaxPercent(BigDecimal taxPercent)
    {
        this.taxPercent = taxPercent;
    }

    public String getReason()
    {
        return reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    /**
     * @return The amount per unit of the item: the percentage of its gross price, or the amount.
     */
    public BigDecimal getTotalAmount(Item item)
    {
        // A set percent takes precedence over totalAmount and needs a non-null item. Example:
        // price 12.345 at 3 percent gives 0.37035, rounded HALF_UP to 0.3704.
        if (percent != null)
        {
            return item.getPrice().multiply(percent).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        }
        return totalAmount;
    }

    @Override
    public BigDecimal getAbsoluteValue()
    {
        // Uses totalAmount only, ignoring percent, so totalAmount must be set.
        return totalAmount.abs();
    }
}
