/*
 * Builds the inputs that the tests share: A4 PDFs with one line of Helvetica text per page, images
 * of repeated text lines turned by a chosen angle, and one-page PDFs that show an image as JPEG or
 * lossless. It also pulls text from a whole PDF file or from one page of an open document through
 * PDFTextStripper. Every file is written into the directory the caller passes, under the caller's
 * name, and is overwritten if it is already there.
 */
package org.brarilio;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Makes the input files of the tests.
 */
public class TestFiles {

    /** An A4 PDF whose pages say "Page 1", "Page 2", ... */
    public static File textPdf(File dir, String name, int numPages) throws IOException {
        // Uses the prefix "Page ", giving "Page 1", "Page 2" and so on.
        return textPdf(dir, name, numPages, "Page ");
    }

    public static File textPdf(File dir, String name, int numPages, String prefix) throws IOException {
        // A y of 700 points puts the text near the top of an 842-point-high A4 page.
        return textPdf(dir, name, numPages, prefix, 700);
    }

    public static File textPdf(File dir, String name, int numPages, String prefix, int y) throws IOException {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            // Pages are numbered from 1, and that number follows the prefix in the page's text.
            for (int i = 1; i <= numPages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 24);
                    // PDF coordinates start at the bottom left, so (72, y) is one inch from the
                    // left edge and y points up.
                    cs.newLineAtOffset(72, y);
                    cs.showText(prefix + i);
                    cs.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }

    /** An image of text lines, turned by the given angle in degrees. */
    public static BufferedImage textImage(int width, int height, double angle) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        // Rotating around the image centre keeps the text inside the image for small angles.
        g.rotate(Math.toRadians(angle), width / 2.0, height / 2.0);
        // The font size and line step scale with the height: for 1000 pixels the size is 33 and
        // lines fall every 40 pixels from 100 to 860, which gives 20 lines.
        g.setFont(new Font(Font.SERIF, Font.PLAIN, height / 30));
        for (int y = height / 10; y < height * 9 / 10; y += height / 25) {
            g.drawString("The quick brown fox jumps over the lazy dog", width / 10, y);
        }
        g.dispose();
        return img;
    }

    /** A one page PDF showing the given image, as JPEG or as lossless image. */
    public static File imagePdf(File dir, String name, BufferedImage img, boolean jpeg) throws IOException {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // 495 x 742 points fills A4 (595 x 842) less a 50-point margin on each side; the
                // image is stretched to that box whatever its own aspect.
                cs.drawImage(jpeg ? JPEGFactory.createFromImage(doc, img) : LosslessFactory.createFromImage(doc, img),
                        50, 50, 495, 742);
            }
            doc.save(file);
        }
        return file;
    }

    public static String text(File pdf) throws IOException {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    public static String pageText(PDDocument doc, int page) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        // Start and end page are 1-based and the range is inclusive, so setting both to the same
        // number extracts just that page.
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(doc);
    }
}
