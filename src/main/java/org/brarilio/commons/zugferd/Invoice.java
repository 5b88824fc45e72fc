/*
 * Holds the data of one invoice as a mutable bean: a builder such as JsonToInvoice fills it field
 * by field, and a consumer later reads it back. Plain values and party objects are stored as
 * given. Items, allowances, charges and notes start as empty lists and come out as new arrays; the
 * attachment list is created only on the first add. The document code starts as the plain invoice
 * code and is switched by setCorrection or setCreditNote. The currency defaults to EUR in the
 * constructor.
 */
package org.brarilio.commons.zugferd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class Invoice {
    protected String      number;
    protected Date        issueDate;
    /**
     * Starts as the plain invoice code; setDocumentCode, setCorrection and setCreditNote all
     * overwrite it, and the last call wins.
     */
    protected String      typeCode              = DocumentCodeTypeConstants.INVOICE;
    protected String      currency;
    protected Date        dueDate;
    protected String      buyerReference;
    // Project reference (Rechnungs-/Projektummer)
    protected String      projectReference;
    // ID of a contract
    protected String      contractReference;
    protected String      buyerOrderReference;
    private String        sellerOrderReference;
    protected String      invoiceReference;
    /**
     * Issue date of the invoice named in invoiceReference; it is set on its own, so setCorrection
     * leaves it unchanged.
     */
    private Date          invoiceReferenceIssueDate;
    protected Date        deliveryDate;
    protected String      documentName;
    protected Seller      seller;
    protected Buyer       buyer;
    protected BigDecimal  totalPrepaidAmount;
    protected BigDecimal  totalRoundingAmount;
    /**
     * Starts non-null so callers can fill in payment details without creating one first, but
     * setPayment may replace it with null.
     */
    protected Payment     payment              = new Payment();
    protected TradeParty  deliveryAddress;
    protected Date        billingPeriodStart;
    protected Date        billingPeriodEnd;
    /**
     * Stays null until the first addAdditionalReferencedFile call, and the getter reports that
     * state as null rather than as an empty array.
     */
    protected ArrayList<FileAttachment> additionalReferencedFiles;
    protected AdditionalFileEmbedMode   additionalFileEmbedMode;
    
    /**
     * These lists are created once and never reassigned, so setItems and setNotes refill the same
     * list objects.
     */
    protected ArrayList<Item>      items                = new ArrayList<Item>();
    protected ArrayList<Allowance> allowances           = new ArrayList<Allowance>();
    protected ArrayList<Charge>    charges              = new ArrayList<Charge>();
    protected ArrayList<Charge>    logisticsServiceCharges  = new ArrayList<Charge>();
    protected ArrayList<Note>      notes                = new ArrayList<Note>();
    private String        specifiedProcuringProjectID;
    private String        specifiedProcuringProjectName;
	private String        logoData;
    /**
     * Kept non-null, because setLabels swaps a null argument for a new empty Labels.
     */
    private Labels        labels = new Labels();

    /**
     * Every new invoice starts in EUR; setCurrency overrides it, null included.
     */
    public Invoice() {
        setCurrency("EUR");
    }
    
    public String getDocumentName() {
        return documentName;
    }
    
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }
    
    public String getDocumentCode() {
        return typeCode;
    }

    public void setDocumentCode(String documentCode) {
        this.typeCode = documentCode;
    }

    /**
     * Creates the list lazily, so an invoice without attachments keeps a null list; duplicates and
     * null elements are appended as given.
     */
    public void addAdditionalReferencedFile(FileAttachment fa) {
    	if (additionalReferencedFiles == null) {
    		additionalReferencedFiles = new ArrayList<FileAttachment>();
    	}
        additionalReferencedFiles.add(fa);
    }
    
    /**
     * Returns a new array on each call, so changing it does not change the invoice, though the
     * attachment objects themselves are shared.
     */
    public FileAttachment[] getAdditionalReferencedFiles() {
    	if (additionalReferencedFiles == null) {
    		return null;
    	} else {
            return additionalReferencedFiles.toArray(new FileAttachment[0]);
    	}
    }
    
    public AdditionalFileEmbedMode getAdditionalFileEmbedMode() {
        return additionalFileEmbedMode;
    }

    public void setAdditionalFileEmbedMode(AdditionalFileEmbedMode additionalFileEmbedMode) {
        this.additionalFileEmbedMode = additionalFileEmbedMode;
    }

	public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Stores the number of the corrected invoice as invoiceReference and switches the document
     * code; this invoice's own number is not touched.
     */
    public void setCorrection(String number) {
        setInvoiceReference(number);
        typeCode = DocumentCodeTypeConstants.CORRECTEDINVOICE;
    }

    /**
     * Changes only the document code; references and amounts stay as they were set.
     */
    public void setCreditNote() {
        typeCode = DocumentCodeTypeConstants.CREDITNOTE;
    }

    public String getBuyerReference() {
        return buyerReference;
    }

    public void setBuyerReference(String buyerReference) {
        this.buyerReference = buyerReference;
    }
    
    public String getProjectReference() {
        return projectReference;
    }

    public void setProjectReference(String projectReference) {
        this.projectReference = projectReference;
    }

    public String getContractReference() {
        return contractReference;
    }

    public void setContractReference(String contractReference) {
        this.contractReference = contractReference;
    }


    public String getBuyerOrderReference() {
        return buyerOrderReference;
    }

    public void setBuyerOrderReference(String buyerOrderReference) {
        this.buyerOrderReference = buyerOrderReference;
    }

    public String getSellerOrderReference() {
        return sellerOrderReference;
    }
    
    public void setSellerOrderReference(String sellerOrderReference) {
        this.sellerOrderReference = sellerOrderReference;
    }

    public void setInvoiceReference(String invoiceReference) {
        this.invoiceReference = invoiceReference;
    }

    public String getInvoiceReference() {
        return invoiceReference;
    }
    
    public Date getInvoiceReferenceIssueDate() {
        return invoiceReferenceIssueDate;
    }
    
    public void setInvoiceReferenceIssueDate(Date issueDate) {
        this.invoiceReferenceIssueDate = issueDate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }
    
    public BigDecimal getTotalPrepaidAmount() {
        return totalPrepaidAmount;
    }

    public void setTotalPrepaidAmount(BigDecimal totalPrepaidAmount) {
        this.totalPrepaidAmount = totalPrepaidAmount;
    }
    
    /**
     * Converts through doubleValue, so the stored BigDecimal is the exact binary value of the
     * double: 0.1 becomes 0.1000000000000000055511151231257827021181583404541015625. A null Number
     * clears the amount.
     */
    public void setTotalPrepaidAmount(Number totalPrepaidAmount) {
        if (totalPrepaidAmount == null) {
            this.totalPrepaidAmount = null;
        } else {
            setTotalPrepaidAmount(new BigDecimal (totalPrepaidAmount.doubleValue()));
        }
    }
    
    /**
     * A primitive cannot be null, so this always stores a value, and new BigDecimal(double) keeps
     * the full binary expansion, as in the Number overload.
     */
    public void setTotalPrepaidAmount(double totalPrepaidAmount) {
        setTotalPrepaidAmount(new BigDecimal (totalPrepaidAmount));
    }
    
    public BigDecimal getTotalRoundingAmount() {
        return totalRoundingAmount;
    }

    public void setTotalRoundingAmount(BigDecimal totalRoundingAmount) {
        this.totalRoundingAmount = totalRoundingAmount;
    }
    
    /**
     * Same conversion as setTotalPrepaidAmount(Number): null clears the amount, and any other
     * value goes through doubleValue.
     */
    public void setTotalRoundingAmount(Number totalRoundingAmount) {
        if (totalRoundingAmount == null) {
            this.totalRoundingAmount = null;
        } else {
            setTotalRoundingAmount(new BigDecimal (totalRoundingAmount.doubleValue()));
        }
    }
    
    public void setTotalRoundingAmount(double totalRoundingAmount) {
        setTotalRoundingAmount(new BigDecimal (totalRoundingAmount));
    }

    public Seller getSeller() {
        return seller;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }

    public Buyer getBuyer() {
        return buyer;
    }

    public void setBuyer(Buyer buyer) {
        this.buyer = buyer;
    }

    /**
     * Returns null rather than an empty array when nothing was added, so callers must check for
     * null; getCharges and getLogisticsServiceCharges behave the same way.
     */
    public Allowance[] getAllowances() {
        if (allowances.isEmpty()) {
            return null;
        } else {
            return allowances.toArray(new Allowance[0]);
        }
    }

    public Charge[] getCharges() {
        if (charges.isEmpty()) {
            return null;
        } else {
            return charges.toArray(new Charge[0]);
        }
    }

    public Charge[] getLogisticsServiceCharges() {
        if (logisticsServiceCharges.isEmpty()) {
            return null;
        } else {
            return logisticsServiceCharges.toArray(new Charge[0]);
        }
    }

    public TradeParty getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(TradeParty deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    /**
     * Unlike the allowance and charge getters, this returns an empty array when there are no
     * items.
     */
    public Item[] getItems() {
        return items.toArray(new Item[0]);
    }

    public void addItem(Item item) {
        items.add(item);
    }
    
    /**
     * Replaces the contents in place by clearing first, so a null array throws
     * NullPointerException after the old items are already gone; null elements are copied as they
     * are.
     */
    public void setItems(Item[] items) {
        this.items.clear();
        for (Item item : items) {
            this.items.add(item);
        }
    }

    public void addCharge(Charge charge) {
        charges.add(charge);
    }
    
    public void addAllowance(Allowance allowance) {
        allowances.add(allowance);
    }

    /**
     * Sets both ends at once; nothing checks that start comes before end or that either value is
     * non-null.
     */
    public void setBillingPeriod(Date start, Date end) {
        billingPeriodStart = start;
        billingPeriodEnd = end;
    }
    
    public void setBillingPeriodStart(Date billingPeriodStart) {
        this.billingPeriodStart = billingPeriodStart;
    }

    public Date getBillingPeriodStart() {
        return billingPeriodStart;
    }
    
    public void setBillingPeriodEnd(Date billingPeriodEnd) {
        this.billingPeriodEnd = billingPeriodEnd;
    }

    public Date getBillingPeriodEnd() {
        return billingPeriodEnd;
    }


    public void addNote(Note note) {
        notes.add(note);
    }
    
    // Shortcut for addNote(new Note(text)).
    public void addNote(String text) {
        addNote(new Note(text));
    }

    public Note[] getNotes() {
        // The target array is sized to the list, so toArray fills it directly; an empty list
        // yields a zero-length array.
        return notes.toArray(new Note[notes.size()]);
    }

    /**
     * Same clear-then-copy as setItems: the argument must be non-null, and its elements, nulls
     * included, are copied in order.
     */
    public void setNotes(Note[] notes) {
        this.notes.clear();
        for (Note note : notes) {
            this.notes.add(note);
        }
    }

    public String getSpecifiedProcuringProjectID() {
        return specifiedProcuringProjectID;
    }

    public void setSpecifiedProcuringProjectID(
            String specifiedProcuringProjectID) {
        this.specifiedProcuringProjectID = specifiedProcuringProjectID;
    }

    public String getSpecifiedProcuringProjectName() {
        return specifiedProcuringProjectName;
    }

    public void setSpecifiedProcuringProjectName(
            String specifiedProcuringProjectName) {
        this.specifiedProcuringProjectName = specifiedProcuringProjectName;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

	public String getLogoData() {
		return logoData;
	}

	public void setLogoData(String logoData) {
		this.logoData = logoData;
	}
	
	public Labels getLabels() {
	    return labels;
	}
	
	public void setLabels(Labels labels) {
	    // A null argument is replaced by an empty Labels so that getLabels never returns null.
	    if (labels == null) {
	        labels = new Labels();
	    }
        this.labels = labels;
	}

}
