/*
 * Renders an invoice as an HTML page by filling a template's {key} placeholders. generateHtml
 * first runs setPlaceholders, which reads the invoice (seller, buyer, payment, dates, items,
 * totals, notes, logo) into one Properties map, escaping plain text and storing ready-built markup
 * as is. It then reads the template resource and replaces every {key} with its stored value.
 * Totals and tax rows come from InvoiceCalculator and line totals from LineCalculator. When the
 * account name is missing, setPlaceholders writes the seller name into the invoice's payment.
 */
package org.brarilio.commons.zugferd;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.brarilio.commons.tools.resources.CommonsToolsResources;

public class HtmlGenerator
{
    /**
     * Source of every value. setPlaceholders may set the account name on its payment.
     */
    private Invoice invoice;
    /**
     * Maps placeholder key to final replacement text, already escaped or markup. It is filled by
     * setPlaceholders and read by replacePlaceholders, and repeated runs overwrite the same keys.
     */
    private Properties placeholders = new Properties();
    private String template = "invoice_template1.html";

    public HtmlGenerator(Invoice invoice)
    {
        this.invoice = invoice;
    }
    ////
    /// -- internal methods -- ///
    ////
    private String readTemplate() throws IOException
    {
        // Any failure to read the resource surfaces as the IOException of generateHtml.
        return CommonsToolsResources.read(template, "UTF-8");
    }


    private String replacePlaceholders(String html)
    {
        // Uses literal replace of "{key}", not a regex. Keys absent from the template are ignored,
        // and template placeholders with no key here stay in the output unchanged.
        for (String key : placeholders.stringPropertyNames())
        {
            String value = placeholders.getProperty(key);
            if (value == null)
            {
                value = "";
            }
            html = html.replace("{" + key + "}", value);
        }
        return html;
    }

    /**
     * Trims each part and drops nulls and parts that are empty after trimming. Glue goes only
     * between kept parts, e.g. join(", ", " Main St ", null, "", "Berlin") gives "Main St,
     * Berlin".
     */
    private String join(String glue, Object... objects)
    {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects)
        {
            if (o != null)
            {
                String s = (o + "").trim();
                if (!s.isEmpty())
                {
                    if (sb.length() > 0)
                    {
                        sb.append(glue);
                    }
                    sb.append(s);
                }
            }
        }
        return sb.toString();
    }

    private String getLabel(String key, String defaultValue)
    {
        return invoice.getLabels().get(key, defaultValue);
    }

    /**
     * Returns markup, so it must go through setHtmlPlaceholder. Street parts are escaped one by
     * one, and zip and city are joined by a space, then the country by a comma, inside a span. The
     * span is always added, even when zip, city and country are all empty.
     */
    private String getAddressInfoLine(Address addr)
    {
        if (addr == null)
        {
            return "";
        }

        String zipCity = join(" ", addr.getZip(), addr.getCity());
        String zipCityCountry = join(", ", zipCity, addr.getCountry());
        zipCityCountry = "<span class=\"zipCityCountry\">" + escapeHtml(zipCityCountry) + "</span>";
        return join(", ", escapeHtml(addr.getStreet1()), escapeHtml(addr.getStreet2()), zipCityCountry);
    }

    /**
     * Plain text; escaping happens later in setPlaceholder.
     */
    private String getAddressInfoLine1(Address addr)
    {
        if (addr == null)
        {
            return "";
        }
        return join(", ", addr.getStreet1(), addr.getStreet2());
    }

    /**
     * Zip and city are joined by a space, then the country after a comma. With no zip, this gives
     * e.g. "Berlin, DE".
     */
    private String getAddressInfoLine2(Address addr)
    {
        if (addr == null)
        {
            return "";
        }
        String zipCity = join(" ", addr.getZip(), addr.getCity());
        return join(", ", zipCity, addr.getCountry());
    }

    /**
     * Adds labelled VAT and tax ids only when non-empty. Labels come from the invoice with German
     * defaults, and the result is empty when neither id is set.
     */
    private String getTaxInfoLine(TradeParty tradeParty)
    {
        if (tradeParty == null)
        {
            return "";
        }
        ArrayList<String> list = new ArrayList<>();
        String vatId = tradeParty.getVatId();
        if (vatId != null && !vatId.isEmpty())
        {
            list.add(getLabel("vat-id", "USt-ID") + ": " + vatId);
        }
        String taxId = tradeParty.getTaxId();
        if (taxId != null && !taxId.isEmpty())
        {
            list.add(getLabel("tax-id", "Steuer-ID") + ": " + taxId);
        }
        return join(", ", list.toArray());
    }

    private String getContactInfoLine(Contact contact)
    {
        if (contact == null)
        {
            return "";
        }
        ArrayList<String> list = new ArrayList<>();
        String name = contact.getName();
        if (name != null && !name.isEmpty())
        {
            list.add(getLabel("contact", "Kontakt") + ": " + name);
        }
        String email = contact.getEmail();
        if (email != null && !email.isEmpty())
        {
            list.add(getLabel("email", "Email") + ": " + email);
        }
        String phone = contact.getPhone();
        if (phone != null && !phone.isEmpty())
        {
            list.add(getLabel("phone", "Tel") + ": " + phone);
        }
        String fax = contact.getFax();
        if (fax != null && !fax.isEmpty())
        {
            list.add(getLabel("fax", "Fax") + ": " + fax);
        }
        return join(", ", list.toArray());
    }

    /**
     * First contact line: name and email. Phone and fax go on the second line.
     */
    private String getContactInfoLine1(Contact contact)
    {
        if (contact == null)
        {
            return "";
        }
        ArrayList<String> list = new ArrayList<>();
        String name = contact.getName();
        if (name != null && !name.isEmpty())
        {
            list.add(getLabel("contact", "Kontakt") + ": " + name);
        }
        String email = contact.getEmail();
        if (email != null && !email.isEmpty())
        {
            list.add(getLabel("email", "Email") + ": " + email);
        }
        return join(", ", list.toArray());
    }

    /**
     * Second contact line: phone and fax, each labelled and left out when empty.
     */
    private String getContactInfoLine2(Contact contact)
    {
        if (contact == null)
        {
            return "";
        }
        ArrayList<String> list = new ArrayList<>();
        String phone = contact.getPhone();
        if (phone != null && !phone.isEmpty())
        {
            list.add(getLabel("phone", "Tel") + ": " + phone);
        }
        String fax = contact.getFax();
        if (fax != null && !fax.isEmpty())
        {
            list.add(getLabel("fax", "Fax") + ": " + fax);
        }
        return join(", ", list.toArray());
    }

    /**
     * A new formatter per call gives day.month.year with two-digit day and month; the three-letter
     * year field still prints the full year. Null yields an empty string.
     */
    private String formatDate(Date date)
    {
        if (date == null)
        {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyy");
        return format.format(date);
    }

    /**
     * Rounds half-up to two places, then prints up to two fraction digits without grouping,
     * dropping trailing zeros. For example 1.505 gives "1.51", 2.50 gives "2.5" and 3 gives "3".
     * The decimal sign follows the default locale.
     */
    private String formatQuantity(BigDecimal value)
    {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(0);
        df.setGroupingUsed(false);
        return df.format(value.setScale(2, RoundingMode.HALF_UP));
    }

    private String formatPercent(BigDecimal value)
    {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(0);
        df.setGroupingUsed(false);
        return df.format(value.setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Adds a percent sign to the two-place rate, so 19.00 becomes "19%".
     */
    private String formatPercent2(BigDecimal value)
    {
        return formatPercent(value) + "%";
    }

    /**
     * Always prints exactly two fraction digits after half-up rounding, so 12.345 gives "12.35"
     * and 7 gives "7.00".
     */
    private String formatAmount(BigDecimal value)
    {
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        df.setGroupingUsed(false);
        return df.format(value.setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Adds a space and the euro sign after the two-decimal amount.
     */
    private String formatAmount2(BigDecimal value)
    {
        return formatAmount(value) + " \u20ac";
    }

    /**
     * Builds one table row per item in list order, numbered from 1. Each row holds the quantity,
     * unit price, product VAT rate and the line net total from LineCalculator.
     */
    private String generateItemLinesHtml()
    {
        int itemNumber = 1;
        XmlBuilder builder = new XmlBuilder();
        for (Item item : invoice.getItems())
        {
            // The counter changes each loop, so it is copied into an effectively final local that
            // the row lambda can capture.
            int currItemNo = itemNumber;
            Product product = item.getProduct();
            LineCalculator calc = new LineCalculator(item);
            builder.addElem("<tr>", rowBuilder ->
            {
                rowBuilder.addTextElem("<td>", "" + currItemNo, "class", "row-number");
                // This overload hands over the cell itself, so the class attribute can be set on
                // the td while two spans hold the product name and description.
                rowBuilder.addElem("<td>", (cellBuilder, cell) ->
                {
                    cell.setAttrib("class", "description");
                    cellBuilder.addTextElem("<span>", product.getName(), "class", "description-name");
                    cellBuilder.addTextElem("<span>", product.getDescription(), "class", "description-detail");
                });
                rowBuilder.addTextElem("<td>", formatQuantity(item.getQuantity()), "class", "quantity");
                rowBuilder.addTextElem("<td>", formatAmount2(item.getPrice()), "class", "price");
                rowBuilder.addTextElem("<td>", formatPercent2(product.getVatRate()), "class", "tax");
                rowBuilder.addTextElem("<td>", formatAmount2(calc.getItemTotalNetAmount()), "class", "line-total");
            });
            itemNumber++;
        }
        return builder.toString();
    }

    /**
     * Builds one row per VAT rate in the iteration order of the calculator's map, showing the
     * calculated amount. Entries with a null amount are skipped.
     */
    private String generateTaxLinesHtml()
    {
        InvoiceCalculator calc = new InvoiceCalculator(invoice);
        Map<BigDecimal, VatAmount> vatPercentAmountMap = calc.getVatPercentAmountMap();
        XmlBuilder builder = new XmlBuilder();
        for (BigDecimal taxPercent : vatPercentAmountMap.keySet())
        {
            VatAmount amount = vatPercentAmountMap.get(taxPercent);
            if (amount == null)
            {
                continue;
            }
            builder.addElem("<tr>", rowBuilder ->
            {
                rowBuilder.addTextElem("<th>", getLabel("tax", "Steuer") + " " + formatPercent2(taxPercent) + ":");
                rowBuilder.addTextElem("<td>", formatAmount2(amount.getCalculated()));
            });
        }
        return builder.toString();
    }

    /**
     * Turns CRLF and LF line breaks into spaces, trims, and ends non-empty text with a period. For
     * example "Thanks\nfor the order" becomes "Thanks for the order.".
     */
    private String formatNote(String note)
    {
        note = note.replaceAll("\r\n", " ").replaceAll("\n", " ").trim();
        if (!note.isEmpty() && !note.endsWith("."))
        {
            note += ".";
        }
        return note;
    }

    /**
     * Lists invoice notes in order, skipping null entries, then adds the payment terms when
     * present. Parts are joined by single spaces, and notes that end up empty are dropped by join.
     * The invoice's payment must be non-null.
     */
    private String getNotes()
    {
        ArrayList<String> notes = new ArrayList<>();
        for (Note note : invoice.getNotes())
        {
            if (note != null)
            {
                notes.add(formatNote(note.getContent()));
            }
        }
        Payment payment = invoice.getPayment();
        String paymentTerms = payment.getTerms();
        if (paymentTerms != null)
        {
            notes.add(formatNote(paymentTerms));
        }
        return join(" ", notes.toArray());
    }

    /**
     * For plain text: null becomes "", anything else is HTML-escaped before storing.
     */
    private void setPlaceholder(String key, String val)
    {
        placeholders.setProperty(key, (val == null) ? "" : escapeHtml(val));
    }

    /**
     * Stores markup unescaped. It is used only for fragments this class builds.
     */
    private void setHtmlPlaceholder(String key, String html)
    {
        placeholders.setProperty(key, (html == null) ? "" : html);
    }

    /**
     * Replaces the five characters & < > " and ' with entities and copies all others. Null passes
     * through as null, which join then skips.
     */
    private String escapeHtml(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keys must match the template's placeholder names. Each label comes from the invoice labels
     * with a German default, and "_class" keys get "hidden" when the template should hide that
     * element.
     */
    private void setPlaceholders()
    {
        setPlaceholder("invoice_title", getLabel("invoice", "Rechnung"));
        setPlaceholder("item_row_number_label", getLabel("items-row-number-th", ""));
        setPlaceholder("item_description_label", getLabel("items-description-th", "Position"));
        setPlaceholder("item_quantity_label", getLabel("items-quantity-th", "Anzahl"));
        setPlaceholder("item_price_label", getLabel("items-price-th", "Preis"));
        setPlaceholder("item_discount_label", getLabel("items-discount-th", "Rabatt"));
        setPlaceholder("item_tax_label", getLabel("items-tax-th", "Steuer"));
        setPlaceholder("item_line_total_label", getLabel("items-total-th", "Gesamt"));

        setPlaceholder("company_name", invoice.getSeller().getName());
        setHtmlPlaceholder("company_info1_1", getAddressInfoLine(invoice.getSeller().getAddress()));
        setPlaceholder("company_info1_2", getTaxInfoLine(invoice.getSeller()));
        setPlaceholder("company_info1_3", getContactInfoLine1(invoice.getSeller().getContact()));
        setPlaceholder("company_info1_4", getContactInfoLine2(invoice.getSeller().getContact()));
        setPlaceholder("company_info1_5", "");

        Payment payment = invoice.getPayment();
        // Writes the seller name into the invoice's own payment. The change persists on the
        // invoice, not just in the output.
        if (payment.getAccountName() == null)
        {
            payment.setAccountName(invoice.getSeller().getName());
        }

        setPlaceholder("company_info2_1", getLabel("payment-details", "Zahlungsdetails") + ":");
        setPlaceholder("company_info2_2", getLabel("account-holder", "Kontoinhaber") + ": " + payment.getAccountName());
        // IBAN, BIC and mandate lines are blank when absent, while the account holder line is
        // always filled.
        setPlaceholder("company_info2_3", (payment.getIban() == null) ? "" : getLabel("iban", "IBAN") + ": " + payment.getIban());
        setPlaceholder("company_info2_4", (payment.getBic() == null) ? "" : getLabel("bic", "BIC") + ": " + payment.getBic());
        if (payment.getMandate() != null)
        {
            setPlaceholder("company_info2_5", getLabel("mandate", "Mandat") + ": " + payment.getMandate());
        } else
        {
            setPlaceholder("company_info2_5", "");
        }

        setPlaceholder("bill_to_label", getLabel("recipient", "Empfänger") + ":");
        setPlaceholder("bill_to_info1", invoice.getBuyer().getName());
        setPlaceholder("bill_to_info2", getAddressInfoLine1(invoice.getBuyer().getAddress()));
        setPlaceholder("bill_to_info3", getAddressInfoLine2(invoice.getBuyer().getAddress()));
        setPlaceholder("bill_to_info4", getTaxInfoLine(invoice.getBuyer()));
        setPlaceholder("bill_to_info5", "");

        String invoiceNumber = invoice.getNumber();
        setPlaceholder("invoice_number_label", getLabel("invoice-number", "Rechnungs-Nr.") + ":");
        setPlaceholder("invoice_number", invoiceNumber);
        setPlaceholder("invoice_number_class", "");

        Date issueDate = invoice.getIssueDate();
        setPlaceholder("issue_date_label", getLabel("invoice-date", "Rechnungsdatum") + ":");
        setPlaceholder("issue_date", formatDate(issueDate));
        setPlaceholder("issue_date_class", "");

        Date dueDate = invoice.getDueDate();
        setPlaceholder("due_date_label", getLabel("due-date", "Fälligkeitsdatum") + ":");
        setPlaceholder("due_date", formatDate(dueDate));
        // Issue date is always shown; due and delivery dates are hidden when null.
        setPlaceholder("due_date_class", (dueDate == null) ? "hidden" : "");

        Date deliveryDate = invoice.getDeliveryDate();
        setPlaceholder("delivery_date_label", getLabel("delivery-date", "Lieferdatum") + ":");
        setPlaceholder("delivery_date", formatDate(deliveryDate));
        setPlaceholder("delivery_date_class", (deliveryDate == null) ? "hidden" : "");

        // The four spare info slots are always empty and hidden.
        setPlaceholder("invoice_info1_label", "");
        setPlaceholder("invoice_info1", "");
        setPlaceholder("invoice_info1_class", "hidden");
        setPlaceholder("invoice_info2_label", "");
        setPlaceholder("invoice_info2", "");
        setPlaceholder("invoice_info2_class", "hidden");
        setPlaceholder("invoice_info3_label", "");
        setPlaceholder("invoice_info3", "");
        setPlaceholder("invoice_info3_class", "hidden");
        setPlaceholder("invoice_info4_label", "");
        setPlaceholder("invoice_info4", "");
        setPlaceholder("invoice_info4_class", "hidden");

        setPlaceholder("terms_label", getLabel("terms", "Hinweise und Anmerkungen"));

        setHtmlPlaceholder("item_lines", generateItemLinesHtml());
        setPlaceholder("amount_subtotal_label", getLabel("total-net-amount", "Nettobetrag") + ":");
        setPlaceholder("amount_total_label", getLabel("total-gross-amount", "Rechnungsbetrag") + ":");
        setPlaceholder("amount_paid_label", getLabel("amount-paid", "Gezahlter Betrag") + ":");
        setPlaceholder("amount_rounding_label", getLabel("amount-rounding", "Rundungsbetrag") + ":");
        setPlaceholder("amount_due_label", getLabel("amount-due", "Fälliger Betrag") + ":");

        setHtmlPlaceholder("tax_lines", generateTaxLinesHtml());
        // A second calculator over the same invoice; generateTaxLinesHtml builds its own.
        InvoiceCalculator invoiceCalc = new InvoiceCalculator(invoice);
        setPlaceholder("amount_subtotal", formatAmount2(invoiceCalc.getTaxBasis()));
        setPlaceholder("amount_total", formatAmount2(invoiceCalc.getGrandTotal()));
        setPlaceholder("amount_paid", formatAmount2(invoiceCalc.getPrepaidTotal()));
        setPlaceholder("amount_rounding", formatAmount2(invoiceCalc.getRoundingTotal()));
        setPlaceholder("amount_due", formatAmount2(invoiceCalc.getDueTotal()));

        setPlaceholder("terms", getNotes());

        // compareTo ignores scale, so 0.00 counts as zero, which BigDecimal.equals would not.
        boolean prepaidZero = (invoiceCalc.getPrepaidTotal().compareTo(BigDecimal.ZERO) == 0);
        boolean roundingZero = (invoiceCalc.getRoundingTotal().compareTo(BigDecimal.ZERO) == 0);
        setPlaceholder("amount_paid_row_class", (prepaidZero) ? "hidden" : "");
        setPlaceholder("amount_rounding_row_class", (roundingZero) ? "hidden" : "");
        // The due row shows whenever the paid or the rounding row shows.
        setPlaceholder("amount_due_row_class", (prepaidZero && roundingZero) ? "hidden" : "");

        // The invoice's logo takes precedence over the seller's. It is stored escaped, and its
        // element is hidden when the logo is null or empty.
        String logoSrc = invoice.getLogoData();
        if (logoSrc == null)
        {
            logoSrc = invoice.getSeller().getLogoData();
        }
        setPlaceholder("company_logo_src", logoSrc);
        setPlaceholder("company_logo_class", (logoSrc == null || logoSrc.isEmpty()) ? "hidden" : "");
    }

    /**
     * Placeholders must be set before substitution. Each call recomputes them from the current
     * invoice state and then rereads the template.
     */
    public String generateHtml() throws IOException
    {
        setPlaceholders();
        String html = readTemplate();
        return replacePlaceholders(html);
    }
}
