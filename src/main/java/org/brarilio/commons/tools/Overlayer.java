package org.brarilio.commons.tools;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Overlays the pages of a PDF with pages of other PDFs (PDFBox's Overlay). Adds the repetition of
 * the last overlay page and remembers which pages got an overlay.
 */
public class Overlayer extends Overlay {

    private PDDocument inputPdf;
    private PDDocument outputPdf;
    private String allPagesOverlayFile;
    private boolean repeatLastPage;
    private PDDocument allPagesOverlayPdf;
    private PDDocument repeatedOverlayPdf;
    private Set<Integer> overlayedPageIndexes = new TreeSet<>();

    /**
     * The base class keeps its own input reference; this copy is needed by overlay() for the page
     * count and by calculateAffineTransform() to find page indexes.
     */
    @Override
    public void setInputPDF(PDDocument inputPdf) {
        super.setInputPDF(inputPdf);
        this.inputPdf = inputPdf;
    }

    /**
     * @param overlayMode Only "default" is known: PDFBox's own placement of the overlay page.
     */
    public void setOverlayMode(String overlayMode) {
        if (!"default".equals(overlayMode)) {
            throw new IllegalArgumentException("Unknown overlay mode: " + overlayMode);
        }
    }

    /**
     * @param repeatLastPage true: the pages past the overlay's last page get its last page,
     * false: the overlay pages are used in turn.
     */
    public void setAllPagesOverlayFile(String allPagesOverlayFile, boolean repeatLastPage) {
        // With repeatLastPage the file is not handed to the base class here; overlay() loads it
        // and passes a padded document instead. Without it, the base class uses the overlay pages
        // in turn.
        this.allPagesOverlayFile = allPagesOverlayFile;
        this.repeatLastPage = repeatLastPage;
        if (!repeatLastPage) {
            setAllPagesOverlayFile(allPagesOverlayFile);
        }
    }

    @Override
    public PDDocument overlay(Map<Integer, String> specificPageOverlayFile) throws IOException {
        if (allPagesOverlayFile != null && repeatLastPage) {
            allPagesOverlayPdf = PDDocument.load(new File(allPagesOverlayFile));
            int numOverlayPages = allPagesOverlayPdf.getNumberOfPages();
            // Never fewer pages than the overlay has. Example: overlay with 2 pages, input with 5
            // pages gives 5 pages built from overlay pages 0, 1, 1, 1, 1.
            int numPages = Math.max(numOverlayPages, inputPdf.getNumberOfPages());
            repeatedOverlayPdf = new PDDocument();
            for (int i = 0; i < numPages; i++) {
                repeatedOverlayPdf.importPage(allPagesOverlayPdf.getPage(Math.min(i, numOverlayPages - 1)));
            }
            // These two documents stay open until close(), because the output is built from their
            // pages.
            setAllPagesOverlayPDF(repeatedOverlayPdf);
        }
        outputPdf = super.overlay(specificPageOverlayFile);
        return outputPdf;
    }

    // called for each page that gets an overlay
    @Override
    protected AffineTransform calculateAffineTransform(PDPage page, PDRectangle overlayMediaBox) {
        // The set is a TreeSet, so indexes stay sorted and a page counted twice appears once.
        overlayedPageIndexes.add(inputPdf.getPages().indexOf(page));
        return super.calculateAffineTransform(page, overlayMediaBox);
    }

    /**
     * Null until overlay() has run.
     */
    public PDDocument getOutputPDF() {
        return outputPdf;
    }

    /**
     * @return The 0-based indexes of the pages that got an overlay.
     */
    public Set<Integer> getOverlayedPageIndexes() {
        // The live set is returned, filled while overlay() runs.
        return overlayedPageIndexes;
    }

    @Override
    public void close() throws IOException {
        // The base class is closed first, then the padded document, then the document its pages
        // were imported from.
        super.close();
        if (repeatedOverlayPdf != null) {
            repeatedOverlayPdf.close();
        }
        if (allPagesOverlayPdf != null) {
            allPagesOverlayPdf.close();
        }
    }
}
