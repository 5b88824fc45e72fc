/*
 * Covers the command-line tools next to Converter: PdfRenderer, MetadataRemover,
 * PdfImagesExtractor and OcrPdfOptimizer, each run through main on PDFs built by TestFiles in a
 * temporary directory. PdfRenderer writes page images, MetadataRemover strips document info and
 * XMP, PdfImagesExtractor writes out embedded images, and OcrPdfOptimizer either copies a PDF
 * unchanged or straightens a skewed scan. The results are checked by reading files back with
 * ImageIO or PDFBox. PdfImageExtract is also used directly, through a subclass, to count an image
 * it cannot decode.
 */
package org.brarilio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.commons.tools.PdfImageExtract;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.recognition.software.jdeskew.ImageDeskew;

public class SmallToolsTest {

    @TempDir
    File dir;

    @Test
    public void rendererWritesOneImagePerPageInAskedFormatAndColor() throws Exception {
        File pdf = TestFiles.textPdf(dir, "in.pdf", 3);
        File out = new File(dir, "out");
        out.mkdir();
        // Options come after the paths here; output files are named by 1-based page number.
        PdfRenderer.main(new String[] {pdf.getPath(), out.getPath(), "-dpi=40", "-imageFormat=png", "-imageColorType=gray"});
        for (int i = 1; i <= 3; i++) {
            BufferedImage img = ImageIO.read(new File(out, i + ".png"));
            assertEquals(BufferedImage.TYPE_BYTE_GRAY, img.getType());
            // A4 is 595 points wide, so at 40 dpi 595 * 40 / 72 = 330.56 rounds to 331, with a
            // tolerance of 1 pixel.
            assertEquals(Math.round(595 * 40 / 72f), img.getWidth(), 1);
        }
        // Exactly one file per page, with nothing else written.
        assertEquals(3, out.list().length);
    }

    @Test
    public void metadataRemoverDropsInfoAndXmp() throws Exception {
        // The input is built first: a one-page PDF given a title, an author and a minimal XMP
        // packet, so that both kinds of metadata are present before removal.
        File pdf = new File(dir, "meta.pdf");
        try (PDDocument doc = PDDocument.load(TestFiles.textPdf(dir, "in.pdf", 1))) {
            doc.getDocumentInformation().setTitle("Secret title");
            doc.getDocumentInformation().setAuthor("Secret author");
            PDMetadata xmp = new PDMetadata(doc);
            xmp.importXMPMetadata("<x:xmpmeta xmlns:x='adobe:ns:meta/'/>".getBytes());
            doc.getDocumentCatalog().setMetadata(xmp);
            doc.save(pdf);
        }
        File out = new File(dir, "out.pdf");
        MetadataRemover.main(new String[] {pdf.getPath(), out.getPath()});
        try (PDDocument doc = PDDocument.load(out)) {
            // The info dictionary must have no keys left and the catalog no XMP stream, while the
            // page itself survives.
            assertTrue(doc.getDocumentInformation().getMetadataKeys().isEmpty());
            assertNull(doc.getDocumentCatalog().getMetadata());
            assertEquals(1, doc.getNumberOfPages());
        }
    }

    @Test
    public void imagesExtractorWritesEmbeddedImages() throws Exception {
        BufferedImage img = TestFiles.textImage(200, 100, 0);
        // Stored lossless, so the extracted PNG can be compared pixel by pixel.
        File pdf = TestFiles.imagePdf(dir, "img.pdf", img, false);
        File out = new File(dir, "out");
        out.mkdir();
        PdfImagesExtractor.main(new String[] {pdf.getPath(), out.getPath(), "-prefix=img"});
        File png = new File(out, "img0.png");
        BufferedImage read = ImageIO.read(png);
        assertEquals(200, read.getWidth());
        // The point (60, 10) lies in the first line of text, so it checks content and not just
        // size.
        assertEquals(img.getRGB(60, 10), read.getRGB(60, 10));
        // The single embedded image gives a single file named with the prefix and a 0-based index.
        assertEquals(1, out.list().length);

        // an image that can't be read counts as an error
        try (PDDocument doc = PDDocument.load(pdf)) {
            // PDFBox names the first image it adds to a page Im1; with its colour space removed
            // the image can no longer be decoded.
            doc.getPage(0).getResources().getXObject(COSName.getPDFName("Im1")).getCOSObject().removeItem(COSName.COLORSPACE);
            doc.save(new File(dir, "broken.pdf"));
        }
        // The anonymous subclass sends any image file into the temporary directory, since
        // makeImageFile decides where each output goes.
        PdfImageExtract extract = new PdfImageExtract(new File(dir, "broken.pdf")) {
            @Override
            protected File makeImageFile(int index, String suffix) {
                return new File(dir, "broken" + index + "." + suffix);
            }
        };
        extract.extractImages();
        // The bad image is counted as one error, and nothing goes into the list of written files.
        assertEquals(1, extract.getErrCnt());
        assertTrue(extract.getImgFiles().isEmpty());
    }

    @Test
    public void ocrOptimizerDeskewsAndOtherwiseCopies() throws Exception {
        // A JPEG scan of text turned by 4 degrees.
        File pdf = TestFiles.imagePdf(dir, "skewed.pdf", TestFiles.textImage(800, 1000, 4), true);
        File copy = new File(dir, "copy.pdf");
        OcrPdfOptimizer.main(new String[] {pdf.getPath(), copy.getPath()});
        // Without -deskew the optimizer must leave the PDF byte-identical.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));

        File out = new File(dir, "deskewed.pdf");
        OcrPdfOptimizer.main(new String[] {"-deskew", pdf.getPath(), out.getPath()});
        try (PDDocument doc = PDDocument.load(out)) {
            PDImageXObject img = null;
            // The page holds a single image, so the loop leaves img set to it.
            for (var name : doc.getPage(0).getResources().getXObjectNames()) {
                img = (PDImageXObject) doc.getPage(0).getResources().getXObject(name);
            }
            assertNotNull(img);
            BufferedImage deskewed = img.getImage();
            // Straightening keeps the image's pixel size.
            assertEquals(800, deskewed.getWidth());
            assertEquals(1000, deskewed.getHeight());
            // A rotated image leaves its corners empty; they must come out white (blue channel
            // above 240), not black.
            assertTrue((deskewed.getRGB(0, 0) & 0xff) > 240, "corner is not white");
            double before = new ImageDeskew(TestFiles.textImage(800, 1000, 4)).getSkewAngle();
            double after = new ImageDeskew(deskewed).getSkewAngle();
            assertTrue(Math.abs(before) > 3, "skew before: " + before);
            // The skew measured by the same ImageDeskew must drop from over 3 degrees to under 1.
            assertTrue(Math.abs(after) < 1, "skew after: " + after);
        }
    }
}
