/*
 * End-to-end tests for JSON commands. Each test builds small PDFs, images or JSON in a temporary
 * folder and runs one command through CommandHandler.handleCommand. It then checks the written
 * files with PDFBox, reading back page text, outline titles, embedded files and XMP. Placeholders
 * like %name% in a command become paths inside the temporary folder. The font tests read a fixed
 * DejaVu folder and count open files through /proc/self/fd. The stdin test runs CommandHandler in
 * a child JVM.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.xml.XmpSerializer;
import org.brarilio.commons.tools.BlackenSecurity;
import org.brarilio.commons.tools.FontManager;
import org.brarilio.commons.zugferd.ZugferdTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CommandHandlerTest {

    /**
     * The font tests read this system folder and fail where it does not exist.
     */
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu";

    /**
     * JUnit gives each test a fresh, empty folder and removes it afterwards.
     */
    @TempDir
    File dir;

    File file(String name) {
        return new File(dir, name);
    }

    // Runs the command as CommandHandler.main does, the placeholders %name% standing for files of the test.
    void run(String json) {
        // With a test folder of /tmp/x, '%out.pdf%' becomes '/tmp/x/out.pdf'. Backslashes turn
        // into slashes so a Windows path does not start escapes inside the JSON string. Only word
        // characters and dots may form a placeholder name.
        json = json.replaceAll("%([\\w.]+)%", dir.getPath().replace("\\", "/") + "/$1");
        // The commands are written with single quotes, which Gson's lenient parseString accepts.
        CommandHandler.handleCommand(JsonParser.parseString(json).getAsJsonObject());
    }

    static List<String> titles(PDDocument doc) {
        List<String> titles = new ArrayList<>();
        // Collects only top-level outline items, in document order.
        for (PDOutlineItem item : doc.getDocumentCatalog().getDocumentOutline().children()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    static List<String> pageTexts(File pdf) throws Exception {
        List<String> texts = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(pdf)) {
            for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                // pageText takes 1-based page numbers. The text is trimmed so a page can be
                // compared to "Page 1" or to the empty string.
                texts.add(TestFiles.pageText(doc, i).trim());
            }
        }
        return texts;
    }

    // the files of the given folder that this JVM holds open
    static long openFiles(String dir) throws IOException {
        long count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Each entry in /proc/self/fd is a link to what the descriptor holds open, and only
            // targets inside the given folder are counted.
            try {
                count += Files.readSymbolicLink(fd.toPath()).startsWith(dir) ? 1 : 0;
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return count;
    }

    @Test
    public void joinPdfsKeepsOrderAndCreatesBookmarks() throws Exception {
        TestFiles.textPdf(dir, "first_part.pdf", 2, "A");
        TestFiles.textPdf(dir, "b.pdf", 3, "B");
        // first_part.pdf has no outlineName, and the expected bookmark title is "first part". The
        // second input gives its title explicitly.
        run("{'action': 'joinPdfs', 'createBookmarks': true, 'outputFile': '%out.pdf%',"
                + " 'inputFiles': ['%first_part.pdf%', {'path': '%b.pdf%', 'outlineName': 'Part B'}]}");
        assertEquals(List.of("A1", "A2", "B1", "B2", "B3"), pageTexts(file("out.pdf")));
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            assertEquals(List.of("first part", "Part B"), titles(doc));
            PDOutlineItem second = doc.getDocumentCatalog().getDocumentOutline().getLastChild();
            // Index 2 is the third page, which is the first page of b.pdf after a.pdf's two pages.
            assertEquals(2, doc.getPages().indexOf(second.findDestinationPage(doc)));
        }
    }

    @Test
    public void mergePdfsTakesSinglePagesAndRanges() throws Exception {
        TestFiles.textPdf(dir, "a.pdf", 2, "A");
        TestFiles.textPdf(dir, "b.pdf", 5, "B");
        // The range '2-3,5' takes pages 2, 3 and 5 of b.pdf, followed by page 2 of a.pdf. The
        // output keeps the order of the inputPages entries, not the order of the files.
        run("{'action': 'mergePdfs', 'outputFile': '%out.pdf%', 'inputPages': ["
                + "{'file': '%b.pdf%', 'range': '2-3,5'}, {'file': '%a.pdf%', 'page': 2}]}");
        assertEquals(List.of("B2", "B3", "B5", "A2"), pageTexts(file("out.pdf")));
    }

    @Test
    public void splitPdfByPagesPerPdfAndBySplitPoints() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 5);
        file("parts").mkdir();
        // Five pages at two per PDF give three parts, named by first and last page: 1-2, 3-4 and
        // 5-5.
        run("{'action': 'splitPdf', 'inputFile': '%in.pdf%', 'outputDir': '%parts%', 'mode': 'pagesPerPdf', 'pagesPerPdf': 2}");
        assertEquals(List.of("Page 1", "Page 2"), pageTexts(new File(file("parts"), "1-2.pdf")));
        assertEquals(List.of("Page 5"), pageTexts(new File(file("parts"), "5-5.pdf")));
        assertEquals(3, file("parts").list().length);

        file("custom").mkdir();
        // The split points '3, 1' come unsorted and with a space. The expected files show each
        // point ends a part, after page 1 and after page 3, leaving 4-5 as the last part.
        run("{'action': 'splitPdf', 'inputFile': '%in.pdf%', 'outputDir': '%custom%', 'mode': 'custom', 'splitPoints': '3, 1'}");
        assertEquals(List.of("Page 1"), pageTexts(new File(file("custom"), "1-1.pdf")));
        assertEquals(List.of("Page 2", "Page 3"), pageTexts(new File(file("custom"), "2-3.pdf")));
        assertEquals(List.of("Page 4", "Page 5"), pageTexts(new File(file("custom"), "4-5.pdf")));
        assertEquals(3, file("custom").list().length);
    }

    @Test
    public void createPdfOutlinePointsTitlesAtPages() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 3);
        run("{'action': 'createPdfOutline', 'inputFile': '%in.pdf%', 'outputFile': '%out.pdf%',"
                + " 'outlineItems': [{'page': 1, 'title': 'Start'}, {'page': 3, 'title': 'End'}]}");
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            assertEquals(List.of("Start", "End"), titles(doc));
            PDOutlineItem last = doc.getDocumentCatalog().getDocumentOutline().getLastChild();
            assertEquals(2, doc.getPages().indexOf(last.findDestinationPage(doc)));
        }
    }

    @Test
    public void setPdfMetadataWritesInfoAndXmp() throws Exception {
        // The input first gets an XMP packet titled "Old title". This shows the command rewrites
        // the XMP title as well as the info dictionary.
        try (PDDocument doc = PDDocument.load(TestFiles.textPdf(dir, "plain.pdf", 1))) {
            XMPMetadata xmp = XMPMetadata.createXMPMetadata();
            xmp.createAndAddDublinCoreSchema().setTitle("Old title");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new XmpSerializer().serialize(xmp, out, true);
            PDMetadata metadata = new PDMetadata(doc);
            metadata.importXMPMetadata(out.toByteArray());
            doc.getDocumentCatalog().setMetadata(metadata);
            doc.save(file("in.pdf"));
        }
        run("{'action': 'setPdfMetadata', 'inputFile': '%in.pdf%', 'outputFile': '%out.pdf%',"
                + " 'title': 'My Title', 'author': 'Me', 'subject': 'Tests', 'keywords': 'a, b'}");
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            assertEquals("My Title", doc.getDocumentInformation().getTitle());
            assertEquals("Me", doc.getDocumentInformation().getAuthor());
            assertEquals("a, b", doc.getDocumentInformation().getKeywords());
            String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
            // The message argument prints the whole XMP if the check fails.
            assertTrue(xmp.contains("My Title") && !xmp.contains("Old title"), xmp);
        }
    }

    @Test
    public void imagesToPdfMakesOnePagePerImage() throws Exception {
        ImageIO.write(TestFiles.textImage(400, 200, 0), "png", file("wide.png"));
        ImageIO.write(TestFiles.textImage(200, 400, 0), "jpg", file("tall.jpg"));
        run("{'action': 'imagesToPdf', 'outputFile': '%out.pdf%', 'addBookmarks': true,"
                + " 'imageItems': [{'file': '%wide.png%', 'name': 'Wide'}, {'file': '%tall.jpg%', 'rotate': 90, 'name': 'Scans 2.0/Tall'}]}");
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            assertEquals(2, doc.getNumberOfPages());
            for (PDPage page : doc.getPages()) {
                // Each page must reference exactly one XObject, its image.
                assertEquals(1, page.getResources().getXObjectNames().spliterator().getExactSizeIfKnown());
            }
            assertEquals(List.of("Wide", "Scans 2.0/Tall"), titles(doc));
        }
    }

    @Test
    public void listTrueTypeFontsAsJsonAndCsv() throws Exception {
        // This first run uses the single fontFilesDir key with JSON output. The second run uses
        // the fontFilesDirs list with CSV output.
        run("{'action': 'listTrueTypeFonts', 'fontFilesDir': '" + DEJAVU + "', 'outputFile': '%fonts.json%'}");
        JsonArray fonts = JsonParser.parseString(Files.readString(file("fonts.json").toPath())).getAsJsonArray();
        List<String> families = new ArrayList<>();
        boolean sans = false;
        for (var e : fonts) {
            JsonObject o = e.getAsJsonObject();
            families.add(o.get("family").getAsString());
            sans |= o.get("name").getAsString().equals("DejaVuSans") && o.get("file").getAsString().endsWith("DejaVuSans.ttf");
        }
        assertTrue(sans, fonts.toString());
        List<String> sorted = new ArrayList<>(families);
        // sort(null) uses natural String order, so equality means the command already wrote the
        // fonts sorted by family.
        sorted.sort(null);
        assertEquals(sorted, families);

        run("{'action': 'listTrueTypeFonts', 'fontFilesDirs': ['" + DEJAVU + "'], 'outputFile': '%fonts.csv%'}");
        List<String> lines = Files.readAllLines(file("fonts.csv").toPath());
        // The CSV has one line per font and no header. Each line holds name, family, style and
        // file path, separated by tabs.
        assertEquals(fonts.size(), lines.size());
        assertTrue(lines.contains("DejaVuSans\tDejaVu Sans\tBook\t" + DEJAVU + "/DejaVuSans.ttf"), lines.toString());

        // The count of open files under the font folder must be the same before and after reading
        // the font infos, so the read leaves no handle open.
        long open = openFiles(DEJAVU);
        FontManager.readFontInfosFromFontFilesDir(new File(DEJAVU));
        assertEquals(open, openFiles(DEJAVU));
    }

    @Test
    public void listTrueTypeFontFamiliesAsJsonAndCsv() throws Exception {
        run("{'action': 'listTrueTypeFontFamilies', 'fontFilesDir': '" + DEJAVU + "', 'outputFile': '%families.json%'}");
        JsonArray families = JsonParser.parseString(Files.readString(file("families.json").toPath())).getAsJsonArray();
        JsonObject sans = null;
        for (var e : families) {
            if (e.getAsJsonObject().get("family").getAsString().equals("DejaVu Sans")) {
                sans = e.getAsJsonObject();
            }
        }
        assertNotNull(sans, families.toString());
        // The family entry of DejaVu Sans must report a bold face.
        assertTrue(sans.get("bold").getAsBoolean());

        run("{'action': 'listTrueTypeFontFamilies', 'fontFilesDir': '" + DEJAVU + "', 'outputFile': '%families.csv%'}");
        assertEquals(families.size(), Files.readAllLines(file("families.csv").toPath()).size());

        long open = openFiles(DEJAVU);
        FontManager.readFontFamilyInfosFromFontFilesDir(new File(DEJAVU));
        assertEquals(open, openFiles(DEJAVU));
    }

    @Test
    public void addWatermarkToPdfStampsEveryPage() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 2);
        run("{'action': 'addWatermarkToPdf', 'inputFile': '%in.pdf%', 'outputFile': '%out.pdf%',"
                + " 'text': 'CONFIDENTIAL', 'fontSize': 20, 'position': 'top-left', 'angle': 0}");
        List<String> texts = pageTexts(file("out.pdf"));
        for (int i = 0; i < 2; i++) {
            // Each page must keep its own text and also show the watermark.
            assertTrue(texts.get(i).contains("Page " + (i + 1)) && texts.get(i).contains("CONFIDENTIAL"), texts.get(i));
        }
    }

    @Test
    public void addPageNumbersToPdfNumbersFromFirstToEndPage() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 4);
        run("{'action': 'addPageNumbersToPdf', 'inputFile': '%in.pdf%', 'outputFile': '%out.pdf%',"
                + " 'pattern': 'Seite {NUM} von {CNT}', 'firstPage': 2, 'endPage': 3, 'pageNumberOffset': 10}");
        List<String> texts = pageTexts(file("out.pdf"));
        assertEquals("Page 1", texts.get(0));
        assertTrue(texts.get(1).contains("Seite 11 von 13"), texts.get(1));
        assertTrue(texts.get(2).contains("Seite 12 von 13"), texts.get(2));
        assertEquals("Page 4", texts.get(3));
    }

    @Test
    public void overlayPdfPutsFirstLastAndSpecificPagesInTheBackground() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 4);
        TestFiles.textPdf(dir, "first.pdf", 1, "First overlay", 400);
        TestFiles.textPdf(dir, "last.pdf", 1, "Last overlay", 400);
        TestFiles.textPdf(dir, "specific.pdf", 1, "Specific overlay", 400);
        run("{'action': 'overlayPdf', 'inputFile': '%in.pdf%', 'outputFile': '%out.pdf%', 'overlayPosition': 'background',"
                + " 'firstPageOverlayFile': '%first.pdf%', 'lastPageOverlayFile': '%last.pdf%',"
                + " 'specificPageOverlayFiles': {'3': '%specific.pdf%'}}");
        List<String> texts = pageTexts(file("out.pdf"));
        assertTrue(texts.get(0).contains("First overlay1"), texts.get(0));
        assertEquals("Page 2", texts.get(1));
        assertTrue(texts.get(2).contains("Specific overlay1"), texts.get(2));
        assertTrue(texts.get(3).contains("Last overlay1"), texts.get(3));
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            // the overlay is drawn before the page's own content
            String content = new String(doc.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
            // ISO-8859-1 maps each byte to one char, so indexOf works on raw stream bytes. The
            // XObject draw operator Do must come before the Tj text operator.
            assertTrue(content.indexOf(" Do") < content.indexOf("Tj"), content);
        }
    }

    @Test
    public void overlayPdfAllPagesRepeatsOrCyclesTheOverlayPages() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 3);
        TestFiles.textPdf(dir, "all.pdf", 2, "Overlay ", 400);
        // With three pages and a two-page overlay, page 3 gets overlay page 2 by default, because
        // the last overlay page repeats. With repeatLastOverlayPage false, page 3 cycles back to
        // overlay page 1.
        run("{'action': 'overlayPdf', 'inputFile': '%in.pdf%', 'outputFile': '%repeat.pdf%', 'allPagesOverlayFile': '%all.pdf%'}");
        List<String> texts = pageTexts(file("repeat.pdf"));
        assertTrue(texts.get(0).contains("Overlay 1"), texts.get(0));
        assertTrue(texts.get(2).contains("Overlay 2"), texts.get(2));

        run("{'action': 'overlayPdf', 'inputFile': '%in.pdf%', 'outputFile': '%cycle.pdf%', 'allPagesOverlayFile': '%all.pdf%',"
                + " 'repeatLastOverlayPage': false}");
        assertTrue(pageTexts(file("cycle.pdf")).get(2).contains("Overlay 1"));
    }

    @Test
    public void overlayPdfBlackensTheOverlayedPages() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 3);
        TestFiles.textPdf(dir, "over.pdf", 1, "Overlay", 400);
        run("{'action': 'overlayPdf', 'inputFile': '%in.pdf%', 'outputFile': '%out.pdf%',"
                + " 'specificPageOverlayFiles': {'2': '%over.pdf%'}, 'securityMode': 'blacken', 'dpi': 72}");
        // Only page 2 had an overlay, and with blacken it loses its text, which is checked below
        // to be an image XObject.
        assertEquals(List.of("Page 1", "", "Page 3"), pageTexts(file("out.pdf")));
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            assertTrue(doc.getPage(1).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    public void applyBlackenSecurityTurnsChosenPagesIntoImages() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 3);
        // The pageIndexes keys are 0-based here: '0' and '2' blacken pages 1 and 3, while page 2
        // keeps its text.
        run("{'action': 'applyBlackenSecurity', 'inputFile': '%in.pdf%', 'outputFile': '%out.pdf%', 'pageIndexes': {'0': 1, '2': 1}}");
        assertEquals(List.of("", "Page 2", ""), pageTexts(file("out.pdf")));
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(doc).renderImageWithDPI(0, 72);
            boolean dark = false;
            for (int x = 72; x < 160; x++) {
                // At 72 dpi one pixel equals one point, and 842 is the A4 height in points. Row
                // 842 - 700 - 8 = 134 therefore corresponds to PDF height 708. At least one pixel
                // between x 72 and 159 on that row must have a blue channel below 128.
                dark |= (page.getRGB(x, 842 - 700 - 8) & 0xff) < 128;
            }
            assertTrue(dark, "the text is still seen on the image");
        }

        // a page that can't be rendered stops the blackening instead of staying readable
        try (PDDocument doc = PDDocument.load(file("in.pdf"))) {
            BlackenSecurity blacken = new BlackenSecurity(doc);
            blacken.setDpi(0);
            // A dpi of 0 cannot render, and apply must throw instead of leaving the page as text.
            assertThrows(RuntimeException.class, () -> blacken.apply(Set.of(1)));
        }
    }

    @Test
    public void nupPdfPutsPagesOnSheets() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 5);
        run("{'action': 'nupPdf', 'inputFile': '%in.pdf%', 'outputFile': '%out.pdf%', 'pagesPerSheet': 4,"
                + " 'paperSize': 'A3', 'drawBorders': true, 'borderColor': '#ff0000'}");
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            assertEquals(2, doc.getNumberOfPages());
            PDRectangle box = doc.getPage(0).getMediaBox();
            // Comparing areas accepts A3 in either orientation, within 10 square points.
            assertEquals(PDRectangle.A3.getWidth() * PDRectangle.A3.getHeight(), box.getWidth() * box.getHeight(), 10);
            String text = TestFiles.pageText(doc, 1);
            for (int i = 1; i <= 4; i++) {
                assertTrue(text.contains("Page " + i), text);
            }
            assertTrue(TestFiles.pageText(doc, 2).contains("Page 5"));
        }
    }

    @Test
    public void changePdfPageSizeFitsPagesToTheSize() throws Exception {
        try (PDDocument doc = PDDocument.load(TestFiles.textPdf(dir, "in.pdf", 2))) {
            // Page 1 gets a crop box before the resize so that its scaling can be checked
            // afterwards.
            doc.getPage(0).setCropBox(new PDRectangle(100, 100, 300, 500));
            doc.save(file("in.pdf"));
        }
        run("{'action': 'changePdfPageSize', 'inputFile': '%in.pdf%', 'outputFile': '%out.pdf%', 'pageSize': 'A5', 'pageOrientation': 'landscape'}");
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            for (PDPage page : doc.getPages()) {
                // Landscape swaps the A5 sides, so the page width equals A5's height.
                assertEquals(PDRectangle.A5.getHeight(), page.getMediaBox().getWidth(), 1);
                assertEquals(PDRectangle.A5.getWidth(), page.getMediaBox().getHeight(), 1);
            }
            assertEquals("Page 2", TestFiles.pageText(doc, 2).trim());
            // the crop box is scaled with the content
            float scale = PDRectangle.A5.getWidth() / PDRectangle.A4.getHeight();
            PDRectangle crop = doc.getPage(0).getCropBox();
            assertEquals(100 * scale, crop.getLowerLeftY(), 1);
            assertEquals(300 * scale, crop.getWidth(), 1);
            assertEquals(500 * scale, crop.getHeight(), 1);
        }
    }

    String invoiceCommand(String action, String outputType, String outputFile) {
        JsonObject cmd = new JsonObject();
        cmd.addProperty("action", action);
        cmd.add("invoiceData", JsonParser.parseString(ZugferdTest.INVOICE_JSON));
        if (outputType != null) {
            cmd.addProperty("outputType", outputType);
        }
        cmd.addProperty("outputFile", file(outputFile).getPath());
        // The doc tool path is resolved against the working directory, and gs is looked up on the
        // PATH.
        cmd.addProperty("docTool", new File("stubs/doctool").getAbsolutePath());
        cmd.addProperty("gs", "gs");
        cmd.addProperty("tempFileDir", dir.getPath());
        return cmd.toString();
    }

    @Test
    public void createInvoiceRendersPdfAndPdfA() throws Exception {
        run(invoiceCommand("createInvoice", null, "invoice.pdf"));
        String text = TestFiles.text(file("invoice.pdf"));
        assertTrue(text.contains("R-2026-001"), text);
        // Either decimal separator is accepted for the amount.
        assertTrue(text.contains("384.80") || text.contains("384,80"), text);

        run(invoiceCommand("createInvoice", "pdfa", "invoice_a.pdf"));
        try (PDDocument doc = PDDocument.load(file("invoice_a.pdf"))) {
            assertEquals(1, doc.getDocumentCatalog().getOutputIntents().size());
            String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
            // This output is expected to carry pdfaid:part as a single-quoted attribute. The
            // ZUGFeRD test below expects the element form instead.
            assertTrue(xmp.contains("pdfaid:part='3'"), xmp);
            assertTrue(TestFiles.pageText(doc, 1).contains("R-2026-001"));
        }
    }

    @Test
    public void createInvoiceWritesXRechnungXml() throws Exception {
        run(invoiceCommand("createInvoice", "xrechnung", "invoice.xml"));
        String xml = Files.readString(file("invoice.xml").toPath());
        assertTrue(xml.contains("xrechnung_3.0"), xml);
        assertTrue(xml.contains("<ram:DuePayableAmount>384.80</ram:DuePayableAmount>"), xml);
    }

    @Test
    public void createInvoiceEmbedsXmlInZugferdPdf() throws Exception {
        run(invoiceCommand("createInvoice", "zugferd", "invoice_zf.pdf"));
        try (PDDocument doc = PDDocument.load(file("invoice_zf.pdf"))) {
            var files = doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames();
            // ZugferdEmbedder uses the name xrechnung.xml only for the XRechnung profile.
            String xml = new String(files.get("xrechnung.xml").getEmbeddedFile().toByteArray(), StandardCharsets.UTF_8);
            assertTrue(xml.contains("<ram:GrandTotalAmount>384.80</ram:GrandTotalAmount>"), xml);
            String xmp = new String(doc.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
            assertTrue(xmp.contains("<fx:DocumentType>INVOICE</fx:DocumentType>"), xmp);
            assertTrue(xmp.contains("<pdfaid:part>3</pdfaid:part>"), xmp);
            // Text extraction may separate the two words with a tab instead of a space.
            assertTrue(TestFiles.pageText(doc, 1).contains("Kunde AG") || TestFiles.pageText(doc, 1).contains("Kunde\tAG"));
        }
    }

    @Test
    public void createElectronicInvoiceRendersPdf() throws Exception {
        run(invoiceCommand("createElectronicInvoice", null, "einvoice.pdf"));
        String text = TestFiles.text(file("einvoice.pdf")).replace('\t', ' ');
        assertTrue(text.contains("Muster & Co GmbH"), text);
        assertTrue(text.contains("Steuer 7%: 1.82"), text);
    }

    @Test
    public void mainReadsStdinAndRefusesUnknownActions() throws Exception {
        TestFiles.textPdf(dir, "in.pdf", 2);
        String cmd = "{\"action\": \"setPdfMetadata\", \"inputFile\": \"" + file("in.pdf") + "\", \"outputFile\": \"" + file("out.pdf")
                + "\", \"title\": \"From stdin\"}";
        // The argument "-" has main read the command from stdin, and exit code 0 is expected.
        ChildJvm ok = ChildJvm.run(cmd, CommandHandler.class, "-");
        assertEquals(0, ok.exitCode, ok.output);
        try (PDDocument doc = PDDocument.load(file("out.pdf"))) {
            assertEquals("From stdin", doc.getDocumentInformation().getTitle());
        }

        Files.writeString(file("cmd.json").toPath(), "{\"action\": \"noSuchAction\"}");
        ChildJvm unknown = ChildJvm.run(null, CommandHandler.class, file("cmd.json").getPath());
        // An unknown action must end the child with exit code 255 and print the not-found message,
        // without the "Done" line.
        assertEquals(255, unknown.exitCode);
        assertTrue(unknown.output.contains("Command handler not found"), unknown.output);
        assertFalse(unknown.output.contains("Done"));
    }
}
