package org.brarilio.commons.zugferd;

import java.math.BigDecimal;

public class Charge extends AllowanceCharge
{
    /**
     * <p>creates a new empty instance.</p>
     */
    public Charge()
    {
        super();
    }
    
    /**
     * <p>creates a new instance.</p>
     */
    public Charge(BigDecimal totalAmount)
    {
        super(totalAmount);
    }
    
    /**
     * Always true for this subclass, so every Charge instance reports itself as a charge.
     */
    @Override
    public boolean isCharge()
    {
        return true;
    }
}
