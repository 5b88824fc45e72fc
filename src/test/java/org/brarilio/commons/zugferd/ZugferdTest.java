/*
 * Covers the invoice pipeline: JsonToInvoice reads a JSON invoice into an Invoice, then
 * Zugferd2Generator makes the XML, HtmlGenerator the HTML, LineCalculator and InvoiceCalculator
 * the amounts, and ZugferdEmbedder attaches the XML to a PDF. The sample invoice has two lines: 3
 * units at 100.00 with 19 % VAT, and 2 units at 12.99 with 7 %. The outputs are parsed with a
 * namespace-aware DOM parser and checked through XPath on local names, so the checks do not depend
 * on namespace prefixes. The embedder test also reads the attachments, the catalog's AF array and
 * the XMP metadata back through PDFBox.
 */
package org.brarilio.commons.zugferd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.brarilio.TestFiles;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

public class ZugferdTest {

    /**
     * The sample invoice as JSON; unitPrice, quantity and vatRate drive every amount checked
     * below.
     */
    public static final String INVOICE_JSON = "{"
            + "\"number\": \"R-2026-001\", \"issueDate\": \"2026-12-01\", \"dueDate\": \"2026-12-31\","
            + "\"buyerReference\": \"04011000-12345-03\","
            + "\"seller\": {\"name\": \"Muster & Co GmbH\", \"vatId\": \"DE123456789\","
            + "  \"address\": {\"street\": \"Hauptstr. 1\", \"postCode\": \"10115\", \"city\": \"Berlin\", \"countryCode\": \"DE\"},"
            + "  \"contact\": {\"name\": \"Max Muster\", \"email\": \"max@example.com\", \"phone\": \"+49 30 123\"}},"
            + "\"buyer\": {\"name\": \"Kunde AG\","
            + "  \"address\": {\"street\": \"Ring 5\", \"postCode\": \"80331\", \"city\": \"M\u00fcnchen\", \"countryCode\": \"DE\"}},"
            + "\"payment\": {\"iban\": \"DE02120300000000202051\", \"bic\": \"BYLADEM1001\", \"terms\": \"Zahlbar in 30 Tagen\"},"
            + "\"items\": ["
            + "  {\"name\": \"Beratung\", \"description\": \"Stunden\", \"unitPrice\": 100.0, \"quantity\": 3, \"vatRate\": 19},"
            + "  {\"name\": \"Buch\", \"unitPrice\": 12.99, \"quantity\": 2, \"vatRate\": 7}],"
            + "\"note\": \"Vielen Dank f\u00fcr Ihren Auftrag\""
            + "}";

    @TempDir
    File dir;

    /**
     * Parses again on each call, so a test can change its copy without affecting the others.
     */
    static Invoice invoice() throws Exception {
        return new JsonToInvoice((JSONObject) JSONValue.parse(INVOICE_JSON)).toInvoice();
    }

    static String xpath(Document doc, String path) throws Exception {
        // Returns the string value of the first matching node, or "" if nothing matches; count()
        // comes back as a number string such as "2".
        return XPathFactory.newInstance().newXPath().evaluate(path, doc);
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, local-name() and namespace-uri() in the queries would not
        // match as intended.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void xrechnungXmlHoldsLinesVatAndTotals() throws Exception {
        Zugferd2Generator generator = new Zugferd2Generator();
        generator.setProfile(Profile.ZF2_XRECHNUNG);
        generator.setInvoice(invoice());
        Document doc = parse(generator.getZugferdXml());

        assertEquals(Profile.ZF2_XRECHNUNG.getXmlId(), xpath(doc, "//*[local-name()='GuidelineSpecifiedDocumentContextParameter']/*[local-name()='ID']"));
        assertEquals("20261201", xpath(doc, "//*[local-name()='IssueDateTime']/*"));
        assertEquals("Muster & Co GmbH", xpath(doc, "//*[local-name()='SellerTradeParty']/*[local-name()='Name']"));
        // Line totals are quantity times unit price: 3 * 100.00 = 300.00, and then 2 * 12.99 =
        // 25.98.
        assertEquals("300.00", xpath(doc, "(//*[local-name()='IncludedSupplyChainTradeLineItem'])[1]//*[local-name()='LineTotalAmount']"));
        assertEquals("25.98", xpath(doc, "(//*[local-name()='IncludedSupplyChainTradeLineItem'])[2]//*[local-name()='LineTotalAmount']"));
        String tax = "//*[local-name()='ApplicableHeaderTradeSettlement']/*[local-name()='ApplicableTradeTax']";
        // One tax entry for each distinct VAT rate, here 7 and 19.
        assertEquals("2", xpath(doc, "count(" + tax + ")"));
        // 7 % of 25.98 is 1.8186, which rounds to 1.82; 19 % of 300.00 is 57.00.
        assertEquals("1.82", xpath(doc, tax + "[*[local-name()='RateApplicablePercent']='7.00']/*[local-name()='CalculatedAmount']"));
        assertEquals("57.00", xpath(doc, tax + "[*[local-name()='RateApplicablePercent']='19.00']/*[local-name()='CalculatedAmount']"));
        assertEquals("S", xpath(doc, tax + "[1]/*[local-name()='CategoryCode']"));
        String sum = "//*[local-name()='SpecifiedTradeSettlementHeaderMonetarySummation']/*[local-name()='%s']";
        // The tax basis is 300.00 + 25.98; the tax total is 57.00 + 1.82 = 58.82; the grand total
        // and amount due are 325.98 + 58.82 = 384.80 with nothing prepaid.
        assertEquals("325.98", xpath(doc, String.format(sum, "TaxBasisTotalAmount")));
        assertEquals("58.82", xpath(doc, String.format(sum, "TaxTotalAmount")));
        assertEquals("384.80", xpath(doc, String.format(sum, "GrandTotalAmount")));
        assertEquals("384.80", xpath(doc, String.format(sum, "DuePayableAmount")));
        assertEquals("DE02120300000000202051", xpath(doc, "//*[local-name()='IBANID']"));

        Invoice next = invoice();
        next.setNumber("R-2026-002");
        // The same generator is given a second invoice, and the new XML must reflect it, so
        // nothing from the first call may be reused.
        generator.setInvoice(next);
        assertEquals("R-2026-002", xpath(parse(generator.getZugferdXml()), "//*[local-name()='ExchangedDocument']/*[local-name()='ID']"));
    }

    @Test
    public void htmlFillsEveryPlaceholder() throws Exception {
        String html = new HtmlGenerator(invoice()).generateHtml();
        // No {name} placeholder in lowercase letters, digits or underscores may remain in the
        // output.
        assertFalse(html.matches("(?s).*\\{[a-z0-9_]+\\}.*"), html);
        // The ampersand in the seller name must be escaped as HTML.
        assertTrue(html.contains("Muster &amp; Co GmbH"));
        assertTrue(html.contains("R-2026-001"));
        // Dates appear as day.month.year.
        assertTrue(html.contains("01.12.2026"));
        // Either a decimal comma or a point is accepted; the other checks turn commas into points
        // first.
        assertTrue(html.contains("300.00 \u20ac") || html.contains("300,00 \u20ac"));
        assertTrue(html.replace(',', '.').contains("384.80 \u20ac"));
        assertTrue(html.replace(',', '.').contains("1.82 \u20ac"));
        // The note and the payment terms are joined, each ending with a full stop.
        assertTrue(html.contains("Vielen Dank f\u00fcr Ihren Auftrag. Zahlbar in 30 Tagen."));

        Invoice noBic = invoice();
        noBic.getPayment().setBic(null);
        // A missing BIC must leave no "null" text in the page.
        assertFalse(new HtmlGenerator(noBic).generateHtml().contains("null"));
    }

    @Test
    public void calculatorAppliesItemAllowanceDocumentChargeAndPrepaid() throws Exception {
        Invoice invoice = invoice();
        Allowance allowance = new Allowance();
        allowance.setPercent(BigDecimal.TEN);
        // A 10 % allowance on the first line brings its unit price from 100 to 90.
        invoice.getItems()[0].addAllowance(allowance);
        Charge charge = new Charge(new BigDecimal("5"));
        charge.setTaxPercent(new BigDecimal("19"));
        charge.setReason("Versand");
        invoice.addCharge(charge);
        // A 5.00 charge taxed at 19 % and 50 prepaid change the totals checked below.
        invoice.setTotalPrepaidAmount(50);

        LineCalculator line = new LineCalculator(invoice.getItems()[0]);
        assertEquals(0, new BigDecimal("90").compareTo(line.getPrice()));
        // The line total becomes 3 * 90 = 270.00.
        assertEquals(new BigDecimal("270.00"), line.getItemTotalNetAmount());

        InvoiceCalculator calc = new InvoiceCalculator(invoice);
        // The sum of the line totals, 270.00 + 25.98, with the charge not included.
        assertEquals(new BigDecimal("295.98"), calc.getTotal());
        // With null the charges come to 5.00; for the 7 % rate, which has no charge, they come to
        // 0.00.
        assertEquals(new BigDecimal("5.00"), calc.getChargesForPercent(null));
        assertEquals(new BigDecimal("0.00"), calc.getChargesForPercent(new BigDecimal("7")));
        assertEquals("Versand", calc.getChargeReasonForPercent(new BigDecimal("19")));
        // The 19 % basis is 270.00 + 5.00 = 275.00, and its tax is 275.00 * 0.19 = 52.25.
        assertEquals(new BigDecimal("275.00"), calc.getVatPercentAmountMap().get(new BigDecimal("19")).getBasis());
        assertEquals(new BigDecimal("52.25"), calc.getVatPercentAmountMap().get(new BigDecimal("19")).getCalculated());
        // The tax basis adds the charge: 295.98 + 5.00 = 300.98. The tax is 52.25 + 1.82 = 54.07,
        // the grand total 300.98 + 54.07 = 355.05, and 355.05 - 50 prepaid leaves 305.05 due.
        assertEquals(new BigDecimal("300.98"), calc.getTaxBasis());
        assertEquals(new BigDecimal("54.07"), calc.getTaxTotal());
        assertEquals(new BigDecimal("355.05"), calc.getGrandTotal());
        assertEquals(new BigDecimal("305.05"), calc.getDueTotal());

        Zugferd2Generator generator = new Zugferd2Generator();
        generator.setInvoice(invoice);
        Document doc = parse(generator.getZugferdXml());
        // The net price after the allowance is written with four decimals.
        assertEquals("90.0000", xpath(doc, "//*[local-name()='NetPriceProductTradePrice']/*[local-name()='ChargeAmount']"));
        assertEquals("Versand", xpath(doc, "//*[local-name()='SpecifiedTradeAllowanceCharge']/*[local-name()='Reason']"));
        assertEquals("305.05", xpath(doc, "//*[local-name()='DuePayableAmount']"));
    }

    @Test
    public void embedderAttachesXmlAndAdditionalFilesAndWritesXmp() throws Exception {
        File pdf = TestFiles.textPdf(dir, "in.pdf", 1);
        File out = new File(dir, "out.pdf");
        Invoice invoice = invoice();
        invoice.addAdditionalReferencedFile(new FileAttachment("hours.csv", "text/csv", "day;hours\n1;8".getBytes()));
        invoice.setAdditionalFileEmbedMode(AdditionalFileEmbedMode.PDF);
        // The embedder is used in order: profile and invoice first, then load, embed, save and
        // close.
        ZugferdEmbedder embedder = new ZugferdEmbedder();
        embedder.setProfile(Profile.ZF2_XRECHNUNG);
        embedder.setInvoice(invoice);
        embedder.setProducer("PDF24");
        embedder.setCreator("PDF24");
        embedder.load(pdf);
        embedder.embed();
        embedder.save(out);
        embedder.close();

        try (PDDocument doc = PDDocument.load(out)) {
            // With this profile the XML is attached under the name xrechnung.xml, marked as an
            // Alternative form of the document.
            PDComplexFileSpecification fs = doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get("xrechnung.xml");
            assertNotNull(fs);
            assertEquals("Alternative", fs.getCOSObject().getNameAsString("AFRelationship"));
            Document xml = parse(new String(fs.getEmbeddedFile().toByteArray(), StandardCharsets.UTF_8));
            assertEquals("R-2026-001", xpath(xml, "//*[local-name()='ExchangedDocument']/*[local-name()='ID']"));
            // The extra CSV is referenced from the XML by "#ef=" plus its attachment name, and is
            // embedded next to it because of the PDF embed mode.
            assertEquals("#ef=hours.csv", xpath(xml, "//*[local-name()='AdditionalReferencedDocument']/*[local-name()='URIID']"));
            PDComplexFileSpecification csv = doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get("hours.csv");
            assertEquals("day;hours\n1;8", new String(csv.getEmbeddedFile().toByteArray(), StandardCharsets.UTF_8));
            // The catalog's AF array lists both attachments, the XML and the CSV.
            assertEquals(2, ((org.apache.pdfbox.cos.COSArray) doc.getDocumentCatalog().getCOSObject()
                    .getDictionaryObject("AF")).size());
            Document xmp = parse(new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8));
            // The XMP fields are matched on the Factur-X namespace URI, so the document type, the
            // file name and the conformance level are those of that schema.
            String fx = "//*[namespace-uri()='urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#' and local-name()='%s']";
            assertEquals("INVOICE", xpath(xmp, String.format(fx, "DocumentType")));
            assertEquals("xrechnung.xml", xpath(xmp, String.format(fx, "DocumentFileName")));
            assertEquals("XRECHNUNG", xpath(xmp, String.format(fx, "ConformanceLevel")));
            // The XMP declares the schema prefix as fx.
            assertEquals("fx", xpath(xmp, "//*[local-name()='prefix']"));
            assertEquals("PDF24", doc.getDocumentInformation().getProducer());
        }
    }
}
