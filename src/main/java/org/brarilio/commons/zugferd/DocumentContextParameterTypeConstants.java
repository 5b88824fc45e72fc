/*
 * Keeps the URN strings for the basic, comfort and extended document context parameters as named
 * string constants.
 */
package org.brarilio.commons.zugferd;

public class DocumentContextParameterTypeConstants
{
    public static final String BASIC = "urn:ferd:CrossIndustryDocument:invoice:1p0:basic";
    public static final String COMFORT = "urn:ferd:CrossIndustryDocument:invoice:1p0:comfort";
    public static final String EXTENDED = "urn:ferd:CrossIndustryDocument:invoice:1p0:extended";
}
