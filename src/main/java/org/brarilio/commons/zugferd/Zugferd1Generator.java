/*
 * Builds a ZUGFeRD 1.0 CrossIndustryDocument invoice as an XML string from the invoice model,
 * reusing the formatting helpers and the party and payment serializers of the generator it
 * extends, while replacing document generation and line-item rendering. generateXml first sets up
 * an InvoiceCalculator, settles on a single exemption reason and builds the currency attribute. It
 * then writes the header, trade agreement, delivery and settlement sections, and ends with one
 * line-item block per item through toXml(Item, int). That method reads currencyIdAttr and writes
 * exemptionReason, both fields it shares with generateXml, so it depends on generateXml having set
 * them first.
 */
package org.brarilio.commons.zugferd;

import java.math.BigDecimal;
import java.util.Map;

/**
 * ZUGFeRD 1.0 generator delegating mostly to {@link Zugferd2Generator},
 * with some specializations for Zugferd 1.0.
 */
public class Zugferd1Generator extends Zugferd2Generator implements ZugferdGenerator {

    /**
     * Fixes the profile to ZF1 comfort, whose XML ID later fills the guideline context parameter,
     * and sets the generator version to 1.
     */
    public Zugferd1Generator() {
        profile = Profile.ZF1_COMFORT;
        generatorVersion = 1;
    }

    @Override
    public void generateXml() {
        // A new calculator on each call, so the VAT groups and totals reflect the invoice as it
        // stands when generation runs.
        calc = new InvoiceCalculator(invoice);
        // Reset before the scan so a reason left from an earlier run cannot carry over. The loop
        // keeps the last non-null reason in item order: items with reasons null, "A", "B" leave
        // "B". It has to be settled here because the header tax blocks are written before any line
        // item.
        exemptionReason = null; // ZF1 supports only one exemption reason for all items
        for (Item item : invoice.getItems()) {
            if (item.getProduct().getTaxExemptionReason() != null) {
                exemptionReason = item.getProduct().getTaxExemptionReason(); // the header tax comes before the items
            }
        }

        // Built once and shared by every amount element, including those written in toXml(Item,
        // int), which relies on this being set before the items are rendered.
        currencyIdAttr = new XmlBuilder.Attrib("currencyID", invoice.getCurrency());

        // The XML declaration is written as raw pieces with add and addAttr rather than as an
        // element.
        XmlBuilder xb = new XmlBuilder();
        xb
                .add("<?xml")
                .addAttr("version", "1.0")
                .addAttr("encoding", "UTF-8")
                .add("?>")
                .addElem("<rsm:CrossIndustryDocument>", (xb1, c) -> {
                    // The second lambda argument sets attributes on the root element itself,
                    // declaring the namespace prefixes used by all nested elements.
                    c.setAttrib("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                    c.setAttrib("xmlns:rsm", "urn:ferd:CrossIndustryDocument:invoice:1p0");
                    c.setAttrib("xmlns:ram", "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:12");
                    c.setAttrib("xmlns:udt", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:15");
                    xb1
                            .addElem("<rsm:SpecifiedExchangedDocumentContext>", xb2 -> xb2
                                    .addElem("<ram:GuidelineSpecifiedDocumentContextParameter>", xb3 -> xb3
                                            .addTextElem("<ram:ID>", getProfile().getXmlId())))
                            .addElem("<rsm:HeaderExchangedDocument>", xb2 -> {
                                xb2
                                        .addTextElem("<ram:ID>", invoice.getNumber())
                                        .addTextElem("<ram:Name>", "RECHNUNG")
                                        .addTextElem("<ram:TypeCode>", invoice.getDocumentCode());
                                xb2.addXmlElem("<ram:IssueDateTime>", ZugferdDateFormat.DATE.udtFormat(invoice.getIssueDate()));
                            })
                            .addElem("<rsm:SpecifiedSupplyChainTradeTransaction>", xb2 -> {
                                xb2.addElem("<ram:ApplicableSupplyChainTradeAgreement>", xb3 -> {
                                    // Optional references are written only when set, so missing
                                    // values leave no empty elements behind.
                                    if (invoice.getBuyerReference() != null) {
                                        xb3.addTextElem("<ram:BuyerReference>", invoice.getBuyerReference());
                                    }
                                    // toXml returns a ready-made fragment, which addXmlElem wraps
                                    // in the party element; seller, buyer and ship-to party each
                                    // pass a different pair of flags.
                                    xb3.addXmlElem("<ram:SellerTradeParty>", toXml(invoice.getSeller(), true, false));
                                    xb3.addXmlElem("<ram:BuyerTradeParty>", toXml(invoice.getBuyer(), false, false));

                                    if (invoice.getSellerOrderReference() != null) {
                                        xb3.addElem("<ram:SellerOrderReferencedDocument>", (xb4) -> xb4
                                                .addTextElem("<ram:IssuerAssignedID>", invoice.getSellerOrderReference()));
                                    }
                                    if (invoice.getBuyerOrderReference() != null) {
                                        xb3.addElem("<ram:BuyerOrderReferencedDocument>", (xb4) -> xb4
                                                .addTextElem("<ram:IssuerAssignedID>", invoice.getBuyerOrderReference()));
                                    }
                                });

                                // The delivery element is always written but stays empty when
                                // neither a delivery address nor a delivery date is set.
                                xb2.addElem("<ram:ApplicableSupplyChainTradeDelivery>", (xb3) -> {
                                    if (invoice.getDeliveryAddress() != null) {
                                        xb3.addXmlElem("<ram:ShipToTradeParty>", toXml(invoice.getDeliveryAddress(), false, true));
                                    }
                                    if (invoice.getDeliveryDate() != null) {
                                        xb3.addElem("<ram:ActualDeliverySupplyChainEvent>", xb4 -> xb4
                                                .addXmlElem("<ram:OccurrenceDateTime>", ZugferdDateFormat.DATE.udtFormat(invoice.getDeliveryDate())));
                                    }
                                });

                                xb2.addElem("<ram:ApplicableSupplyChainTradeSettlement>", xb3 -> {

                                    // Falls back to the invoice number when the payment carries no
                                    // reference, so PaymentReference is written in both cases.
                                    String paymentReference = invoice.getPayment().getReference();
                                    if (paymentReference == null) {
                                        paymentReference = invoice.getNumber();
                                    }
                                    xb3.addTextElem("<ram:PaymentReference>", paymentReference);

                                    xb3.addTextElem("<ram:InvoiceCurrencyCode>", invoice.getCurrency());

                                    // The payment fragment is appended as-is between the currency
                                    // code and the tax blocks.
                                    xb3.add(toXml(invoice.getPayment()));

                                    Map<BigDecimal, VatAmount> vatPercentAmountMap = calc.getVatPercentAmountMap();
                                    // One ApplicableTradeTax per VAT rate key, in the iteration
                                    // order of the map the calculator returns; a key mapped to
                                    // null is skipped.
                                    for (BigDecimal taxPercent : vatPercentAmountMap.keySet()) {
                                        VatAmount amount = vatPercentAmountMap.get(taxPercent);
                                        if (amount == null) continue;
                                        String amountCategoryCode = amount.getCategoryCode();
                                        // Computed outside the lambda as a final local so the
                                        // lambda can capture it. The reason is written only for
                                        // categories in that set, and only when one was found. The
                                        // same single reason goes to every qualifying group, so
                                        // two exempt groups with item reasons "A" then "B" both
                                        // get "B".
                                        final boolean displayExemptionReason = TaxCategoryCodeTypeConstants.CATEGORY_CODES_WITH_EXEMPTION_REASON.contains(amountCategoryCode);
                                        xb3.addElem("<ram:ApplicableTradeTax>", xb4 -> {
                                            xb4
                                                    .addTextElem("<ram:TypeCode>", "VAT")
                                                    .addTextElem("<ram:CategoryCode>", amountCategoryCode)
                                                    .addTextElem("<ram:ApplicablePercent>", vatFormat(taxPercent))
                                                    .addTextElem("<ram:BasisAmount>", currencyFormat(amount.getBasis()), currencyIdAttr)
                                                    .addTextElem("<ram:CalculatedAmount>", currencyFormat(amount.getCalculated()), currencyIdAttr);
                                            if (displayExemptionReason && exemptionReason != null) {
                                                xb4.addTextElem("<ram:ExemptionReason>", exemptionReason);
                                            }
                                        });
                                    }

                                    // Always written; each child appears only when its value is
                                    // set, so the block can be empty.
                                    xb3.addElem("<ram:SpecifiedTradePaymentTerms>", xb4 -> {
                                        Payment payment = invoice.getPayment();
                                        if (payment.getTerms() != null) {
                                            xb4
                                                    .addTextElem("<ram:Description>", payment.getTerms());
                                        }
                                        if (payment.getMandate() != null) {
                                            xb4.addTextElem("<ram:DirectDebitMandateID>", payment.getMandate());
                                        }
                                        if (invoice.getDueDate() != null) {
                                            xb4
                                                    .addXmlElem("<ram:DueDateDateTime>", ZugferdDateFormat.DATE.udtFormat(invoice.getDueDate()));
                                        }
                                    });
                                    // Charge and allowance totals are fixed at 0.00, so the tax
                                    // basis total equals the line total, and both come from
                                    // calc.getTotal(). Tax, grand, prepaid, rounding and due
                                    // amounts are taken from the calculator unchanged.
                                    xb3
                                            .addElem("<ram:SpecifiedTradeSettlementMonetarySummation>", xb4 -> {
                                                // note: financial discounts/ surcharges are not supported yet.

                                                xb4
                                                        .addTextElem("<ram:LineTotalAmount>", currencyFormat(calc.getTotal()), currencyIdAttr)
                                                        .addTextElem("<ram:ChargeTotalAmount>", "0.00", currencyIdAttr)
                                                        .addTextElem("<ram:AllowanceTotalAmount>", "0.00", currencyIdAttr)
                                                        .addTextElem("<ram:TaxBasisTotalAmount>", currencyFormat(calc.getTotal()), currencyIdAttr)
                                                        .addTextElem("<ram:TaxTotalAmount>", currencyFormat(calc.getTaxTotal()), currencyIdAttr) // if multiple tax amounts: property currencyID must be set
                                                        .addTextElem("<ram:GrandTotalAmount>", currencyFormat(calc.getGrandTotal()), currencyIdAttr) // Nettobetrag + Umsatzsteuer
                                                        .addTextElem("<ram:TotalPrepaidAmount>", currencyFormat(calc.getPrepaidTotal()), currencyIdAttr)
                                                        .addTextElem("<ram:RoundingAmount>", currencyFormat(calc.getRoundingTotal()), currencyIdAttr)
                                                        .addTextElem("<ram:DuePayableAmount>", currencyFormat(calc.getDueTotal()), currencyIdAttr);
                                            });
                                });

                                // Line IDs start at 1 and follow item order because the counter is
                                // incremented before use, so three items are numbered 1, 2 and 3.
                                // The items are appended inside the transaction, after the
                                // settlement element.
                                int lineID = 0;
                                for (Item item : invoice.getItems()) {
                                    lineID++;
                                    xb2.add(toXml(item, lineID));
                                }
                            });
                });

        // The result is stored in a field rather than returned.
        zugferdXml = xb.toString();
    }

    @Override
    protected String toXml(Item item, int lineID) {
        Product product = item.getProduct();

        // Supplies the gross unit price and the net line total for this item.
        LineCalculator lc = new LineCalculator(item);

        XmlBuilder lineXb = new XmlBuilder();
        // Built in its own builder and returned as a string, which generateXml appends to the
        // transaction with add.
        lineXb.addElem("<ram:IncludedSupplyChainTradeLineItem>", xb1 -> {
            xb1
                    .addElem("<ram:AssociatedDocumentLineDocument>", xb2 -> xb2
                            .addTextElem("<ram:LineID>", "" + lineID));
            xb1
                    .addElem("<ram:SpecifiedTradeProduct>", xb2 -> {
                        xb2
                                .addTextElem("<ram:Name>", product.getName())
                                .addTextElem("<ram:Description>", product.getDescription());
                        if (product.getSellerAssignedId() != null) {
                            xb2.addTextElem("<ram:SellerAssignedID>", product.getSellerAssignedId());
                        }
                        if (product.getBuyerAssignedId() != null) {
                            xb2.addTextElem("<ram:BuyerAssignedID>", product.getBuyerAssignedId());
                        }
                    });
            // The gross price comes from the line calculator and the net price is the item price
            // as given. Both are quoted per the item's basis quantity in the product's unit, and
            // the billed quantity uses that same unit.
            xb1
                    .addElem("<ram:SpecifiedSupplyChainTradeAgreement>", xb2 -> xb2
                            .addElem("<ram:GrossPriceProductTradePrice>", xb3 -> xb3
                                    .addTextElem("<ram:ChargeAmount>", priceFormat(lc.getPriceGross()), currencyIdAttr)
                                    .addTextElem("<ram:BasisQuantity>", quantityFormat(item.getBasisQuantity()),  "unitCode", product.getUnit()))
                            .addElem("<ram:NetPriceProductTradePrice>", xb3 -> xb3
                                    .addTextElem("<ram:ChargeAmount>", priceFormat(item.getPrice()), currencyIdAttr)
                                    .addTextElem("<ram:BasisQuantity>", quantityFormat(item.getBasisQuantity()), "unitCode", product.getUnit())))
                    .addElem("<ram:SpecifiedSupplyChainTradeDelivery>", xb2 -> xb2
                            .addTextElem("<ram:BilledQuantity>", quantityFormat(item.getQuantity()), "unitCode", product.getUnit()));
            xb1
                    .addElem("<ram:SpecifiedSupplyChainTradeSettlement>", xb2 -> {
                        xb2.addElem("<ram:ApplicableTradeTax>", xb3 -> {
                            xb3
                                    .addTextElem("<ram:TypeCode>", "VAT")
                                    .addTextElem("<ram:CategoryCode>", product.getTaxCategoryCode())
                                    .addTextElem("<ram:ApplicablePercent>", vatFormat(item.getProduct().getVatRate()));
                            // Writes the item's own reason on the line and also overwrites the
                            // shared exemptionReason field. The header tax blocks are already
                            // written by then, so this only changes the value the field holds
                            // afterwards, which ends as the last non-null reason, the same one
                            // generateXml picked.
                            if (product.getTaxExemptionReason() != null) {
                                exemptionReason = product.getTaxExemptionReason();
                                xb3.addTextElem("<ram:ExemptionReason>", exemptionReason);
                            }
                        });
                        xb2
                                .addElem("<ram:SpecifiedTradeSettlementMonetarySummation>", xb3 -> {
                                    // Only the net line total is written for the line.
                                    xb3.addTextElem("<ram:LineTotalAmount>", currencyFormat(lc.getItemTotalNetAmount()), currencyIdAttr);
                                    // note: financial discounts/ surcharges are not supported yet. (ChargesTotalAmount and AllowanceTotalAmount)
                                });
                        // Added only when the item has a referenced document ID, always with the
                        // same fixed type code.
                        if (item.getAdditionalReferencedDocumentId() != null) {
                            xb2.addElem("<ram:AdditionalReferencedDocument>", xb3 -> xb3
                                    .addTextElem("<ram:TypeCode>", "130")
                                    .addTextElem("<ram:ID>", item.getAdditionalReferencedDocumentId()));
                        }
                    });
        });
        return lineXb.toString();
    }


}
