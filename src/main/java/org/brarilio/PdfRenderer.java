/*
 * Command-line tool that renders every page of a PDF to an image file in an existing folder. main
 * validates the two positional paths and the dpi, quality, format and color options, stores them
 * in the instance fields, and then calls doRenderPdf, which loads the document, renders the pages
 * one by one with PDFBox and writes each through ImageIOUtil. Output names are zero-padded page
 * numbers whose width depends on the page count, so the files sort in page order.
 */
package org.brarilio;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.misc.AppArgs;

/**
 * This class implements a PDF page renderer.
 */
public class PdfRenderer {

    /**
     * Both are assigned directly by main before doRenderPdf runs; no constructor or setter fills
     * them.
     */
    private File inputPdf;
    private File outFolder;

    /**
     * main overwrites each of these four, using the same values as its own defaults.
     */
    private int dpi = 150;
    private float imageQuality = 0.85f;
    private String imageFormat = "jpg";
    private String imageColorType = "rgb";

    /**
     * Picks a padding width equal to the digit count of numPages, capped at six: 9 pages gives %d,
     * 250 gives %03d, and 1000000 still gives %06d.
     */
    private String getNamePattern(int numPages) {
        String pattern = "%d";
        if (numPages >= 10) {
            pattern = "%02d";
        }
        if (numPages >= 100) {
            pattern = "%03d";
        }
        if (numPages >= 1000) {
            pattern = "%04d";
        }
        if (numPages >= 10000) {
            pattern = "%05d";
        }
        if (numPages >= 100000) {
            pattern = "%06d";
        }
        return pattern;
    }

    private File getFileForPage(int pageIndex, int numPages) {
        String pattern = getNamePattern(numPages) + "." + imageFormat;
        // Names are 1-based: index 6 in a 250-page document becomes 007.jpg.
        String filename = String.format(pattern, pageIndex + 1);
        return new File(outFolder, filename);
    }

    private void doRenderPdf() throws IOException {
        // Any value other than gray renders in RGB; main already restricts the option to rgb or
        // gray.
        ImageType imgType = imageColorType.equals("gray") ? ImageType.GRAY : ImageType.RGB;

        // Closed in the finally block so the document is released even if something outside the
        // per-page catch throws.
        PDDocument doc = PDDocument.load(inputPdf);
        try {
            int numPages = doc.getNumberOfPages();
            PDFRenderer pdfRenderer = new PDFRenderer(doc);
            for (int pi = 0; pi < numPages; pi++) {
                int page = pi + 1;
                // A failing page is reported and skipped, the loop moves on, and the run still
                // ends with Done.
                try {
                    System.out.println("Render page: " + page + " of " + numPages);

                    File outFile = getFileForPage(pi, numPages);

                    BufferedImage bim = pdfRenderer.renderImageWithDPI(pi, dpi, imgType);

                    // ImageIOUtil picks the format from the file extension; dpi is passed again so
                    // it is stored in the image metadata.
                    ImageIOUtil.writeImage(bim, outFile.getPath(), dpi, imageQuality);

                } catch (Exception e) {
                    System.err.println("Rendering page failed: " + page + " of " + numPages);
                }
            }

        } finally {
            doc.close();
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("PDF24 PDF Renderer");
        System.out.println();

        Helper.fixCmdLineArgsEnc(args);

        PdfRenderer renderer = new PdfRenderer();

        AppArgs appArgs = new AppArgs(args);

        List<AppArgs.Element> files = appArgs.getAll(null);
        if (files.size() < 2) {
            System.err.println("Command line error. At least two arguments are required.");
            System.exit(-1);
        }

        File inputPdf = new File(files.get(0).getValue());
        if (!inputPdf.exists()) {
            System.err.println("Input PDF file does not exist: " + inputPdf);
            System.exit(-1);
        }
        renderer.inputPdf = inputPdf;

        File outFolder = new File(files.get(1).getValue());
        if (!outFolder.exists()) {
            System.err.println("Outut directory does not exist: " + outFolder);
            System.exit(-1);
        }
        renderer.outFolder = outFolder;

        int dpi = appArgs.get("dpi").getValueInt(150);
        renderer.dpi = dpi;

        int imageQuality = appArgs.get("imageQuality").getValueInt(85);
        // The option is a percentage: 85 becomes 0.85, the 0 to 1 scale the writer takes.
        float normedImageQuality = imageQuality / 100f;
        renderer.imageQuality = normedImageQuality;

        String imageFormat = appArgs.get("imageFormat").getValue("jpg");
        // An unrecognised format falls back to jpg instead of ending the run.
        if (!imageFormat.equals("jpg") && !imageFormat.equals("png")) {
            imageFormat = "jpg";
        }
        renderer.imageFormat = imageFormat;

        String imageColorType = appArgs.get("imageColorType").getValue("rgb");
        if (!imageColorType.equals("rgb") && !imageColorType.equals("gray")) {
            imageColorType = "rgb";
        }
        renderer.imageColorType = imageColorType;

        renderer.doRenderPdf();

        System.out.println();
        System.out.println("Done");
    }


}
