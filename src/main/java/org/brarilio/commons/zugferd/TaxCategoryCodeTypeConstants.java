package org.brarilio.commons.zugferd;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * VAT category codes (UNTDID 5305).
 */
public class TaxCategoryCodeTypeConstants
{
    public static final String STANDARDRATE = "S";
    public static final String ZEROTAXPRODUCTS = "Z";

    // categories that need an exemption reason
    public static final List<String> CATEGORY_CODES_WITH_EXEMPTION_REASON = Arrays.asList("E", "AE", "K", "G", "O");

    // standard rate, or zero rated for a rate of 0
    public static String forVatRate(BigDecimal vatRate)
    {
        // signum ignores the scale, so 0, 0.0 and 0.00 all give Z and any other rate gives S; the
        // exempt categories are never chosen here, and a null rate throws.
        return vatRate.signum() == 0 ? ZEROTAXPRODUCTS : STANDARDRATE;
    }
}
