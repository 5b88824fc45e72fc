/*
 * Keeps the document type codes as named string constants, so callers use each code by name.
 */
package org.brarilio.commons.zugferd;

public class DocumentCodeTypeConstants
{
    public static final String INVOICE = "380";
    public static final String CREDITNOTE = "381";
    public static final String DEBITNOTE = "84";
    public static final String CORRECTEDINVOICE = "384";
    public static final String PARTIAL_BILLING = "326";
}
