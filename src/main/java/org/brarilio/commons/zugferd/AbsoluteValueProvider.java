package org.brarilio.commons.zugferd;

import java.math.BigDecimal;

/**
 * <p>interface for objects which provides an absolute value.</p>
 * 
 */
public interface AbsoluteValueProvider
{
    /**
     * <p>returns the absolute value (value is no negative value).</p>
     * 
     * @return absolute value, which is no negative value
     */
    BigDecimal getAbsoluteValue();
}
