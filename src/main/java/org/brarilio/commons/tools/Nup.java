/*
 * Rewrites a PDF so that several input pages are drawn, scaled and sometimes rotated, onto each
 * new sheet, while keeping links, form fields, named destinations and bookmarks pointing at the
 * right spot. run loads the document and turns each input page into a form XObject. It asks
 * getTransform for the affine placement of that page in its grid slot, draws the form onto the
 * current sheet, and records the transform and the input-to-output page mappings. Once all sheets
 * exist, the page tree is swapped for them and the annotation, named-destination and outline
 * passes reuse those recorded transforms and maps to move coordinates and page references. Three
 * sets of handled COS objects keep any shared destination, annotation or appearance stream from
 * being transformed twice.
 */
package org.brarilio.commons.tools;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.fontbox.util.Charsets;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDestinationDictionary;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDPostScriptXObject;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationPopup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnknown;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.util.Matrix;

/**
 * Creates a PDF page grid (N pages merged in a single page).
 */
public class Nup {

    // input file
    private File input;

    // output file
    private File output;

    // pages per sheet (1,2,4,6,...)
    private int pagesPerSheet;

    // page order mode (0: left-right but not rotated)
    private int pageOrderMode;

    // paper size (default A4)
    private PDRectangle paperSize = PDRectangle.A4;

    // flag for draw page borders
    private boolean drawBorders = true;

    // array of transforms for mapping input page coordinate space to output page coordinate space
    private AffineTransform[] pageTransforms;

    // map of input to output page dictionary objects (needed for correct mapping of named destinations)
    private HashMap<COSDictionary, COSDictionary> inputOutputPageDictMap = new HashMap<>();

    // map of input page dict to zero-based page number
    private HashMap<COSDictionary, Integer> inputPageDictToPageIndex = new HashMap<>();

    // container for keeping handled destinations
    private HashSet<COSBase> updatedDestinations = new HashSet<>();

    // container for keeping handled annotations
    private HashSet<COSBase> updatedAnnotations = new HashSet<>();

    // container for keeping handled XObjects
    private HashSet<COSBase> updatedXObjects = new HashSet<>();

    // input pdf
    private PDDocument inputPdf;

    // input pages
    private PDPage[] inputPages;

    // output pages
    private PDPage[] outputPages;

    // scaling value for page margins (0 < X <= 1.0), 1.0 means no margin
    private float marginScale = 1;

    // width for page border lines
    private float borderWidth = 0.5f;

    // color of page border lines
    private Color borderColor = Color.BLACK;

    /**
     * Simple constructor, converts input file to 2-up output file (default setting).
     *
     * @param input  input file
     * @param output output file
     */
    public Nup(File input, File output) {
        // With 2 per sheet, getOutputPageRot gives the sheet a rotation of -90 and getTransform
        // turns each page by -90 to fill one half of it.
        this(input, output, 2, 0);
    }

    /**
     * Simple constructor, converts input file to output file using N-up with order mode 0.
     *
     * @param input         input file
     * @param output        output file
     * @param pagesPerSheet pages per sheet (1, 2, 4, ...)
     */
    public Nup(File input, File output, int pagesPerSheet) {
        // Order mode 0 matters only when pagesPerSheet is 8, the sole layout in getTransform that
        // reads pageOrderMode.
        this(input, output, pagesPerSheet, 0);
    }

    /**
     * Main constructor to create/initialize a N-up object.
     *
     * @param input         input pdf file
     * @param output        output pdf file
     * @param pagesPerSheet pages per sheet (1, 2, 4, ...)
     * @param pageOrderMode page order mode
     */
    public Nup(File input, File output, int pagesPerSheet, int pageOrderMode) {
        // Nothing is checked here. run computes numInputPages / pagesPerSheet, so 0 throws
        // ArithmeticException. A count with no branch in getTransform, such as 3, leaves pages
        // unscaled at the sheet origin.
        this.input = input;
        this.output = output;
        this.pagesPerSheet = pagesPerSheet;
        this.pageOrderMode = pageOrderMode;
    }

    public File getInput() {
        return input;
    }

    public File getOutput() {
        return output;
    }

    public int getPagesPerSheet() {
        return pagesPerSheet;
    }

    public void setPagesPerSheet(int pagesPerSheet) {
        this.pagesPerSheet = pagesPerSheet;
    }

    public int getPageOrderMode() {
        return pageOrderMode;
    }

    public void setPageOrderMode(int pageOrderMode) {
        this.pageOrderMode = pageOrderMode;
    }

    public PDRectangle getPaperSize() {
        return paperSize;
    }

    /**
     * Sets the output paper size.
     *
     * @param paperSize paper size
     * @see PDRectangle
     */
    public void setPaperSize(PDRectangle paperSize) {
        this.paperSize = paperSize;
    }

    /**
     * Sets the output paper size.
     *
     * @param paperSize paper size as String, valid values: letter, legal, A0, A1, A2, A3, A4, A5, A6
     */
    public void setPaperSize(String paperSize) {
        // Matching ignores case. Any other string, including null, matches no branch and leaves
        // the current paper size unchanged.
        if ("letter".equalsIgnoreCase(paperSize)) {
            setPaperSize(PDRectangle.LETTER);
        } else if ("legal".equalsIgnoreCase(paperSize)) {
            setPaperSize(PDRectangle.LEGAL);
        } else if ("A0".equalsIgnoreCase(paperSize)) {
            setPaperSize(PDRectangle.A0);
        } else if ("A1".equalsIgnoreCase(paperSize)) {
            setPaperSize(PDRectangle.A1);
        } else if ("A2".equalsIgnoreCase(paperSize)) {
            setPaperSize(PDRectangle.A2);
        } else if ("A3".equalsIgnoreCase(paperSize)) {
            setPaperSize(PDRectangle.A3);
        } else if ("A4".equalsIgnoreCase(paperSize)) {
            setPaperSize(PDRectangle.A4);
        } else if ("A5".equalsIgnoreCase(paperSize)) {
            setPaperSize(PDRectangle.A5);
        } else if ("A6".equalsIgnoreCase(paperSize)) {
            setPaperSize(PDRectangle.A6);
        }
    }

    /**
     * Returns true if page borders are drawn.
     *
     * @return <tt>true</tt> if page borders are drawn
     */
    public boolean isDrawBorders() {
        return drawBorders;
    }

    /**
     * Enables/disables drawing of page boders.
     *
     * @param drawBorders <tt>false</tt> / <tt>true</tt>
     */
    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    /**
     * Returns the scaling factor for the page margin.
     *
     * @return scaling factor
     */
    public float getMarginScale() {
        return marginScale;
    }

    /**
     * Sets the scaling factor for the page margin (0 < marginScale <= 1.0,
     * 1.0 means the page is filled out without margin, 0.5 => 50% margin).
     * Values outside this range are ignored.
     *
     * @param marginScale scaling factor
     */
    public void setMarginScale(float marginScale) {
        // The test also rejects NaN, since every comparison with NaN is false. Example: 0.9
        // shrinks each page to 90% of the largest size that fits its cell, and the centring in
        // getTransform splits the rest evenly on both sides.
        if (marginScale > 0f && marginScale <= 1f) {
            this.marginScale = marginScale;
        }
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * Sets the page border width,
     *
     * @param borderWidth line width
     */
    public void setBorderWidth(float borderWidth) {
        // Passed straight to setLineWidth in drawBorders; no range is checked.
        this.borderWidth = borderWidth;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    /**
     * Sets the page border color.
     *
     * @param borderColor color
     */
    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Main method to run the conversion.
     *
     * @throws IOException if an I/O error occurs
     * @see #getInput()
     * @see #getOutput()
     */
    public void run() throws IOException {

        // With one page per sheet the file is copied as is. No transform, annotation or
        // destination work runs, so paper size, borders and margin have no effect.
        if (pagesPerSheet == 1) {
            // simply copy the input file to output
            FileUtils.copyFile(input, output);
            return;
        }

        try {

            // The loaded document also becomes the output: the new sheets are written into it and
            // it is saved to the output file. The finally block closes it even when a step throws.
            inputPdf = PDDocument.load(input);

            // Marks all encryption for removal, so that save writes the result without the input's
            // security settings.
            inputPdf.setAllSecurityToBeRemoved(true);

            // init page vars
            int numInputPages = inputPdf.getNumberOfPages();
            // Ceiling division. Example: 10 input pages at 4 per sheet give 10 / 4 = 2, plus 1 for
            // the remainder of 2, so 3 sheets; the last one has two empty slots.
            int numOutputPages = numInputPages / pagesPerSheet;
            if (numInputPages % pagesPerSheet > 0) {
                numOutputPages++;
            }
            // pageTransforms and inputPages are indexed by input page index, while outputPages is
            // indexed by input index / pagesPerSheet. The later update passes look entries up the
            // same way.
            pageTransforms = new AffineTransform[numInputPages];
            inputPages = new PDPage[numInputPages];
            outputPages = new PDPage[numOutputPages];

            // iterate all input pages
            for (int inputPageIndex = 0; inputPageIndex < numInputPages; inputPageIndex++) {

                // create output page, if input page index is _first_ input page for current output page
                if (inputPageIndex % pagesPerSheet == 0) {
                    // A new sheet starts at every slot 0. It is sized by paperSize and rotated by
                    // getOutputPageRot, so sheets for the -90 layouts are shown turned a quarter
                    // turn.
                    PDPage outPage = new PDPage(paperSize);
                    outputPages[inputPageIndex / pagesPerSheet] = outPage;
                    outPage.setRotation(getOutputPageRot());
                }

                // get input page
                PDPage inputPage = inputPdf.getPage(inputPageIndex);
                inputPages[inputPageIndex] = inputPage;

                // create form from input page
                PDFormXObject inputForm = pageToForm(inputPage);

                // get output page
                PDPage outputPage = outputPages[inputPageIndex / pagesPerSheet];

                // get transform that places the input form on the output/target page
                AffineTransform at = getTransform(inputPage, inputPageIndex, outputPage);
                // Stored per input page because that page's annotations and destinations are later
                // mapped with this same transform.
                pageTransforms[inputPageIndex] = at;

                // map current input page object/dict to zero-based page index => needed by named/page destinations
                inputPageDictToPageIndex.put(inputPage.getCOSObject(), inputPageIndex);

                // map current input page object/dict to new output page object/dict => needed by named/page destinations
                inputOutputPageDictMap.put(inputPage.getCOSObject(), outputPage.getCOSObject());

                // transfer form to output page
                addFormToPage(outputPage, inputForm, at);

                // draw borders around current output page
                if (drawBorders) {
                    // Runs once per input page, after that page's form is drawn, so the strokes
                    // lie above the forms placed on the sheet so far.
                    drawBorders(outputPage);
                }
            }

            // remove old page tree pages (without deleting new created pages!)
            PDPageTree pageTree = inputPdf.getPages();
            // Emptying Kids and resetting Count detaches the original pages from the tree. The
            // PDPage objects kept in inputPages still reach their annotations and resources for
            // the passes below. The sheets are then appended in order.
            pageTree.getCOSObject().setItem(COSName.KIDS, new COSArray());
            pageTree.getCOSObject().setItem(COSName.COUNT, COSInteger.ZERO);
            for (PDPage outputPage : outputPages) {
                pageTree.add(outputPage);
            }

            // update annotations on input pages
            updatePageAnnots();

            // update named destinations
            updateNamedDestinations();

            // update bookmarks/outlines
            updateOutlines();

            // save output file
            inputPdf.save(output);

        } finally {
            // close input pdf
            IOUtils.closeQuietly(inputPdf);
        }
    }

    /**
     * Returns the rotation of the output pages.
     *
     * @return rotation in degrees for output pages
     */
    public int getOutputPageRot() {

        // Only 2, 6 and 8 per sheet return -90. Those are the layouts whose getTransform branches
        // rotate each page by -90, so the sheet's own rotation brings the content back upright.
        // Every other count returns 0.
        if (pagesPerSheet == 1) {
            return 0;
        } else if (pagesPerSheet == 2) {
            return -90;
        } else if (pagesPerSheet == 4) {
            return 0;
        } else if (pagesPerSheet == 6) {
            return -90;
        } else if (pagesPerSheet == 8) {
            return -90;
        } else if (pagesPerSheet == 9) {
            return 0;
        } else if (pagesPerSheet == 12) {
            return 0;
        } else if (pagesPerSheet == 16) {
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Calculates a transform for scaling/translating/rotating a given input page to the correct position on the output page.
     *
     * @param inputPage      input page object
     * @param inputPageIndex input page index
     * @param outputPage     output page object
     * @return a <tt>AffineTransform</tt> object
     */
    public AffineTransform getTransform(PDPage inputPage, int inputPageIndex, PDPage outputPage) {
        // Only each page's media box is used; the crop box and the page's own rotation are not
        // consulted.
        PDRectangle inputMediabox = inputPage.getMediaBox();
        PDRectangle outputMediabox = outputPage.getMediaBox();
        return getTransform(inputMediabox, inputPageIndex, outputMediabox);
    }

    /**
     * Calculates a transform for scaling/translating/rotating a given input page to the correct position on the output page.
     *
     * @param inputBox       input page media box
     * @param inputPageIndex input page index
     * @param outputBox      output page media box
     * @return a <tt>AffineTransform</tt> object
     */
    public AffineTransform getTransform(PDRectangle inputBox, int inputPageIndex, PDRectangle outputBox) {

        // Example: input page 13 at 4 per sheet gives slot 13 % 4 = 1, the top-right cell of sheet
        // index 3.
        int slot = inputPageIndex % pagesPerSheet;

        // Each call below is concatenated on the right, so for an input point the steps apply in
        // reverse order of the code: first the landscape turn (if any), then scale, rotation,
        // centring, and last the slot translation. Only width and height enter the maths, so a
        // media box whose lower-left corner is not at the origin is placed as if it were.
        AffineTransform at = new AffineTransform();

        double inputW = inputBox.getWidth();
        double inputH = inputBox.getHeight();
        double outputW = outputBox.getWidth();
        double outputH = outputBox.getHeight();

        // swap width and height for landscape input pages
        boolean swapped = false;
        // A landscape input is treated as portrait for fitting; the matching quarter turn is added
        // at the end of this method. Example: 842 x 595 becomes inputW 595, inputH 842.
        if (inputW > inputH) {
            double temp = inputW;
            inputW = inputH;
            inputH = temp;
            swapped = true;
        }

        // run never reaches this with 1, because it copies the file instead. A direct call gets
        // only the landscape turn, if any.
        if (pagesPerSheet == 1) {
            // no placement needed
        } else if (pagesPerSheet == 2) {
            // The anchor is the top of each half because the later -90 rotation makes content
            // extend downward from it. Slot 0 takes the upper half and slot 1 the lower half in
            // sheet space; with the sheet rotated -90, these show as left and right.
            if (slot == 0) {
                // top left
                at.translate(0, outputH);
            } else {
                // slot == 1, bottom-left
                at.translate(0, outputH / 2);
            }

            // After the -90 turn a page takes inputH horizontally and inputW vertically, hence the
            // swapped ratios. Example with A4 input on A4: 595.28 / 841.89 and 420.94 / 595.28
            // both give about 0.707.
            double scale = Math.min(
                    outputW / inputH,
                    (outputH / 2) / inputW) * marginScale;

            // Splits the leftover space evenly; y is negative because the cell runs down from the
            // anchor. Example with A4 and marginScale 0.9: scale ≈ 0.636, x offset (595.28 −
            // 535.8) / 2 ≈ 29.8, y offset −(420.94 − 378.8) / 2 ≈ −21.1.
            at.translate((outputW - (inputH * scale)) / 2, -((outputH / 2) - (inputW * scale)) / 2);
            // A -90 rotation maps (x, y) to (y, −x): the page's width runs downward and its height
            // runs to the right.
            at.rotate(Math.toRadians(-90d));
            at.scale(scale, scale);

        } else if (pagesPerSheet == 4) {

            // Two by two grid with no rotation, filled row by row from the top left. Each anchor
            // is the lower-left corner of its cell.
            if (slot == 0) {
                // top left
                at.translate(0, outputH / 2);
            } else if (slot == 1) {
                // top right
                at.translate(outputW / 2, outputH / 2);
            } else if (slot == 2) {
                // bottom left
                at.translate(0, 0);
            } else { // slot == 3
                // bottom right
                at.translate(outputW / 2, 0);
            }

            // Example with A4 on A4: 420.94 / 841.89 and 297.64 / 595.28 both give 0.5, so each
            // page is drawn at half size.
            double scale = Math.min(
                    (outputH / 2) / inputH,
                    (outputW / 2) / inputW) * marginScale;

            // Centres the scaled page in its half-width, half-height cell. With marginScale 1 and
            // same-shaped pages both offsets are about 0.
            at.translate(((outputW / 2) - (inputW * scale)) / 2, ((outputH / 2) - (inputH * scale)) / 2);
            at.scale(scale, scale);

        } else if (pagesPerSheet == 6) {

            // Cells are W/2 wide and H/3 tall in sheet space, anchored at each cell's top edge for
            // the downward -90 placement. Slots 0–2 go down the right column and 3–5 down the left
            // one. On the sheet rotated -90, the right column shows as the top row, so the pages
            // read as two rows of three, left to right.
            if (slot == 0) {
                at.translate(outputW / 2, (outputH / 3) * 3);
            } else if (slot == 1) {
                at.translate(outputW / 2, (outputH / 3) * 2);
            } else if (slot == 2) {
                at.translate(outputW / 2, (outputH / 3) * 1);
            } else if (slot == 3) {
                at.translate(0, (outputH / 3) * 3);
            } else if (slot == 4) {
                at.translate(0, (outputH / 3) * 2);
            } else { // slot == 5
                at.translate(0, (outputH / 3) * 1);
            }

            // Example with A4 on A4: 297.64 / 841.89 ≈ 0.354 against 280.63 / 595.28 ≈ 0.471, so
            // the cell width is the limit and scale ≈ 0.354.
            double scale = Math.min(
                    (outputW / 2) / inputH,
                    (outputH / 3) / inputW) * marginScale;

            at.translate(((outputW / 2) - (inputH * scale)) / 2, -((outputH / 3) - (inputW * scale)) / 2);
            at.rotate(Math.toRadians(-90d));
            at.scale(scale, scale);

        } else if (pagesPerSheet == 8) {

            // In mode 0, slots 0–3 go down the right column and 4–7 down the left one; on the
            // rotated sheet that reads as two full rows of four. Any other mode fills the top two
            // cells of the right and left columns first (slots 0–3), then the bottom two (slots
            // 4–7). That shows as a left two-by-two block followed by a right one.
            if (pageOrderMode == 0) {

                // mode 0: first column filled completely, then second column
                if (slot == 0) {
                    at.translate(outputW / 2, (outputH / 4) * 4);
                } else if (slot == 1) {
                    at.translate(outputW / 2, (outputH / 4) * 3);
                } else if (slot == 2) {
                    at.translate(outputW / 2, (outputH / 4) * 2);
                } else if (slot == 3) {
                    at.translate(outputW / 2, (outputH / 4) * 1);
                } else if (slot == 4) {
                    at.translate(0, (outputH / 4) * 4);
                } else if (slot == 5) {
                    at.translate(0, (outputH / 4) * 3);
                } else if (slot == 6) {
                    at.translate(0, (outputH / 4) * 2);
                } else { // slot == 7
                    at.translate(0, (outputH / 4) * 1);
                }

            } else {

                // other modes: pages placed in 2x2 blocks
                if (slot == 0) {
                    at.translate(outputW / 2, (outputH / 4) * 4);
                } else if (slot == 1) {
                    at.translate(outputW / 2, (outputH / 4) * 3);
                } else if (slot == 2) {
                    at.translate(0, (outputH / 4) * 4);
                } else if (slot == 3) {
                    at.translate(0, (outputH / 4) * 3);
                } else if (slot == 4) {
                    at.translate(outputW / 2, (outputH / 4) * 2);
                } else if (slot == 5) {
                    at.translate(outputW / 2, (outputH / 4) * 1);
                } else if (slot == 6) {
                    at.translate(0, (outputH / 4) * 2);
                } else { // slot == 7
                    at.translate(0, (outputH / 4) * 1);
                }
            }

            // Example with A4 on A4: 297.64 / 841.89 ≈ 0.354 and 210.47 / 595.28 ≈ 0.354, so the
            // page nearly fills its cell.
            double scale = Math.min(
                    (outputW / 2) / inputH,
                    (outputH / 4) / inputW) * marginScale;

            at.translate(((outputW / 2) - (inputH * scale)) / 2, -((outputH / 4) - (inputW * scale)) / 2);
            at.rotate(Math.toRadians(-90d));
            at.scale(scale, scale);

        } else if (pagesPerSheet == 9) {
            // Three by three grid with no rotation, row by row from the top left. Each anchor is
            // the cell's lower-left corner; for example, slot 4 sits at (W/3, H/3), the middle
            // cell.
            if (slot == 0) {
                at.translate(outputW / 3 * 0, outputH / 3 * 2);
            } else if (slot == 1) {
                at.translate(outputW / 3 * 1, outputH / 3 * 2);
            } else if (slot == 2) {
                at.translate(outputW / 3 * 2, outputH / 3 * 2);
            } else if (slot == 3) {
                at.translate(outputW / 3 * 0, outputH / 3 * 1);
            } else if (slot == 4) {
                at.translate(outputW / 3 * 1, outputH / 3 * 1);
            } else if (slot == 5) {
                at.translate(outputW / 3 * 2, outputH / 3 * 1);
            } else if (slot == 6) {
                at.translate(outputW / 3 * 0, outputH / 3 * 0);
            } else if (slot == 7) {
                at.translate(outputW / 3 * 1, outputH / 3 * 0);
            } else { // slot == 8
                at.translate(outputW / 3 * 2, outputH / 3 * 0);
            }

            // Example with A4 on A4: both ratios are 1/3, so each page is drawn at a third of its
            // size.
            double scale = Math.min(
                    (outputH / 3) / inputH,
                    (outputW / 3) / inputW) * marginScale;

            at.translate(((outputW / 3) - (inputW * scale)) / 2, ((outputH / 3) - (inputH * scale)) / 2);
            at.scale(scale, scale);

        } else if (pagesPerSheet == 12) {
            // Three columns by four rows, row by row from the top left, with no rotation.
            if (slot == 0) {
                at.translate(outputW / 3 * 0, outputH / 4 * 3);
            } else if (slot == 1) {
                at.translate(outputW / 3 * 1, outputH / 4 * 3);
            } else if (slot == 2) {
                at.translate(outputW / 3 * 2, outputH / 4 * 3);
            } else if (slot == 3) {
                at.translate(outputW / 3 * 0, outputH / 4 * 2);
            } else if (slot == 4) {
                at.translate(outputW / 3 * 1, outputH / 4 * 2);
            } else if (slot == 5) {
                at.translate(outputW / 3 * 2, outputH / 4 * 2);
            } else if (slot == 6) {
                at.translate(outputW / 3 * 0, outputH / 4 * 1);
            } else if (slot == 7) {
                at.translate(outputW / 3 * 1, outputH / 4 * 1);
            } else if (slot == 8) {
                at.translate(outputW / 3 * 2, outputH / 4 * 1);
            } else if (slot == 9) {
                at.translate(outputW / 3 * 0, outputH / 4 * 0);
            } else if (slot == 10) {
                at.translate(outputW / 3 * 1, outputH / 4 * 0);
            } else { // slot == 11
                at.translate(outputW / 3 * 2, outputH / 4 * 0);
            }

            // Example with A4 on A4: 210.47 / 841.89 = 0.25 against 198.43 / 595.28 ≈ 0.333.
            // Height limits, so scale is 0.25 and the x offset is (198.43 − 148.8) / 2 ≈ 24.8.
            double scale = Math.min(
                    (outputH / 4) / inputH,
                    (outputW / 3) / inputW) * marginScale;

            at.translate(((outputW / 3) - (inputW * scale)) / 2, ((outputH / 4) - (inputH * scale)) / 2);
            at.scale(scale, scale);

        } else if (pagesPerSheet == 16) {
            // Four by four grid, row by row from the top left. A4 on A4 gives scale 0.25 on both
            // axes.
            if (slot == 0) {
                at.translate(outputW / 4 * 0, outputH / 4 * 3);
            } else if (slot == 1) {
                at.translate(outputW / 4 * 1, outputH / 4 * 3);
            } else if (slot == 2) {
                at.translate(outputW / 4 * 2, outputH / 4 * 3);
            } else if (slot == 3) {
                at.translate(outputW / 4 * 3, outputH / 4 * 3);
            } else if (slot == 4) {
                at.translate(outputW / 4 * 0, outputH / 4 * 2);
            } else if (slot == 5) {
                at.translate(outputW / 4 * 1, outputH / 4 * 2);
            } else if (slot == 6) {
                at.translate(outputW / 4 * 2, outputH / 4 * 2);
            } else if (slot == 7) {
                at.translate(outputW / 4 * 3, outputH / 4 * 2);
            } else if (slot == 8) {
                at.translate(outputW / 4 * 0, outputH / 4 * 1);
            } else if (slot == 9) {
                at.translate(outputW / 4 * 1, outputH / 4 * 1);
            } else if (slot == 10) {
                at.translate(outputW / 4 * 2, outputH / 4 * 1);
            } else if (slot == 11) {
                at.translate(outputW / 4 * 3, outputH / 4 * 1);
            } else if (slot == 12) {
                at.translate(outputW / 4 * 0, outputH / 4 * 0);
            } else if (slot == 13) {
                at.translate(outputW / 4 * 1, outputH / 4 * 0);
            } else if (slot == 14) {
                at.translate(outputW / 4 * 2, outputH / 4 * 0);
            } else { // slot == 15
                at.translate(outputW / 4 * 3, outputH / 4 * 0);
            }

            double scale = Math.min(
                    (outputH / 4) / inputH,
                    (outputW / 4) / inputW) * marginScale;

            at.translate(((outputW / 4) - (inputW * scale)) / 2, ((outputH / 4) - (inputH * scale)) / 2);
            at.scale(scale, scale);
        }

        // rotate the input page after all other transforms
        if (swapped) {
            // Applied to input points before everything else: the rotation maps (x, y) to (y, −x),
            // then the shift adds inputH, the original width. Example for an 842 x 595 page: (x,
            // y) becomes (y, 842 − x), so the landscape box lands in 0–595 by 0–842 and is laid
            // out like a portrait page.
            at.translate(0, inputH);
            at.rotate(Math.toRadians(-90d));
        }

        // A count with no branch above, such as 3, gets only the optional landscape turn, so its
        // pages are drawn at full size at the sheet origin.
        return at;
    }

    /**
     * Each segment is stroked at once as its own path, using the line width and colour the caller
     * set.
     */
    private void drawLine(PDPageContentStream contentStream, float x1, float y1, float x2, float y2) throws IOException {
        contentStream.moveTo(x1, y1);
        contentStream.lineTo(x2, y2);
        contentStream.stroke();
    }

    /**
     * Draws border lines around a page.
     *
     * @param page page to draw borders
     * @throws IOException if an I/O error occurs
     */
    public void drawBorders(PDPage page) throws IOException {
        // The lines sit on the inner cell boundaries used by getTransform for the same count; no
        // outer frame is drawn. For 6 and 8 per sheet, the horizontal sheet-space lines show as
        // vertical on the rotated sheet.
        PDRectangle pageBox = page.getMediaBox();

        float boxW = pageBox.getWidth();
        float boxH = pageBox.getHeight();

        // Append mode adds a separate compressed content stream after the existing ones. The save
        // and restore pair keeps this width and colour out of streams appended later.
        PDPageContentStream contentStream = new PDPageContentStream(inputPdf, page, PDPageContentStream.AppendMode.APPEND, true);
        contentStream.saveGraphicsState();
        contentStream.setLineWidth(borderWidth);
        contentStream.setStrokingColor(borderColor);

        // A count with no branch, such as 3, strokes nothing and only writes an empty saved and
        // restored state.
        if (pagesPerSheet == 2) {
            drawLine(contentStream, 0, boxH / 2, boxW, boxH / 2);
        } else if (pagesPerSheet == 4) {
            drawLine(contentStream, 0, boxH / 2, boxW, boxH / 2);
            drawLine(contentStream, boxW / 2, 0, boxW / 2, boxH);
        } else if (pagesPerSheet == 6) {
            drawLine(contentStream, 0, (boxH / 3) * 2, boxW, (boxH / 3) * 2);
            drawLine(contentStream, 0, (boxH / 3) * 1, boxW, (boxH / 3) * 1);
            drawLine(contentStream, boxW / 2, 0, boxW / 2, boxH);
        } else if (pagesPerSheet == 8) {
            drawLine(contentStream, 0, (boxH / 4) * 3, boxW, (boxH / 4) * 3);
            drawLine(contentStream, 0, (boxH / 4) * 2, boxW, (boxH / 4) * 2);
            drawLine(contentStream, 0, (boxH / 4) * 1, boxW, (boxH / 4) * 1);
            drawLine(contentStream, boxW / 2, 0, boxW / 2, boxH);
        } else if (pagesPerSheet == 9) {
            drawLine(contentStream, 0, (boxH / 3) * 2, boxW, (boxH / 3) * 2);
            drawLine(contentStream, 0, (boxH / 3) * 1, boxW, (boxH / 3) * 1);
            drawLine(contentStream, (boxW / 3) * 2, 0, (boxW / 3) * 2, boxH);
            drawLine(contentStream, (boxW / 3) * 1, 0, (boxW / 3) * 1, boxH);
        } else if (pagesPerSheet == 12) {
            drawLine(contentStream, 0, (boxH / 4) * 3, boxW, (boxH / 4) * 3);
            drawLine(contentStream, 0, (boxH / 4) * 2, boxW, (boxH / 4) * 2);
            drawLine(contentStream, 0, (boxH / 4) * 1, boxW, (boxH / 4) * 1);
            drawLine(contentStream, (boxW / 3) * 2, 0, (boxW / 3) * 2, boxH);
            drawLine(contentStream, (boxW / 3) * 1, 0, (boxW / 3) * 1, boxH);
        } else if (pagesPerSheet == 16) {
            drawLine(contentStream, 0, (boxH / 4) * 3, boxW, (boxH / 4) * 3);
            drawLine(contentStream, 0, (boxH / 4) * 2, boxW, (boxH / 4) * 2);
            drawLine(contentStream, 0, (boxH / 4) * 1, boxW, (boxH / 4) * 1);
            drawLine(contentStream, (boxW / 4) * 3, 0, (boxW / 4) * 3, boxH);
            drawLine(contentStream, (boxW / 4) * 2, 0, (boxW / 4) * 2, boxH);
            drawLine(contentStream, (boxW / 4) * 1, 0, (boxW / 4) * 1, boxH);
        }
        contentStream.restoreGraphicsState();
        contentStream.close();
    }

    // create a form from page content, resources and others
    public PDFormXObject pageToForm(PDPage page) throws IOException {
        // The page's decoded content is read and re-encoded with Flate into a new stream owned by
        // inputPdf; the original page stream is not modified.
        PDStream newStream = new PDStream(inputPdf, page.getContents(), COSName.FLATE_DECODE);
        PDFormXObject form = new PDFormXObject(newStream);
        // Resources are set by reference, so the names used in the content still resolve. Using
        // the media box as BBox clips drawing to that box.
        form.setResources(page.getResources());
        form.setBBox(page.getMediaBox());
        // page rotation not taken into account
        // annotations of input file not taken into account
        transfer(page.getCOSObject(), form.getCOSObject(), "Group", "LastModified", "Metadata");
        return form;
    }

    /**
     * Copies each listed key that exists in srcDict, reusing the same value object. Keys that are
     * absent are skipped, and an empty filter copies nothing.
     */
    private static void transfer(COSDictionary srcDict, COSDictionary destDict, String... filter) throws IOException {
        List<String> filterList = Arrays.asList(filter);
        for (Map.Entry<COSName, COSBase> entry : srcDict.entrySet()) {
            COSName key = entry.getKey();
            if (filterList.contains(key.getName())) {
                destDict.setItem(key, entry.getValue());
            }
        }
    }

    /**
     * Writes a save, a cm with the given transform, a Do of the form and a restore into a newly
     * appended stream. The restore keeps one page's transform from affecting the next page drawn
     * on the sheet.
     */
    private void addFormToPage(PDPage targetPage, PDFormXObject form, AffineTransform transform) throws IOException {
        PDPageContentStream contentStream = new PDPageContentStream(inputPdf, targetPage, PDPageContentStream.AppendMode.APPEND, true);
        contentStream.saveGraphicsState();
        contentStream.transform(new Matrix(transform));
        contentStream.drawForm(form);
        contentStream.restoreGraphicsState();
        contentStream.close();
    }

    /**
     * Maps only the lower-left and upper-right corners, then builds the result from the first
     * mapped corner and the differences. Example at 4 per sheet, slot 0, scale 0.5:
     * (100,100)–(200,150) becomes origin (50,471), width 50, height 25.
     */
    private PDRectangle transformRect(PDRectangle rect, AffineTransform transform) {
        float[] points = new float[8];
        points[0] = rect.getLowerLeftX();
        points[1] = rect.getLowerLeftY();
        points[2] = rect.getUpperRightX();
        points[3] = rect.getUpperRightY();
        transform.transform(points, 0, points, 4, 2);
        return new PDRectangle(points[4], points[5], points[6] - points[4], points[7] - points[5]);
    }

    private void updatePageXObjects() throws IOException {

        int numPages = inputPages.length;
        for (int inputPageIndex = 0; inputPageIndex < numPages; inputPageIndex++) {
            PDPage inputPage = inputPages[inputPageIndex];

            PDResources resources = inputPage.getResources();
            if (resources != null && resources.getXObjectNames() != null) {

                // iterate all xobjects of current page
                for (COSName name : resources.getXObjectNames()) {
                    PDXObject xobject = resources.getXObject(name);
                    if (xobject != null) {
                        updateXObject(xobject, inputPageIndex);
                    }
                }
            }
        }
    }

    /**
     * Adjusts a form's /Matrix by the placement of the input page it belongs to. A null argument
     * returns at once.
     */
    private void updateXObject(PDXObject xobject, int inputPageIndex) throws IOException {
        if (xobject == null) {
            return;
        }

        // The set is keyed by the COS stream, so an appearance stream shared by several
        // annotations changes only once, using the transform of the first page that reaches it.
        if (updatedXObjects.contains(xobject.getCOSObject())) {
            return;
        }

        // mark xobject as handled
        updatedXObjects.add(xobject.getCOSObject());

        // get full transform
        AffineTransform pageTransform = pageTransforms[inputPageIndex];

        if (xobject instanceof PDFormXObject) {
            PDFormXObject formObj = (PDFormXObject) xobject;

            // A form with no matrix is treated as identity, so it ends up with just the page
            // transform.
            Matrix matrix = formObj.getMatrix();
            if (matrix == null) {
                matrix = new Matrix();
            }

            // update matrix
            matrix.concatenate(new Matrix(pageTransform));
            // The combined matrix replaces the /Matrix entry of the form's stream, which is the
            // object shared with the annotation's appearance dictionary.
            formObj.setMatrix(matrix.createAffineTransform());

        } else if (xobject instanceof PDImageXObject) {
            // updates not needed

        } else if (xobject instanceof PDPostScriptXObject) {
            // unsupported

        } else {
            // Other XObject types are only reported on stderr and left unchanged.
            System.err.println("Unsupported xobject: " + xobject);
        }
    }

    /**
     * Update annotations of input pages.
     */
    private void updatePageAnnots() throws IOException {

        // Runs after the page tree holds the sheets. For every input page, its annotations are
        // appended to its sheet and then remapped with that page's transform.
        int numPages = inputPages.length;
        for (int inputPageIndex = 0; inputPageIndex < numPages; inputPageIndex++) {
            PDPage inputPage = inputPages[inputPageIndex];

            if (inputPage.getAnnotations() != null) {

                // add input page annot also to resulting output page
                PDPage outputPage = outputPages[inputPageIndex / pagesPerSheet];

                // Starts from the sheet's current list, so annotations added for earlier slots on
                // the same sheet are kept ahead of this page's.
                ArrayList<PDAnnotation> newAnnots = new ArrayList<>();
                newAnnots.addAll(outputPage.getAnnotations());

                // iterate all annots
                for (PDAnnotation annot : inputPage.getAnnotations()) {

                    // The annotation is added before it is updated, so one whose update throws
                    // still appears on the sheet, possibly with its old coordinates.
                    newAnnots.add(annot);

                    // update annotation
                    try {
                        updateAnnotation(annot, inputPageIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // ignore
                    }
                }
                // Writes a new /Annots array for the sheet only when at least one annotation was
                // collected.
                if (newAnnots.size() > 0) {
                    outputPage.setAnnotations(newAnnots);
                }
            }
        }
    }

    /**
     * Brings any angle into 0–359, including negatives: −90 gives (−90 + 360) % 360 = 270, and 450
     * gives (90 + 360) % 360 = 90.
     */
    public static int normRot(int rot) {
        return ((rot % 360) + 360) % 360;
    }

    /**
     * Maps (0,0) into slots 4–5 and (1,1) into slots 6–7 and returns the absolute x difference.
     * Using the unit diagonal gives the scale whether or not a −90 turn is part of the transform:
     * s·(1,1) turned by −90 is (s, −s), which still gives s.
     */
    private float calcScale(AffineTransform at) {
        float[] values = {0, 0, 1, 1, 0, 0, 0, 0};
        at.transform(values, 0, values, 4, 2);
        return Math.abs(values[4] - values[6]);
    }

    /**
     * Rewrites a default-appearance string so each font size shrinks by the same factor as the
     * annotation rectangle. A null string returns null.
     */
    private String scaleApperanceFontSize(String content, AffineTransform at) throws IOException {
        if (content == null) {
            return null;
        }
        float fontScale = calcScale(at);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ContentStreamWriter contentWriter = new ContentStreamWriter(byteOut);
        // The string is read as US-ASCII bytes and split into operands and operators.
        PDFStreamParser parser = new PDFStreamParser(content.getBytes(Charsets.US_ASCII));
        List<Object> tokens = new ArrayList<>();
        for (Object token = parser.parseNextToken(); token != null; token = parser.parseNextToken()) {
            tokens.add(token);
            if (token instanceof Operator) {
                String name = ((Operator) token).getName();
                if ("Tf".equals(name)) {

                    // scale last float value, which is the font size
                    float size = ((COSNumber) tokens.get(tokens.size() - 2)).floatValue();
                    tokens.set(tokens.size() - 2, new COSFloat(size * fontScale));
                }
            }
        }
        // Writes every token back out, changed or not. Example: "/Helv 12 Tf 0 g" with scale 0.5
        // comes back with size 6.0.
        contentWriter.writeTokens(tokens);
        return byteOut.toString(Charsets.US_ASCII);
    }

    // update all position attributes of an annotation
    private void updateAnnotation(PDAnnotation annot, int inputPageIndex) throws IOException {

        // do nothing on already updated annotations
        if (updatedAnnotations.contains(annot.getCOSObject())) {
            // An annotation listed on several pages is handled once, with the transform of the
            // first page that reaches it.
            return;
        }

        // mark annotation as handled
        updatedAnnotations.add(annot.getCOSObject());

        // get full transform
        AffineTransform pageTransform = pageTransforms[inputPageIndex];

        // update annotation page ref
        PDPage annotPage = annot.getPage();
        // Points the annotation's /P entry at the output sheet dictionary that now holds its input
        // page.
        if (annotPage != null) {
            annot.setPage(new PDPage(inputOutputPageDictMap.get(annotPage.getCOSObject())));
        }

        // update rectangle of annotation
        PDRectangle annotRect = annot.getRectangle();
        // The rectangle moves and shrinks along with the page content on the sheet.
        if (annotRect != null) {
            annot.setRectangle(transformRect(annotRect, pageTransform));
        }

        // update appearance of annotation
        PDAppearanceDictionary ap = annot.getAppearance();
        // Only appearance entries that are single streams are adjusted, each through
        // updateXObject. Entries that are dictionaries of states are left alone.
        if (ap != null) {
            PDAppearanceEntry normalAp = ap.getNormalAppearance();
            if (normalAp != null && normalAp.isStream()) {
                PDXObject formObj = new PDFormXObject((COSStream) normalAp.getCOSObject());
                updateXObject(formObj, inputPageIndex);
            }
            PDAppearanceEntry downAp = ap.getDownAppearance();
            if (downAp != null && downAp.isStream()) {
                PDXObject formObj = new PDFormXObject((COSStream) downAp.getCOSObject());
                updateXObject(formObj, inputPageIndex);
            }
            PDAppearanceEntry rolloverAp = ap.getRolloverAppearance();
            if (rolloverAp != null && rolloverAp.isStream()) {
                PDXObject formObj = new PDFormXObject((COSStream) rolloverAp.getCOSObject());
                updateXObject(formObj, inputPageIndex);
            }
        }

        // Only link annotations carry a destination here. It goes through the same dedup set as
        // named destinations and outlines.
        if (annot instanceof PDAnnotationLink) {
            PDAnnotationLink linkAnnot = (PDAnnotationLink) annot;

            // update destination
            updateDestination(linkAnnot.getDestination());

        } else if (annot instanceof PDAnnotationWidget) {
            PDAnnotationWidget widgetAnnot = (PDAnnotationWidget) annot;

            // On a -90 sheet the widget's rotation becomes normRot(−90 + R), so 0 becomes 270 and
            // 90 becomes 0, keeping field appearances aligned with the turned content.
            int pageRot = getOutputPageRot();
            if (pageRot != 0) {
                PDAppearanceCharacteristicsDictionary appChDict = widgetAnnot.getAppearanceCharacteristics();
                if (appChDict == null) {
                    // A missing appearance-characteristics dictionary is created so that the
                    // rotation has somewhere to be stored.
                    appChDict = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
                    widgetAnnot.setAppearanceCharacteristics(appChDict);
                }
                appChDict.setRotation(normRot(pageRot + appChDict.getRotation()));
            }

            // The font size in /DA is scaled by the same factor as the rectangle, so text a viewer
            // regenerates still fits the smaller field.
            String daContent = widgetAnnot.getCOSObject().getString(COSName.DA);
            if (daContent != null) {
                daContent = scaleApperanceFontSize(daContent, pageTransform);
                widgetAnnot.getCOSObject().setString(COSName.DA, daContent);
            }

        } else if (annot instanceof PDAnnotationMarkup) {
            // no type-specific update
        } else if (annot instanceof PDAnnotationPopup) {
            // no type-specific update

        } else if (annot instanceof PDAnnotationUnknown) {
            // no type-specific update

        } else {
            // Rectangle, page and appearances were already mapped above; this only reports the
            // type on stderr.
            System.err.println("Unsupported annotation: " + annot);
        }
    }

    /**
     * Named destinations can live in two places: the /Dests name tree under /Names, and the older
     * /Dests dictionary in the catalog. Both are visited and each destination is changed in place.
     */
    private void updateNamedDestinations() throws IOException {

        PDDocumentNameDictionary nameDict = inputPdf.getDocumentCatalog().getNames();
        if (nameDict != null) {
            PDDestinationNameTreeNode nameTreeNode = nameDict.getDests();
            updateDestinations(nameTreeNode);
        }

        PDDocumentNameDestinationDictionary nameDestDict = inputPdf.getDocumentCatalog().getDests();
        if (nameDestDict != null) {
            for (COSName name : nameDestDict.getCOSObject().keySet()) {
                // Entries reachable from both places, or from a link, are skipped by the dedup set
                // in updateDestination.
                updateDestination(nameDestDict.getDestination(name.getName()));
            }
        }
    }

    /**
     * Walks the bookmark tree from its top-level items, depth first.
     */
    private void updateOutlines() throws IOException {
        // Recurse over bookmarks and update page refs
        PDDocumentOutline outline = inputPdf.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            for (PDOutlineItem item : outline.children()) {
                updateOutlineItem(item);
            }
        }
    }

    /**
     * Updates the item's destination entry, then recurses into its children. A null item returns
     * at once.
     */
    private void updateOutlineItem(PDOutlineItem item) throws IOException {
        if (item == null) {
            return;
        }

        // update destination page ref
        updateDestination(item.getDestination());

        // handle outline item children
        for (PDOutlineItem childItem : item.children()) {
            updateOutlineItem(childItem);
        }
    }

    /**
     * Rewrites a destination's page reference and coordinates for the sheet that now holds its
     * page. getPageNumber gives a page index only when the destination names the page by number.
     */
    private void updatePageDestination(PDPageDestination pageDest) {

        // input page index, -1 means undefined
        int pageIndex = pageDest.getPageNumber();

        // Example: at 4 per sheet, input page index 9 maps to sheet index 9 / 4 = 2. The old index
        // is kept in pageIndex to pick the transform.
        if (pageIndex >= 0) {
            // map input page number to the output page holding it
            int newPageIndex = pageIndex / pagesPerSheet;
            pageDest.setPageNumber(newPageIndex);
        }

        // update page ref
        PDPage page = pageDest.getPage();
        // For a page-dictionary reference, the input index and the output sheet come from the maps
        // filled in run. A page not in those maps makes the unboxing throw, and updateDestination
        // catches and prints that.
        if (page != null) {

            // get zero-based page index
            pageIndex = inputPageDictToPageIndex.get(page.getCOSObject());

            COSDictionary mappedPageDict = inputOutputPageDictMap.get(page.getCOSObject());

            pageDest.setPage(new PDPage(mappedPageDict));
        }

        // -1 means no related page
        if (pageIndex == -1) {
            // No page could be identified, so the coordinates stay as they are.
            return;
        }

        // get related transform for recalculating coordinates
        AffineTransform transform = pageTransforms[pageIndex];

        if (pageDest instanceof PDPageFitDestination) {
            // not updated
        } else if (pageDest instanceof PDPageFitHeightDestination) {
            // not updated
        } else if (pageDest instanceof PDPageFitWidthDestination) {
            // not updated

        } else if (pageDest instanceof PDPageFitRectangleDestination) {
            PDPageFitRectangleDestination pageFitRectDest = (PDPageFitRectangleDestination) pageDest;

            float[] points = new float[8];
            points[0] = pageFitRectDest.getLeft();
            points[1] = pageFitRectDest.getBottom();
            points[2] = pageFitRectDest.getRight();
            points[3] = pageFitRectDest.getTop();
            // The mapped corners land in slots 4–7. Each coordinate is rewritten only if its
            // original value was at least 0, and it is truncated to int.
            transform.transform(points, 0, points, 4, 2);

            if (points[0] >= 0) {
                pageFitRectDest.setLeft((int) points[4]);
            }

            if (points[1] >= 0) {
                pageFitRectDest.setBottom((int) points[5]);
            }

            if (points[2] >= 0) {
                pageFitRectDest.setRight((int) points[6]);
            }

            if (points[3] >= 0) {
                pageFitRectDest.setTop((int) points[7]);
            }

        } else if (pageDest instanceof PDPageXYZDestination) {
            PDPageXYZDestination pageXYZDest = (PDPageXYZDestination) pageDest;

            // calc updated coords for left/top
            float[] points = {pageXYZDest.getLeft(), pageXYZDest.getTop(), 0, 0};
            // Example at 4 per sheet, slot 0, scale 0.5 with A4 input: left 100, top 700 becomes
            // (50, 421 + 350 = 771).
            transform.transform(points, 0, points, 2, 1);

            // A left or top of 0 or below is left unchanged, as is the matching mapped value.
            if (points[0] > 0) {
                pageXYZDest.setLeft((int) points[2]);
            }

            if (points[1] > 0) {
                pageXYZDest.setTop((int) points[3]);
            }

        } else {
            System.err.println("Unsupported PDPageDestination: " + pageDest);
        }
    }

    /**
     * The same destination object can be reached from links, both named-destination stores and
     * outlines; the set keeps it from being transformed more than once. Any exception is printed
     * so that one broken destination does not stop the remaining passes.
     */
    private void updateDestination(PDDestination dest) {

        // ignore null destinations or handled ones
        if (dest == null || updatedDestinations.contains(dest.getCOSObject())) {
            return;
        }

        // mark this destination as handled
        updatedDestinations.add(dest.getCOSObject());

        try {
            if (dest instanceof PDPageDestination) {
                updatePageDestination((PDPageDestination) dest);
            } else if (dest instanceof PDNamedDestination) {
                // named destinations are not updated
            } else {
                System.err.println("Unsupported PDDestination: " + dest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visits this node's own name-to-destination entries, then recurses into each kid, covering
     * the whole tree. A null node returns at once.
     */
    private void updateDestinations(PDNameTreeNode<PDPageDestination> node) throws IOException {
        if (node == null) {
            return;
        }
        if (node.getNames() != null) {
            for (Map.Entry<String, PDPageDestination> e : node.getNames().entrySet()) {
                updateDestination(e.getValue());
            }
        }
        List<PDNameTreeNode<PDPageDestination>> kids = node.getKids();
        if (kids != null) {
            for (PDNameTreeNode<PDPageDestination> kid : kids) {
                updateDestinations(kid);
            }
        }
    }
}
