/*
 * Reference data: the issuer's id plus a type code and a reference type code, each returned as
 * held, null when unset.
 */
package org.brarilio.commons.zugferd;

/**
 * A document an invoice line refers to.
 */
public class ReferencedDocument {
    protected String issuerAssignedID;
    protected String typeCode;
    protected String referenceTypeCode;

    public String getIssuerAssignedID() {
        return issuerAssignedID;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getReferenceTypeCode() {
        return referenceTypeCode;
    }
}
