/*
 * Payment data for the invoice: account (IBAN, BIC, account name), payment terms, an optional
 * mandate, a reference and free information. All fields are plain strings, null until set.
 */
package org.brarilio.commons.zugferd;

/**
 * Payment means of the invoice: a SEPA credit transfer, or a SEPA direct debit when a mandate is given.
 */
public class Payment {
    protected String iban;
    protected String bic;
    protected String accountName;
    protected String terms;
    /**
     * Setting this switches isDebit, so setting it back to null returns the payment to a credit
     * transfer.
     */
    protected String mandate;
    protected String reference;
    protected String information;

    /**
     * Debit is chosen only by the presence of a mandate: any non-null mandate makes it a direct
     * debit, null leaves a credit transfer.
     */
    public boolean isDebit() {
        return mandate != null;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getMandate() {
        return mandate;
    }

    public void setMandate(String mandate) {
        this.mandate = mandate;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }
}
