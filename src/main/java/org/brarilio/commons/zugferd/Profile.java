/*
 * Invoice profiles, each with its ZUGFeRD major version, the id written to the XML's guideline
 * parameter and the conformance level for the PDF metadata. The version 2 ids all start with the
 * EN 16931 URN.
 */
package org.brarilio.commons.zugferd;

/**
 * ZUGFeRD / Factur-X profiles: the version, the id in the XML's guideline parameter and the
 * conformance level that the PDF's XMP names.
 */
public enum Profile {
    ZF1_COMFORT(1, DocumentContextParameterTypeConstants.COMFORT, "COMFORT"),
    ZF1_EXTENDED(1, DocumentContextParameterTypeConstants.EXTENDED, "EXTENDED"),
    ZF2_EN16931(2, "urn:cen.eu:en16931:2017", "EN 16931"),
    /**
     * Its conformance level "EXTENDED" is shared with ZF1_EXTENDED, so the level alone does not
     * tell the version.
     */
    ZF2_EXTENDED(2, "urn:cen.eu:en16931:2017#conformant#urn:factur-x.eu:1p0:extended", "EXTENDED"),
    ZF2_XRECHNUNG(2, "urn:cen.eu:en16931:2017#compliant#urn:xeinkauf.de:kosit:xrechnung_3.0", "XRECHNUNG");

    private final int    zugferdVersion;
    private final String xmlId;
    private final String conformanceLevel;

    Profile(int zugferdVersion, String xmlId, String conformanceLevel) {
        this.zugferdVersion = zugferdVersion;
        this.xmlId = xmlId;
        this.conformanceLevel = conformanceLevel;
    }

    public int getZugferdVersion() {
        return zugferdVersion;
    }

    public String getXmlId() {
        return xmlId;
    }

    public String getConformanceLevel() {
        return conformanceLevel;
    }

    /**
     * Identity check against the given profiles; with no arguments it is false. For example
     * ZF2_XRECHNUNG.is(ZF2_EN16931, ZF2_XRECHNUNG) is true.
     */
    public boolean is(Profile... profiles) {
        for (Profile profile : profiles) {
            if (profile == this) {
                return true;
            }
        }
        return false;
    }
}
