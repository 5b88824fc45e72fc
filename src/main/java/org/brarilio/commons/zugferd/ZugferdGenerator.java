package org.brarilio.commons.zugferd;

/**
 * Generates the ZUGFeRD XML of an invoice for a profile.
 */
public interface ZugferdGenerator {

    AdditionalFileEmbedMode getAdditionalFileEmbedMode();

    void setAdditionalFileEmbedMode(AdditionalFileEmbedMode additionalFileEmbedMode);

    // The invoice's own mode, else the generator's, else XML.
    AdditionalFileEmbedMode determineApplicableFileEmbedMode();

    void setInvoice(Invoice invoice);

    Invoice getInvoice();

    Profile getProfile();

    void setProfile(Profile profile);

    /**
     * ZugferdEmbedder encodes the returned string as UTF-8 before embedding it, so the XML
     * declaration should not name another charset.
     */
    String getZugferdXml();
}
