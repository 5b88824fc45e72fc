/*
 * Splits one PDF into several temporary PDF files by one of several modes and records each output
 * with a page-range label. split picks a strategy from splitPoints and mode. Each strategy loads
 * the source to count pages, hands 1-based page references to PdfPageMerger instances, merges them
 * into files from createTempFile and appends the results to outFiles, which split returns.
 * setProgress, checkDiskSpaceLimit and createTempFile are overridable hooks called while parts are
 * produced. makeName zero-pads the labels so they sort in page order.
 */
package org.brarilio.commons.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.brarilio.commons.misc.StringHelper;

public class PdfSplitter {
    public static String MODE_CUSTOM = "custom";
    public static String MODE_EVEN_ODD = "evenOdd";
    public static String MODE_PAGES_PER_PDF = "pagesPerPdf";
    public static String MODE_HALVE_PAGES = "halvePages";
    public static String MODE_CUT_IN_HALF = "cutInHalf";

    /**
     * Pairs a generated temporary PDF with its label, such as a page range "04-07", "odd", "even"
     * or "halves".
     */
    public static class OutFile {
        public File pdfFile;
        public String name;

        public OutFile(File pdfFile, String name) {
            this.pdfFile = pdfFile;
            this.name = name;
        }
    }

    protected File pdfFile;

    protected String mode; // custom, evenOdd, pagesPerPdf, halvePages, cutInHalf
    /**
     * Pages per output file in the per-N mode; the setter turns zero or negative values into 1.
     */
    protected int pagesPerPdf = 1;
    /**
     * 1-based page numbers, each ending a part; any non-null value makes split use custom
     * splitting whatever mode says.
     */
    protected String splitPoints;
    /**
     * Accumulates results: every split run appends to this same list, which getOutFiles and split
     * return directly.
     */
    protected List<OutFile> outFiles = new ArrayList<>();

    public PdfSplitter(File pdfFile) {
        this.pdfFile = pdfFile;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getPagesPerPdf() {
        return pagesPerPdf;
    }

    public void setPagesPerPdf(int pagesPerPdf) {
        if (pagesPerPdf <= 0) {
            pagesPerPdf = 1;
        }
        this.pagesPerPdf = pagesPerPdf;
    }

    public String getSplitPoints() {
        return splitPoints;
    }

    public void setSplitPoints(String splitPoints) {
        this.splitPoints = splitPoints;
    }

    public List<OutFile> getOutFiles() {
        return outFiles;
    }

    protected void addOutFile(OutFile outFile) {
        outFiles.add(outFile);
    }

    protected File createTempFile(String suffix) throws IOException {
        // Uses File.createTempFile in the default temporary directory; subclasses may send output
        // elsewhere.
        return File.createTempFile("pdf24", suffix);
    }

    /**
     * Called with each part's label, or with the page number while halving, before that part is
     * produced; empty here.
     */
    protected void setProgress(String str) {
    }

    /**
     * Called after each part in the per-N and split-point modes; empty here.
     */
    protected void checkDiskSpaceLimit() {
    }

    public List<OutFile> split() throws IOException {
        // splitPoints takes precedence over mode; a null or unrecognised mode falls through to
        // splitting per pagesPerPdf.
        if (MODE_CUSTOM.equals(mode) || splitPoints != null) { // custom settings
            splitUsingSplitPoints();
        } else if (MODE_EVEN_ODD.equals(mode)) {
            splitUsingEvenOdd();
        } else if (MODE_CUT_IN_HALF.equals(mode) || MODE_HALVE_PAGES.equals(mode)) {
            splitUsingHalvePages();
        } else {
            splitUsingPagesPerPdf();
        }

        return outFiles;
    }

    protected void splitUsingPagesPerPdf() throws IOException {
        // split PDF per N pages
        try (PDDocument doc = PDDocument.load(pdfFile)) {
            // The loaded document supplies the page count and the whole-document shortcut; chunks
            // are built from page references to the source file instead.
            int nofPages = doc.getNumberOfPages();

            // When one part would hold every page, the loaded document is saved as-is with its
            // security removed and named "1-N", e.g. "01-12". A document with no pages also lands
            // here, named "1-0".
            if (pagesPerPdf >= nofPages) {
                String name = makeName(1, nofPages, nofPages);
                setProgress(name);

                File outFile = createTempFile(".pdf");

                doc.setAllSecurityToBeRemoved(true);
                doc.save(outFile);

                addOutFile(new OutFile(outFile, name));
            } else {
                int pageIndex = 0;
                while (pageIndex < nofPages) {
                    try (PdfPageMerger merger = new PdfPageMerger()) {
                        int pageIndexStart = pageIndex;
                        // pageIndex advances in this loop header and is not reset, so the outer
                        // while resumes where the chunk ended, and the last chunk may be shorter.
                        // E.g. 25 pages at 10 per PDF give "01-10", "11-20" and "21-25".
                        for (int i = 0; i < pagesPerPdf && pageIndex < nofPages; i++, pageIndex++) {
                            PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1); // start at 1
                            merger.add(pi);
                        }
                        int pageIndexEnd = pageIndex - 1;

                        String name = makeName(pageIndexStart + 1, pageIndexEnd + 1, nofPages);
                        // A part of one page gets a single number, e.g. "07" of 12 pages, instead
                        // of "07-07".
                        if (pagesPerPdf == 1) { // single page
                            name = makeName(pageIndexStart + 1, nofPages);
                        }
                        setProgress(name);

                        File outFile = createTempFile(".pdf");
                        merger.merge(outFile);

                        addOutFile(new OutFile(outFile, name));

                        checkDiskSpaceLimit();
                    }

                }
            }
        }
    }

    protected void splitUsingSplitPoints() throws IOException {
        // Sorted ascending so parts come out in page order whatever order the input lists.
        int[] splitPoints =  StringHelper.parseIntList(this.splitPoints);
        Arrays.sort(splitPoints);

        try (PDDocument doc = PDDocument.load(pdfFile)) {
            int nofPages = doc.getNumberOfPages();

            // An empty list copies the whole document unsplit, like the per-N shortcut.
            if (splitPoints.length == 0) { // copy the whole document
                String name = makeName(1, nofPages, nofPages);
                setProgress(name);

                File outFile = createTempFile(".pdf");

                doc.setAllSecurityToBeRemoved(true);
                doc.save(outFile);

                addOutFile(new OutFile(outFile, name));
            } else {
                // split by split points
                int[] splitPointsExt = new int[splitPoints.length + 1]; // extended by page count
                // nofPages is appended so the pages after the last split point form a final part.
                System.arraycopy(splitPoints, 0, splitPointsExt, 0, splitPoints.length);
                splitPointsExt[splitPoints.length] = nofPages;

                int lastEndIndex = -1;

                for (int splitPoint : splitPointsExt) {
                    // skip points that would give an empty part or pages past the end
                    if (splitPoint <= lastEndIndex + 1 || splitPoint > nofPages) {
                        // Skips any point no greater than the previous part's last 1-based page,
                        // which covers duplicates and values ≤ 0, and any point past the last
                        // page. With 10 pages and "7,3,3", the list is sorted and extended to [3,
                        // 3, 7, 10]: this gives "01-03", skips the second 3, then gives "04-07"
                        // and "08-10".
                        continue;
                    }
                    // create PDF
                    try (PdfPageMerger merger = new PdfPageMerger()) {
                        // A split point s closes the part at 1-based page s, so its 0-based
                        // indices run from one past the previous end through s − 1.
                        int pageIndexStart = lastEndIndex + 1;
                        int pageIndexEnd = splitPoint - 1;
                        lastEndIndex = pageIndexEnd;

                        String name = makeName(pageIndexStart + 1, pageIndexEnd + 1, nofPages);
                        setProgress(name);

                        for (int pageIndex = pageIndexStart; pageIndex <= pageIndexEnd; pageIndex++) {
                            PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1); // start at 1
                            merger.add(pi);
                        }

                        File outFile = createTempFile(".pdf");
                        merger.merge(outFile);

                        addOutFile(new OutFile(outFile, name));

                        checkDiskSpaceLimit();
                    }
                }
            }
        }
    }

    protected void splitUsingEvenOdd() throws IOException {
        // split Even/Odd
        try (PDDocument doc = PDDocument.load(pdfFile);
                PdfPageMerger oddMerger = new PdfPageMerger();
                PdfPageMerger evenMerger = new PdfPageMerger()) {

            int nofPages = doc.getNumberOfPages();
            for (int pageIndex = 0; pageIndex < nofPages; pageIndex++) {
                // Index 0 is page 1, so even indices collect the odd-numbered pages.
                PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1); // start at 1

                if (pageIndex % 2 == 0) { // first page is on index zero
                    oddMerger.add(pi);
                } else {
                    evenMerger.add(pi);
                }
            }

            // odd PDF
            setProgress("odd");
            File oddOutFile = createTempFile(".pdf");

            oddMerger.merge(oddOutFile);
            addOutFile(new OutFile(oddOutFile, "odd"));
            oddMerger.close();

            // even PDF
            if (nofPages > 1) {
                setProgress("even");
                File evenOutFile = createTempFile(".pdf");

                evenMerger.merge(evenOutFile);
                addOutFile(new OutFile(evenOutFile, "even"));
                evenMerger.close();
            }
        }
    }

    protected void splitUsingHalvePages() throws IOException {
        // cut each page in half, each half becomes a page of the output PDF
        try (PDDocument doc = PDDocument.load(pdfFile)) {
            int nofPages = doc.getNumberOfPages();
            try (PdfPageMerger merger = new PdfPageMerger()) {
                for (int pageIndex = 0; pageIndex < nofPages; pageIndex++) {
                    // Progress is reported per source page, as its 1-based number.
                    setProgress("" + (pageIndex + 1));

                    PDPage page = doc.getPage(pageIndex);
                    PDRectangle mediaBox = page.getMediaBox();
                    // The page's rotation, passed through normRot, decides which half comes first,
                    // so the output follows the reading order of the rotated page.
                    int pageRot = PdfPageMerger.normRot(page.getRotation());

                    // 1st half
                    PdfPageMerger.PageItem pi1 = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1); // start at 1
                    // Each source page is added twice; the two items differ only in the crop box
                    // assigned below.
                    merger.add(pi1);

                    // 2nd half
                    PdfPageMerger.PageItem pi2 = new PdfPageMerger.PageItem(pdfFile, pageIndex + 1); // start at 1
                    merger.add(pi2);

                    // half the page
                    if (mediaBox.getHeight() > mediaBox.getWidth()) { // portrait
                        // insert two crop-boxes
                        float topX = mediaBox.getLowerLeftX(); // left
                        // Portrait pages are cut across the middle: a 595×842 media box at the
                        // origin gives a top crop of (0, 421, 595, 421) and a bottom crop of (0,
                        // 0, 595, 421).
                        float topY = mediaBox.getLowerLeftY() + mediaBox.getHeight() / 2f; // upper-half
                        float topW = mediaBox.getWidth();
                        float topH = mediaBox.getHeight() / 2f;
                        PDRectangle topCropBox = new PDRectangle(topX, topY, topW, topH);

                        float bottomX = mediaBox.getLowerLeftX(); // left
                        float bottomY = mediaBox.getLowerLeftY(); // bottom-half
                        float bottomW = mediaBox.getWidth();
                        float bottomH = mediaBox.getHeight() / 2f;
                        PDRectangle bottomCropBox = new PDRectangle(bottomX, bottomY, bottomW, bottomH);

                        // With rotation 0 or 270 the upper half comes first; with any other value
                        // the lower half does.
                        if (pageRot == 0 || pageRot == 270) { // top half shown first
                            pi1.cropBox = topCropBox;
                            pi2.cropBox = bottomCropBox;
                        } else {
                            pi1.cropBox = bottomCropBox;
                            pi2.cropBox = topCropBox;
                        }
                    } else { // landscape
                        // Square and landscape pages, whose height is not greater than their
                        // width, are cut into left and right halves of full height.
                        float leftX = mediaBox.getLowerLeftX(); // left
                        float leftY = mediaBox.getLowerLeftY(); // bottom
                        float leftW = mediaBox.getWidth() / 2f;
                        float leftH = mediaBox.getHeight();
                        PDRectangle leftCropBox = new PDRectangle(leftX, leftY, leftW, leftH);

                        float rightX = mediaBox.getLowerLeftX() + mediaBox.getWidth() / 2f; // right
                        float rightY = mediaBox.getLowerLeftY(); // bottom
                        float rightW = mediaBox.getWidth() / 2f;
                        float rightH = mediaBox.getHeight();
                        PDRectangle rightCropBox = new PDRectangle(rightX, rightY, rightW, rightH);

                        // Rotation 180 or 270 puts the right half first; otherwise the left half
                        // leads.
                        if (pageRot == 180 || pageRot == 270) { // right half shown first
                            pi1.cropBox = rightCropBox;
                            pi2.cropBox = leftCropBox;
                        } else {
                            pi1.cropBox = leftCropBox;
                            pi2.cropBox = rightCropBox;
                        }
                    }
                }

                // halves PDF
                File outFile = createTempFile(".pdf");

                // All halves go into one output file labelled "halves", built from two items per
                // source page.
                merger.merge(outFile);
                addOutFile(new OutFile(outFile, "halves"));
            }
        }
    }

    /**
     * Formats a range as two padded numbers joined by '-', e.g. makeName(3, 12, 120) gives
     * "003-012".
     */
    public static String makeName(int startPage, int endPage, int total) {
        return makeName(startPage, total) + "-" + makeName(endPage, total);
    }

    /**
     * Pads to the digit count of total so labels sort correctly: a total of 10–99 gives two digits
     * and up to 9999 gives four, while totals below 10 or from 10000 on get no padding.
     */
    public static String makeName(int pageNum, int total) {
        if (total < 10) {
            return String.format("%d", pageNum);
        } else if (total < 100) {
            return String.format("%02d", pageNum);
        } else if (total < 1000) {
            return String.format("%03d", pageNum);
        } else if (total < 10000) {
            return String.format("%04d", pageNum);
        } else {
            return String.format("%d", pageNum);
        }
    }

}
