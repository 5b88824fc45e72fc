/*
 * Builds a CrossIndustryInvoice XML string for an invoice under a Zugferd version 2 profile and
 * caches it until the invoice or profile is replaced. getZugferdXml calls generateXml on a cache
 * miss. generateXml creates an InvoiceCalculator for the totals and nests elements through
 * XmlBuilder callbacks: context, document header, line items, then header agreement, delivery and
 * settlement. The toXml overloads each render one part into a string that the caller splices in.
 * Line items are rendered before settlement so they can record an exemption reason in shared state
 * that the header tax breakdown then reads.
 */
package org.brarilio.commons.zugferd;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Map;

/**
 * Helper class to generate Zugferd invoice xml documents.
 */
public class Zugferd2Generator implements ZugferdGenerator {

    /**
     * Zugferd major version this generator writes; setProfile rejects any profile whose version
     * differs from it.
     */
    protected int generatorVersion = 2;

    /**
     * Raw, unprettified XML from the last generateXml run; null means it must be rebuilt, which
     * setInvoice and setProfile force by clearing it.
     */
    protected String zugferdXml;

    protected Invoice invoice;

    /**
     * Totals calculator, created from the invoice at the start of each generateXml run and read by
     * the settlement section and by the PaymentDiscountTerms overload, which therefore depends on
     * a prior generation.
     */
    protected InvoiceCalculator calc;

    protected Profile profile = Profile.ZF2_EN16931;

    /**
     * Exemption reason of the last line item whose product has one, written by toXml(Item) during
     * generation and read afterwards by the header ApplicableTradeTax entries; reset to null at
     * the start of each run.
     */
    protected String exemptionReason;

    /**
     * currencyID attribute holding the invoice currency, rebuilt per run; in the shown code only
     * TaxTotalAmount carries it.
     */
    protected XmlBuilder.Attrib currencyIdAttr;

    /**
     * Generator-wide default for how additional files are referenced; a mode set on the invoice
     * takes precedence over it.
     */
    protected AdditionalFileEmbedMode additionalFileEmbedMode = AdditionalFileEmbedMode.XML;

    @Override
    public AdditionalFileEmbedMode getAdditionalFileEmbedMode() {
        return additionalFileEmbedMode;
    }

    @Override
    public void setAdditionalFileEmbedMode(AdditionalFileEmbedMode additionalFileEmbedMode) {
        this.additionalFileEmbedMode = additionalFileEmbedMode;
    }

    /**
     * Picks the mode by precedence: the invoice's own mode if there is an invoice and it sets one,
     * else this generator's mode, else XML when both are null. For example, an invoice with no
     * mode and a generator set to PDF yields PDF.
     */
    @Override
    public AdditionalFileEmbedMode determineApplicableFileEmbedMode() {
        if (invoice != null) {
            AdditionalFileEmbedMode fileEmbedMode = invoice.getAdditionalFileEmbedMode();
            if (fileEmbedMode != null) {
                return fileEmbedMode;
            }
        }
        if (additionalFileEmbedMode != null) {
            return additionalFileEmbedMode;
        }
        return AdditionalFileEmbedMode.XML;
    }

    /**
     * The four formatters differ only in the digit count passed to XmlTools.nDigitFormat: two for
     * tax rates and currency amounts, four for unit prices and quantities.
     */
    protected String vatFormat(BigDecimal value) {
        return XmlTools.nDigitFormat(value, 2);
    }

    protected String currencyFormat(BigDecimal value) {
        return XmlTools.nDigitFormat(value, 2);
    }

    protected String priceFormat(BigDecimal value) {
        return XmlTools.nDigitFormat(value, 4);
    }

    protected String quantityFormat(BigDecimal value) {
        return XmlTools.nDigitFormat(value, 4);
    }

    /**
     * Replacing the invoice drops the cached XML so the next getZugferdXml regenerates it from the
     * new data.
     */
    @Override
    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
        this.zugferdXml = null;
    }

    @Override
    public Invoice getInvoice() {
        return invoice;
    }

    @Override
    public Profile getProfile() {
        return profile;
    }

    /**
     * A mismatching version throws before any field changes, so the previous profile and cached
     * XML stay intact. A null profile fails with a NullPointerException on the version check. On
     * success the cache is cleared, because profile checks change which elements are written.
     */
    @Override
    public void setProfile(Profile newProfile) {
        if (newProfile.getZugferdVersion() != generatorVersion) {
            throw new RuntimeException("Profiles Zugferd version does not match");
        }
        this.profile = newProfile;
        this.zugferdXml = null;
    }

    /**
     * Generates only when the cache is empty, but prettifies on every call, since the cache keeps
     * the unprettified form.
     */
    @Override
    public String getZugferdXml() {
        if (zugferdXml == null) {
            generateXml();
        }
        return XmlTools.prettify(zugferdXml);
    }

    /**
     * Needs a non-null invoice whose item list and payment are set, as both are dereferenced
     * without checks. The whole document is built in one XmlBuilder, each addElem callback writing
     * the children of the element it opens, and the result is stored in zugferdXml.
     */
    protected void generateXml() {

        // Fresh per-run state so nothing carries over from a previous invoice; exemptionReason
        // must be cleared here because toXml(Item) only ever sets it, never resets it.
        calc = new InvoiceCalculator(invoice);
        exemptionReason = null;
        currencyIdAttr = new XmlBuilder.Attrib("currencyID", invoice.getCurrency());

        XmlBuilder xb0 = new XmlBuilder();

        // The XML declaration is written as raw text with attributes, ahead of the root element.
        xb0.add("<?xml");
        xb0.addAttr("version", "1.0");
        xb0.addAttr("encoding", "UTF-8");
        xb0.add("?>");

        // The two-argument callback receives the element itself, so the namespace declarations for
        // the rsm, ram, udt and qdt prefixes used by every element below can be set on the root.
        xb0.addElem("<rsm:CrossIndustryInvoice>", (xb1, elem) -> {
            elem.setAttrib("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            elem.setAttrib("xmlns:rsm", "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100");
            elem.setAttrib("xmlns:ram", "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100");
            elem.setAttrib("xmlns:udt", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100");
            elem.setAttrib("xmlns:qdt", "urn:un:unece:uncefact:data:standard:QualifiedDataType:100");

            xb1.addElem("<rsm:ExchangedDocumentContext>", xb2 -> {
                xb2.addElem("<ram:GuidelineSpecifiedDocumentContextParameter>", xb3 -> {
                    xb3.addTextElem("<ram:ID>", getProfile().getXmlId());
                });
            });

            xb1.addElem("<rsm:ExchangedDocument>", xb2 -> {
                xb2.addTextElem("<ram:ID>", invoice.getNumber());
                xb2.addTextElem("<ram:TypeCode>", invoice.getDocumentCode());
                // Dates are formatted by ZugferdDateFormat.DATE and added with addXmlElem rather
                // than addTextElem, the same pattern used for every date in this class.
                xb2.addXmlElem("<ram:IssueDateTime>",
                        ZugferdDateFormat.DATE.udtFormat(invoice.getIssueDate()));
                // Notes are optional as a whole, and each note's subject code is written only when
                // present.
                if (invoice.getNotes() != null) {
                    for (Note note : invoice.getNotes()) {
                        xb2.addElem("<ram:IncludedNote>", xb3 -> {
                            xb3.addTextElem("<ram:Content>", note.getContent());
                            if (note.getSubjectCode() != null) {
                                xb3.addTextElem("<ram:SubjectCode>", note.getSubjectCode());
                            }
                        });
                    }
                }
            });

            xb1.addElem("<rsm:SupplyChainTradeTransaction>", xb2 -> {

                // Line IDs are 1-based and follow the item list order, so the third item gets
                // LineID 3. Items are emitted before the header sections, which is what lets their
                // exemption reasons reach the tax breakdown.
                int lineID = 0;
                for (Item item : invoice.getItems()) {
                    lineID++;
                    xb2.add(toXml(item, lineID));
                }

                xb2.addElem("<ram:ApplicableHeaderTradeAgreement>", xb3 -> {

                    if (invoice.getBuyerReference() != null) {
                        xb3.addTextElem("<ram:BuyerReference>", invoice.getBuyerReference());
                    }

                    // The seller is rendered with isSender true, so its contact is always
                    // included; the buyer's contact appears only under the profiles that
                    // toXml(TradeParty) checks.
                    xb3.addXmlElem("<ram:SellerTradeParty>", toXml(invoice.getSeller(), true, false));
                    xb3.addXmlElem("<ram:BuyerTradeParty>", toXml(invoice.getBuyer(), false, false));

                    if (invoice.getSellerOrderReference() != null) {
                        xb3.addElem("<ram:SellerOrderReferencedDocument>", xb4 -> {
                            xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getSellerOrderReference());
                        });
                    }
                    if (invoice.getBuyerOrderReference() != null) {
                        xb3.addElem("<ram:BuyerOrderReferencedDocument>", xb4 -> {
                            xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getBuyerOrderReference());
                        });
                    }
                    if (invoice.getContractReference() != null) {
                        xb3.addElem("<ram:ContractReferencedDocument>", xb4 -> {
                            xb4.addTextElem("<ram:IssuerAssignedID>", invoice.getContractReference());
                        });
                    }



                    // The embed mode is resolved once for all attachments. In PDF mode each file
                    // is only referenced by URIID; for example, a file named data.csv becomes
                    // #ef=data.csv. Otherwise the description is written as Name and the bytes are
                    // embedded inline with mimeCode and filename attributes.
                    if (invoice.getAdditionalReferencedFiles() != null) {
                        AdditionalFileEmbedMode fileEmbedMode = determineApplicableFileEmbedMode();
                        for (FileAttachment fa : invoice.getAdditionalReferencedFiles()) {
                            xb3.addElem("<ram:AdditionalReferencedDocument>", xb4 -> {
                                xb4.addTextElem("<ram:IssuerAssignedID>", fa.getIdOrFilename());
                                xb4.addTextElem("<ram:TypeCode>", "916");

                                if (fileEmbedMode == AdditionalFileEmbedMode.PDF) {
                                    xb4.addTextElem("<ram:URIID>", "#ef=" + fa.getFilename());
                                } else {
                                    xb4.addTextElem("<ram:Name>", fa.getDescription());
                                    xb4.addElem("<ram:AttachmentBinaryObject>", (xb5, binaryElem) -> {
                                        binaryElem.setAttrib("mimeCode", fa.getMimetype());
                                        binaryElem.setAttrib("filename", fa.getFilename());
                                        // The basic java.util.Base64 encoder emits no line
                                        // separators, so the whole file becomes a single text run.
                                        xb5.add(Base64.getEncoder().encodeToString(fa.getData()));
                                    });
                                }
                            });
                        }
                    }

                    // The project name is written only inside a project that has an ID; a name
                    // without an ID is dropped.
                    if (invoice.getSpecifiedProcuringProjectID() != null) {
                        xb3.addElem("<ram:SpecifiedProcuringProject>", xb4 -> {
                            xb4.addTextElem("<ram:ID>", invoice.getSpecifiedProcuringProjectID());
                            if (invoice.getSpecifiedProcuringProjectName() != null) {
                                xb4.addTextElem("<ram:Name>", invoice.getSpecifiedProcuringProjectName());
                            }
                        });
                    }
                });

                xb2.addElem("<ram:ApplicableHeaderTradeDelivery>", xb3 -> {
                    // The delivery address is a TradeParty rendered with isShipToTradeParty true,
                    // which suppresses its tax registrations; both delivery children are optional.
                    if (invoice.getDeliveryAddress() != null) {
                        xb3.addElem("<ram:ShipToTradeParty>", xb4 -> {
                            xb4.add(toXml(invoice.getDeliveryAddress(), false, true));
                        });
                    }
                    if (invoice.getDeliveryDate() != null) {
                        xb3.addElem("<ram:ActualDeliverySupplyChainEvent>", xb4 -> {
                            xb4.addXmlElem("<ram:OccurrenceDateTime>",
                                    ZugferdDateFormat.DATE.udtFormat(invoice.getDeliveryDate()));
                        });
                    }
                });

                xb2.addElem("<ram:ApplicableHeaderTradeSettlement>", xb3 -> {
                    // PaymentReference falls back to the invoice number when the payment has none,
                    // so the element is always written.
                    String paymentReference = invoice.getPayment().getReference();
                    if (paymentReference == null) {
                        paymentReference = invoice.getNumber();
                    }
                    xb3.addTextElem("<ram:PaymentReference>", paymentReference);
                    xb3.addTextElem("<ram:InvoiceCurrencyCode>", invoice.getCurrency());

                    xb3.add(toXml(invoice.getPayment()));

                    // One ApplicableTradeTax is written per rate in the calculator's map, and null
                    // entries are skipped. The exemption reason appears only when the rate's
                    // category code is in CATEGORY_CODES_WITH_EXEMPTION_REASON and some line item
                    // supplied a reason, so every such rate shows the same single reason.
                    Map<BigDecimal, VatAmount> vatPercentAmountMap = calc.getVatPercentAmountMap();
                    for (BigDecimal taxPercent : vatPercentAmountMap.keySet()) {
                        VatAmount amount = vatPercentAmountMap.get(taxPercent);
                        if (amount == null) {
                            continue;
                        }
                        String amountCategoryCode = amount.getCategoryCode();
                        // Computed outside the callback; the callback captures this flag and the
                        // loop's amount and taxPercent, which Java permits because they are
                        // effectively final within each iteration.
                        boolean displayExemptionReason = TaxCategoryCodeTypeConstants.CATEGORY_CODES_WITH_EXEMPTION_REASON.contains(amountCategoryCode);
                        xb3.addElem("<ram:ApplicableTradeTax>", xb4 -> {
                            xb4.addTextElem("<ram:CalculatedAmount>", currencyFormat(amount.getCalculated()));
                            xb4.addTextElem("<ram:TypeCode>", "VAT");
                            if (displayExemptionReason && exemptionReason != null) {
                                xb4.addTextElem("<ram:ExemptionReason>", exemptionReason);
                            }
                            xb4.addTextElem("<ram:BasisAmount>", currencyFormat(amount.getBasis()));
                            xb4.addTextElem("<ram:CategoryCode>", amountCategoryCode);
                            xb4.addTextElem("<ram:RateApplicablePercent>", vatFormat(taxPercent));
                        });
                    }

                    // The period element appears if either end is set, and each end is written
                    // independently.
                    if (invoice.getBillingPeriodStart() != null || invoice.getBillingPeriodEnd() != null) {
                        xb3.addElem("<ram:BillingSpecifiedPeriod>", xb4 -> {
                            if (invoice.getBillingPeriodStart() != null) {
                                xb4.addXmlElem("<ram:StartDateTime>",
                                        ZugferdDateFormat.DATE.udtFormat(invoice.getBillingPeriodStart()));
                            }
                            if (invoice.getBillingPeriodEnd() != null) {
                                xb4.addXmlElem("<ram:EndDateTime>",
                                        ZugferdDateFormat.DATE.udtFormat(invoice.getBillingPeriodEnd()));
                            }
                        });
                    }

                    // Document-level charges are written summed per VAT rate, not one per charge:
                    // each rate with a non-zero charge total gets one
                    // SpecifiedTradeAllowanceCharge with indicator true. compareTo is used so a
                    // total of 0.00 counts as zero; equals would not match it, because it also
                    // compares scale.
                    if (invoice.getCharges() != null && invoice.getCharges().length > 0) {
                        for (BigDecimal taxPercent : vatPercentAmountMap.keySet()) {
                            if (calc.getChargesForPercent(taxPercent).compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            xb3.addElem("<ram:SpecifiedTradeAllowanceCharge>", xb4 -> {
                                xb4.addElem("<ram:ChargeIndicator>", xb5 -> {
                                    xb5.addTextElem("<udt:Indicator>", "true");
                                });
                                xb4.addTextElem("<ram:ActualAmount>",
                                        currencyFormat(calc.getChargesForPercent(taxPercent)));
                                xb4.addTextElem("<ram:Reason>",
                                        calc.getChargeReasonForPercent(taxPercent));
                                xb4.addElem("<ram:CategoryTradeTax>", xb5 -> {
                                    xb5.addTextElem("<ram:TypeCode>", "VAT");
                                    // The category code comes from that rate's VAT entry, so a
                                    // charge carries the same category as the tax breakdown for
                                    // its rate.
                                    xb5.addTextElem("<ram:CategoryCode>", vatPercentAmountMap.get(taxPercent).getCategoryCode());
                                    xb5.addTextElem("<ram:RateApplicablePercent>", vatFormat(taxPercent));
                                });
                            });
                        }
                    }

                    // Same per-rate aggregation for allowances, with indicator false; rates whose
                    // allowance total compares equal to zero are skipped.
                    if (invoice.getAllowances() != null && invoice.getAllowances().length > 0) {
                        for (BigDecimal taxPercent : vatPercentAmountMap.keySet()) {
                            if (calc.getAllowancesForPercent(taxPercent).compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            xb3.addElem("<ram:SpecifiedTradeAllowanceCharge>", xb4 -> {
                                xb4.addElem("<ram:ChargeIndicator>", xb5 -> {
                                    xb5.addTextElem("<udt:Indicator>", "false");
                                });
                                xb4.addTextElem("<ram:ActualAmount>",
                                        currencyFormat(calc.getAllowancesForPercent(taxPercent)));
                                xb4.addTextElem("<ram:Reason>",
                                        calc.getAllowanceReasonForPercent(taxPercent));
                                xb4.addElem("<ram:CategoryTradeTax>", xb5 -> {
                                    xb5.addTextElem("<ram:TypeCode>", "VAT");
                                    xb5.addTextElem("<ram:CategoryCode>", vatPercentAmountMap.get(taxPercent).getCategoryCode());
                                    xb5.addTextElem("<ram:RateApplicablePercent>", vatFormat(taxPercent));
                                });
                            });
                        }
                    }

                    // The terms element is always written, even when empty; description, mandate
                    // and due date are each added only when set.
                    xb3.addElem("<ram:SpecifiedTradePaymentTerms>", xb4 -> {
                        Payment payment = invoice.getPayment();
                        if (payment.getTerms() != null) {
                            xb4.addTextElem("<ram:Description>", payment.getTerms());
                        }
                        if (payment.getMandate() != null) {
                            xb4.addTextElem("<ram:DirectDebitMandateID>", payment.getMandate());
                        }
                        if (invoice.getDueDate() != null) {
                            xb4.addXmlElem("<ram:DueDateDateTime>",
                                    ZugferdDateFormat.DATE.udtFormat(invoice.getDueDate()));
                        }
                    });

                    // RoundingAmount is written only when the rounding total differs from zero by
                    // value, so 0.00 is treated as zero and omitted.
                    xb3.addElem("<ram:SpecifiedTradeSettlementHeaderMonetarySummation>", xb4 -> {
                        xb4.addTextElem("<ram:LineTotalAmount>", currencyFormat(calc.getTotal()));
                        xb4.addTextElem("<ram:ChargeTotalAmount>", currencyFormat(calc.getChargesForPercent(null)));
                        xb4.addTextElem("<ram:AllowanceTotalAmount>", currencyFormat(calc.getAllowancesForPercent(null)));
                        xb4.addTextElem("<ram:TaxBasisTotalAmount>", currencyFormat(calc.getTaxBasis()));
                        xb4.addTextElem("<ram:TaxTotalAmount>", currencyFormat(calc.getTaxTotal()), this.currencyIdAttr);
                        xb4.addTextElem("<ram:GrandTotalAmount>", currencyFormat(calc.getGrandTotal()));
                        xb4.addTextElem("<ram:TotalPrepaidAmount>", currencyFormat(calc.getPrepaidTotal()));
                        xb4.addTextElem("<ram:DuePayableAmount>", currencyFormat(calc.getDueTotal()));
                        if (BigDecimal.ZERO.compareTo(calc.getRoundingTotal()) != 0) {
                            xb4.addTextElem("<ram:RoundingAmount>", currencyFormat(calc.getRoundingTotal()));
                        }
                    });

                    // Reference to a preceding invoice; its issue date goes through qdtFormat,
                    // unlike the other dates, which use udtFormat.
                    if (invoice.getInvoiceReference() != null) {
                        xb3.addElem("<ram:InvoiceReferencedDocument>", xb4 -> {
                            xb4.addTextElem("<ram:IssuerAssignedID>",
                                    invoice.getInvoiceReference());
                            if (invoice.getInvoiceReferenceIssueDate() != null) {
                                xb4.addXmlElem("<ram:FormattedIssueDateTime>",
                                        ZugferdDateFormat.DATE.qdtFormat(invoice.getInvoiceReferenceIssueDate()));
                            }
                        });
                    }

                });
            });
        });

        // Stores the unprettified string; getZugferdXml prettifies it on the way out.
        zugferdXml = xb0.toString();
    }

    /**
     * Renders one line item as a standalone string for generateXml to append. A new LineCalculator
     * per item supplies the gross price, net price and line total, while the tax category, rate
     * and exemption reason come from the product. As a side effect, a product with an exemption
     * reason overwrites the shared exemptionReason.
     */
    protected String toXml(Item item, int lineID) {
        Product product = item.getProduct();
        LineCalculator lc = new LineCalculator(item);
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<ram:IncludedSupplyChainTradeLineItem>", xb1 -> {
            xb1.addElem("<ram:AssociatedDocumentLineDocument>", xb2 -> {
                xb2.addTextElem("<ram:LineID>", "" + lineID);
                if (item.getNotes() != null) {
                    for (String note : item.getNotes()) {
                        xb2.addElem("<ram:IncludedNote>", xb3 -> {
                            xb3.addTextElem("<ram:Content>", note);
                        });
                    }
                }
            });
            xb1.addElem("<ram:SpecifiedTradeProduct>", xb2 -> {
                if (product.getSellerAssignedId() != null) {
                    xb2.addTextElem("<ram:SellerAssignedID>", product.getSellerAssignedId());
                }
                if (product.getBuyerAssignedId() != null) {
                    xb2.addTextElem("<ram:BuyerAssignedID>", product.getBuyerAssignedId());
                }
                xb2.addTextElem("<ram:Name>", product.getName());
                xb2.addTextElem("<ram:Description>", product.getDescription());
            });
            xb1.addElem("<ram:SpecifiedLineTradeAgreement>", xb2 -> {
                if (item.getReferencedDocuments() != null) {
                    for (ReferencedDocument refDoc : item.getReferencedDocuments()) {
                        xb2.addElem("<ram:AdditionalReferencedDocument>", xb3 -> {
                            xb3.addTextElem("<ram:IssuerAssignedID>", refDoc.getIssuerAssignedID());
                            xb3.addTextElem("<ram:TypeCode>", refDoc.getTypeCode());
                            xb3.addTextElem("<ram:ReferenceTypeCode>", refDoc.getReferenceTypeCode());
                        });
                    }
                }
                if (item.getOrderLineId() != null) {
                    xb2.addElem("<ram:BuyerOrderReferencedDocument>", xb3 -> {
                        xb3.addTextElem("<ram:LineID>", item.getOrderLineId());
                    });
                }
                // Item-level allowances and then charges are nested inside the gross price block,
                // each rendered by the AllowanceCharge overload; gross and net prices use the same
                // basis quantity and unit code.
                xb2.addElem("<ram:GrossPriceProductTradePrice>", xb3 -> {
                    xb3.addTextElem("<ram:ChargeAmount>", priceFormat(lc.getPriceGross()));
                    xb3.addTextElem("<ram:BasisQuantity>", quantityFormat(item.getBasisQuantity()),
                            "unitCode", product.getUnit());

                    if (item.getItemAllowances() != null && item.getItemAllowances().length > 0) {
                        for (Allowance allowance : item.getItemAllowances()) {
                            xb3.add(toXml(allowance, item));
                        }
                    }

                    if (item.getItemCharges() != null && item.getItemCharges().length > 0) {
                        for (Charge charge : item.getItemCharges()) {
                            xb3.add(toXml(charge, item));
                        }
                    }

                });
                xb2.addElem("<ram:NetPriceProductTradePrice>", xb3 -> {
                    xb3.addTextElem("<ram:ChargeAmount>", priceFormat(lc.getPrice()));
                    xb3.addTextElem("<ram:BasisQuantity>", quantityFormat(item.getBasisQuantity()),
                            "unitCode", product.getUnit());
                });
            });
            xb1.addElem("<ram:SpecifiedLineTradeDelivery>", xb2 -> {
                xb2.addTextElem("<ram:BilledQuantity>", quantityFormat(item.getQuantity()),
                        "unitCode", product.getUnit());
            });
            xb1.addElem("<ram:SpecifiedLineTradeSettlement>", xb2 -> {
                xb2.addElem("<ram:ApplicableTradeTax>", xb3 -> {
                    xb3.addTextElem("<ram:TypeCode>", "VAT");
                    if (product.getTaxExemptionReason() != null) {
                        // remembered for the header level tax breakdown
                        exemptionReason = product.getTaxExemptionReason();
                        xb3.addTextElem("<ram:ExemptionReason>", product.getTaxExemptionReason());
                    }
                    xb3.addTextElem("<ram:CategoryCode>", product.getTaxCategoryCode());
                    xb3.addTextElem("<ram:RateApplicablePercent>", vatFormat(product.getVatRate()));
                });

                // Line-level billing period, written when either end is set and with each end
                // written independently, as at header level.
                if (item.getDetailedDeliveryPeriodStart() != null ||
                        item.getDetailedDeliveryPeriodEnd() != null) {
                    xb2.addElem("<ram:BillingSpecifiedPeriod>", xb3 -> {
                        if (item.getDetailedDeliveryPeriodStart() != null) {
                            xb3.addXmlElem("<ram:StartDateTime>",
                                    ZugferdDateFormat.DATE.udtFormat(item.getDetailedDeliveryPeriodStart()));
                        }
                        if (item.getDetailedDeliveryPeriodEnd() != null) {
                            xb3.addXmlElem("<ram:EndDateTime>",
                                    ZugferdDateFormat.DATE.udtFormat(item.getDetailedDeliveryPeriodEnd()));
                        }
                    });
                }

                xb2.addElem("<ram:SpecifiedTradeSettlementLineMonetarySummation>", xb3 -> {
                    xb3.addTextElem("<ram:LineTotalAmount>", currencyFormat(lc.getItemTotalNetAmount()));
                });

                // A line-level referenced document ID is written with a fixed type code and no
                // further details.
                if (item.getAdditionalReferencedDocumentId() != null) {
                    xb2.addElem("<ram:AdditionalReferencedDocument>", xb3 -> {
                        xb3.addTextElem("<ram:IssuerAssignedID>", item.getAdditionalReferencedDocumentId());
                        xb3.addTextElem("<ram:TypeCode>", "130");
                    });
                }
            });
        });

        return xb0.toString();
    }

    /**
     * Every part of the contact is optional. Name, phone and email are written under any profile,
     * while fax is written only for the two extended profiles.
     */
    protected String toXml(Contact contact) {
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<ram:DefinedTradeContact>", xb1 -> {
            if (contact.getName() != null) {
                xb1.addTextElem("<ram:PersonName>", contact.getName());
            }
            if (contact.getPhone() != null) {
                xb1.addElem("<ram:TelephoneUniversalCommunication>", xb2 -> {
                    xb2.addTextElem("<ram:CompleteNumber>", contact.getPhone());
                });
            }
            if (profile.is(Profile.ZF2_EXTENDED, Profile.ZF1_EXTENDED)) {
                if (contact.getFax() != null) {
                    xb1.addElem("<ram:FaxUniversalCommunication>", xb2 -> {
                        xb2.addTextElem("<ram:CompleteNumber>", contact.getFax());
                    });
                }
            }
            if (contact.getEmail() != null) {
                xb1.addElem("<ram:EmailURIUniversalCommunication>", xb2 -> {
                    xb2.addTextElem("<ram:URIID>", contact.getEmail());
                });
            }
        });
        return xb0.toString();
    }

    /**
     * Postcode, city and country are always written, and the street lines only when present;
     * element order is fixed as postcode, line one, line two, city, country.
     */
    protected String toXml(Address address) {
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<ram:PostalTradeAddress>", xb1 -> {
            xb1.addTextElem("<ram:PostcodeCode>", address.getZip());
            if (address.getStreet1() != null) {
                xb1.addTextElem("<ram:LineOne>", address.getStreet1());
            }
            if (address.getStreet2() != null) {
                xb1.addTextElem("<ram:LineTwo>", address.getStreet2());
            }
            xb1.addTextElem("<ram:CityName>", address.getCity());
            xb1.addTextElem("<ram:CountryID>", address.getCountry());
        });
        return xb0.toString();
    }

    /**
     * Writes a party's children without a wrapper, which the caller supplies. An explicit ID wins
     * over a global ID; the global ID with its schemeID is written only when there is no ID and
     * both scheme and value are set. The contact is included for the seller, or for any party
     * under the extended or XRechnung profiles. A party with both a VAT ID and a tax ID gets two
     * SpecifiedTaxRegistration elements.
     */
    protected String toXml(TradeParty party, boolean isSender, boolean isShipToTradeParty) {
        XmlBuilder xb0 = new XmlBuilder();
        if (party.getId() != null) {
            xb0.addTextElem("<ram:ID>", party.getId());
        } else {
            if (party.getGlobalIdScheme() != null && party.getGlobalId() != null) {
                xb0.addTextElem("<ram:GlobalID>", party.getGlobalId(),
                        "schemeID", party.getGlobalIdScheme());
            }
        }
        xb0.addTextElem("<ram:Name>", party.getName());
        if (isSender || profile.is(Profile.ZF2_EXTENDED, Profile.ZF2_XRECHNUNG, Profile.ZF1_EXTENDED)) {
            if (party.getContact() != null) {
                xb0.add(toXml(party.getContact()));
            }
        }
        xb0.add(toXml(party.getAddress()));

        if (party.getVatId() != null && !isShipToTradeParty) { //VAT/TAX registration is not defined for delivery party
            xb0.addElem("<ram:SpecifiedTaxRegistration>", xb1 -> {
                xb1.addTextElem("<ram:ID>", party.getVatId(), "schemeID", "VA");
            });
        }
        if (party.getTaxId() != null && !isShipToTradeParty) { //VAT/TAX registration is not defined for delivery party
            xb0.addElem("<ram:SpecifiedTaxRegistration>", xb1 -> {
                xb1.addTextElem("<ram:ID>", party.getTaxId(), "schemeID", "FC");
            });
        }
        return xb0.toString();
    }

    /**
     * Serves both allowances and charges, with the indicator taken from isCharge. Outside the
     * extended profiles only the indicator and the actual amount are written. The extended
     * profiles add the percent, with the item price as basis, when a percent is set, and the
     * reason. The actual amount is the total for the item, formatted to four digits like a price.
     */
    protected String toXml(AllowanceCharge allowance, Item item) {
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<ram:AppliedTradeAllowanceCharge>", xb1 -> {
            xb1.addElem("<ram:ChargeIndicator>", xb2 -> {
                xb2.addTextElem("<udt:Indicator>", allowance.isCharge() ? "true" : "false");
            });

            if (profile.is(Profile.ZF2_EXTENDED, Profile.ZF1_EXTENDED)) {
                if (allowance.getPercent() != null) {
                    xb1.addTextElem("<ram:CalculationPercent>", vatFormat(allowance.getPercent()));
                    xb1.addTextElem("<ram:BasisAmount>", priceFormat(item.getPrice()));
                }
            }

            xb1.addTextElem("<ram:ActualAmount>", priceFormat(allowance.getTotalAmount(item)));

            if (profile.is(Profile.ZF2_EXTENDED, Profile.ZF1_EXTENDED)) {
                if (allowance.getReason() != null) {
                    xb1.addTextElem("<ram:Reason>", allowance.getReason());
                }
            }
        });
        return xb0.toString();
    }

    /**
     * Returns an empty string for a null payment so callers can append the result unconditionally.
     * The two branches differ: credit transfer always writes Information, defaulting to a fixed
     * text, names the payee's account and may add a BIC, while debit writes Information only when
     * set and names the payer's account.
     */
    protected String toXml(Payment payment) {
        if (payment == null) {
            return "";
        }
        XmlBuilder xb0 = new XmlBuilder();
        xb0.addElem("<ram:SpecifiedTradeSettlementPaymentMeans>", xb1 -> {
            if (payment.isDebit()) {
                xb1.addTextElem("<ram:TypeCode>", "59"); //SEPA direct debit
                if (payment.getInformation() != null) {
                    xb1.addTextElem("<ram:Information>", payment.getInformation());
                }
                xb1.addElem("<ram:PayerPartyDebtorFinancialAccount>", xb2 -> {
                    xb2.addTextElem("<ram:IBANID>", payment.getIban());
                    if (payment.getAccountName() != null) {
                        xb2.addTextElem("<ram:AccountName>", payment.getAccountName());
                    }
                });
            } else {
                xb1.addTextElem("<ram:TypeCode>", "58"); //SEPA credit transfer
                if (payment.getInformation() != null) {
                    xb1.addTextElem("<ram:Information>", payment.getInformation());
                } else {
                    xb1.addTextElem("<ram:Information>", "SEPA credit transfer");
                }
                xb1.addElem("<ram:PayeePartyCreditorFinancialAccount>", xb2 -> {
                    xb2.addTextElem("<ram:IBANID>", payment.getIban());
                    if (payment.getAccountName() != null) {
                        xb2.addTextElem("<ram:AccountName>", payment.getAccountName());
                    }
                });
                if (payment.getBic() != null) {
                    xb1.addElem("<ram:PayeeSpecifiedCreditorFinancialInstitution>", xb2 -> {
                        xb2.addTextElem("<ram:BICID>", payment.getBic());
                    });
                }
            }
        });
        return xb0.toString();
    }

    /**
     * The basis amount is the calculator's grand total in the invoice currency, so calc must have
     * been set by a prior generateXml. The basis date and period measure are written together, and
     * only when a base date exists.
     */
    protected String toXml(PaymentDiscountTerms discountTerms) {
        if (discountTerms == null) {
            return "";
        }
        XmlBuilder xb = new XmlBuilder();
        xb.addElem("<ram:ApplicableTradePaymentDiscountTerms>", xb2 -> {
            if (discountTerms.getBaseDate() != null) {
                xb2.addXmlElem("<ram:BasisDateTime>", ZugferdDateFormat.DATE.udtFormat(discountTerms.getBaseDate()));
                xb2.addElem("<ram:BasisPeriodMeasure>", (xb3, elem) -> {
                    elem.setAttrib("unitCode", discountTerms.getBasePeriodUnitCode());
                    xb3.add(discountTerms.getBasePeriodMeasure());
                });
            }
            xb2.addElem("<ram:BasisAmount>", (xb3, elem) -> {
                elem.setAttrib("currencyID", invoice.getCurrency());
                xb3.add(currencyFormat(calc.getGrandTotal()));
            });
            xb2.addTextElem("<ram:CalculationPercent>", vatFormat(discountTerms.getCalculationPercentage()));
        });
        return xb.toString();
    }

}
