/*
 * Runs Converter.main end to end on PDFs that TestFiles writes into a JUnit temporary directory,
 * with options given as -name=value arguments before the input and output paths. The output type
 * follows the output file's extension, as the "not supported: xyz" error shows. Each output is
 * read back from disk: text with and without a UTF-8 byte order mark, HTML, a byte-identical PDF
 * copy, and a PDF whose pages are images, compared with the input by counting dark pixels. Failing
 * runs go through ChildJvm so that the exit code and the printed error can be checked.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConverterTest {

    /**
     * JUnit fills this with a fresh temporary directory for each test, so files with the same name
     * in different tests do not clash.
     */
    @TempDir
    File dir;

    /**
     * Resolves an output name inside the temporary directory; the same call is used again later to
     * read the file back.
     */
    File file(String name) {
        return new File(dir, name);
    }

    @Test
    public void pdfToTxtSeparatesPagesWithOrWithoutBom() throws Exception {
        File pdf = TestFiles.textPdf(dir, "in.pdf", 3);
        // The page separator option is combined with the default BOM setting, so this output
        // should start with a byte order mark.
        Converter.main(new String[] {"-pageSeparator=----", pdf.getPath(), file("bom.txt").getPath()});
        byte[] bytes = Files.readAllBytes(file("bom.txt").toPath());
        // Checks the raw bytes first, because decoding alone would hide whether the mark is there.
        assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, new byte[] {bytes[0], bytes[1], bytes[2]});
        assertEquals("\uFEFFPage 1\n\n----\nPage 2\n\n----\nPage 3", new String(bytes, StandardCharsets.UTF_8));

        Converter.main(new String[] {"-byteOrderMark=false", pdf.getPath(), file("plain.txt").getPath()});
        // Without an explicit separator, four newlines come between pages and no mark comes first.
        assertEquals("Page 1\n\n\n\nPage 2\n\n\n\nPage 3", Files.readString(file("plain.txt").toPath()));
    }

    @Test
    public void pdfToHtmlTextOnly() throws Exception {
        File pdf = TestFiles.textPdf(dir, "in.pdf", 2);
        Converter.main(new String[] {"-mode=textOnly", pdf.getPath(), file("out.html").getPath()});
        String html = Files.readString(file("out.html").toPath());
        assertTrue(html.startsWith("<!DOCTYPE html"), html);
        // Each page's text becomes its own paragraph.
        assertTrue(html.contains("<p>Page 1</p>") && html.contains("<p>Page 2</p>"), html);
        assertTrue(html.endsWith("</html>"), html);
    }

    @Test
    public void pdfToPdfCopies() throws Exception {
        File pdf = TestFiles.textPdf(dir, "in.pdf", 2);
        Converter.main(new String[] {pdf.getPath(), file("out.pdf").getPath()});
        // A PDF to PDF run with no mode must give back the input unchanged, byte for byte.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(file("out.pdf").toPath()));
    }

    /**
     * Counts pixels whose lowest byte, the blue channel, is below 128. For black text on white
     * this stands in for darkness.
     */
    static int darkPixels(BufferedImage img) {
        int dark = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                dark += (img.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void pdfToSecurePdfHasImageOnlyPagesThatLookTheSame() throws Exception {
        File pdf = TestFiles.textPdf(dir, "in.pdf", 2);
        // securePdf turns each page into a grey image at 100 dpi, so no text can be extracted from
        // it.
        Converter.main(new String[] {"-mode=securePdf", "-dpi=100", "-imageQuality=90", "-colorModel=gray",
                pdf.getPath(), file("out.pdf").getPath()});
        try (PDDocument in = PDDocument.load(pdf); PDDocument out = PDDocument.load(file("out.pdf"))) {
            assertEquals(2, out.getNumberOfPages());
            for (int i = 0; i < 2; i++) {
                // An image-only page gives no extractable text, apart from whitespace that trim
                // removes.
                assertEquals("", TestFiles.pageText(out, i + 1).trim());
                // The page must hold at least one XObject, the page image.
                assertTrue(out.getPage(i).getResources().getXObjectNames().iterator().hasNext());
                // Both documents are rendered at the same 50 dpi so their dark pixel counts can be
                // compared.
                int expected = darkPixels(new PDFRenderer(in).renderImageWithDPI(i, 50));
                int actual = darkPixels(new PDFRenderer(out).renderImageWithDPI(i, 50));
                // The input must show real text (over 50 dark pixels), and the output may differ
                // by less than a quarter; with 400 dark pixels, up to 99 more or fewer pass.
                assertTrue(expected > 50 && Math.abs(expected - actual) < expected / 4, expected + " / " + actual);
            }
        }
    }

    @Test
    public void errorsEndWithMessageAndExitCode() throws Exception {
        File pdf = TestFiles.textPdf(dir, "in.pdf", 1);
        // Runs in a separate JVM so the exit code and console output can be read without ending
        // this test JVM.
        ChildJvm docx = ChildJvm.run(null, Converter.class, pdf.getPath(), file("out.docx").getPath());
        assertEquals(255, docx.exitCode);
        assertTrue(docx.output.contains("Error: Aspose.PDF licence refused"), docx.output);
        // The DOCX conversion ends at the licence error, and no output file may be left behind.
        assertFalse(file("out.docx").exists());

        ChildJvm unsupported = ChildJvm.run(null, Converter.class, pdf.getPath(), file("out.xyz").getPath());
        assertEquals(255, unsupported.exitCode);
        assertTrue(unsupported.output.contains("Error: Output file type not supported: xyz"), unsupported.output);

        // A missing input is reported with its own message and the same exit code 255.
        ChildJvm missing = ChildJvm.run(null, Converter.class, file("missing.pdf").getPath(), file("out.txt").getPath());
        assertEquals(255, missing.exitCode);
        assertTrue(missing.output.contains("Input file not found"), missing.output);
    }
}
