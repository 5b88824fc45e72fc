/*
 * Turns chosen pages of an open PDF into plain pictures: each page is rendered to a bitmap and its
 * content is replaced by that image alone, so text, vector objects and annotations stop existing
 * as objects. apply walks the pages in order. It renders each chosen page at the set dpi and lets
 * the format detector encode the bitmap at the set quality. It then wipes the page's resources and
 * draws the image over the crop box. The outline is dropped for the whole document, even when only
 * some pages are chosen.
 */
package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.NullLogger;
import org.brarilio.commons.misc.BestImageFileFormatDetector;

public class BlackenSecurity {

    private PDDocument doc;
    private int dpi = 150;
    private float imageQuality = 0.95f;
    private Logger logger = new NullLogger();

    public BlackenSecurity(PDDocument doc) {
        this.doc = doc;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    /**
     * Percent form: 85 becomes 0.85, the scale the float setter takes.
     */
    public void setImageQuality(int imageQuality) {
        this.imageQuality = imageQuality / 100.0f;
    }

    public void setImageQuality(float imageQuality) {
        this.imageQuality = imageQuality;
    }

    /**
     * Maps any angle, negative ones too, into 0..359: -90 % 360 is -90, plus 360 gives 270, and
     * 270 % 360 stays 270.
     */
    public static int normRot(int rot) {
        return ((rot % 360) + 360) % 360;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Rethrowing stops apply at the first failed page, and later pages stay untouched; a subclass
     * may override this.
     */
    protected void handlePageError(int pageIndex, Throwable error) {
        logger.logErr(error);
        // a page that is not blackened must not be saved as if it were
        throw new RuntimeException("Error blackening page " + (pageIndex + 1), error);
    }

    public void apply(Set<Integer> pageIndexes) {

        // destroy bookmarks (outlines)
        doc.getDocumentCatalog().setDocumentOutline(null);

        int numPages = doc.getNumberOfPages();
        PDFRenderer pdfRenderer = new PDFRenderer(doc);

        for (int pageIndex = 0; pageIndex < numPages; pageIndex++) {

            // A null set means every page; indexes are zero-based, so 0 is the first page.
            if (pageIndexes == null || pageIndexes.contains(pageIndex)) {
                try {
                    PDPage page = doc.getPage(pageIndex);
                    page.setAnnotations(null);

                    int pageRot = normRot(page.getRotation());
                    // With rotation 0 the bitmap comes out in unrotated crop-box coordinates,
                    // which is where drawImage places it below; the saved value is put back
                    // afterwards.
                    page.setRotation(0);

                    BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
                    BestImageFileFormatDetector imgFormatDetector = new BestImageFileFormatDetector(bim, dpi);
                    imgFormatDetector.setLogger(logger);
                    imgFormatDetector.setImgQuality(imageQuality);
                    imgFormatDetector.detect();
                    byte[] imgData = imgFormatDetector.getImageData();
                    // Built before the resources are replaced, because the image only joins the
                    // page's new resources when it is drawn.
                    PDImageXObject xobj = PDImageXObject.createFromByteArray(doc, imgData, null);

                    // completely destroy all objects
                    page.setResources(new PDResources());

                    // set the image over the visible area
                    PDRectangle cropBox = page.getCropBox();
                    float imgX = cropBox.getLowerLeftX();
                    float imgY = cropBox.getLowerLeftY();
                    float imgW = cropBox.getWidth();
                    float imgH = cropBox.getHeight();
                    // OVERWRITE discards the page's existing content streams; the last argument
                    // asks for a compressed stream.
                    PDPageContentStream contentStream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, true);
                    contentStream.drawImage(xobj, imgX, imgY, imgW, imgH);
                    contentStream.close();

                    // restore rotation
                    page.setRotation(pageRot);
                } catch (Exception e) {
                    handlePageError(pageIndex, e);
                }
            }
        }
    }

    public void apply() {
        apply(null);
    }
}
