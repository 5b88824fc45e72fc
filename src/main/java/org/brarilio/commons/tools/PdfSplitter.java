/*
 * Splits one PDF into temporary PDF files and records each output file with a label such as a page
 * range, "odd", "even" or "halves". split() picks one strategy from mode and splitPoints. Each
 * strategy loads the source with PDFBox to read pages, then builds every part from PdfPageMerger
 * page items that point back at the source file by 1-based page number, writes it to a temp file
 * and appends it to one shared result list. Call the setters before split(). The list is never
 * cleared, so repeated calls append to it.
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

/**
 * @todo Currently requires java.io.File
 */
public class PdfSplitter {
  
  /**
   * Mode values are compared with equals in split(); a null or unknown mode falls through to
   * pages-per-PDF splitting.
   */
  public static String MODE_CUSTOM = "custom";
  public static String MODE_EVEN_ODD = "evenOdd";
  public static String MODE_PAGES_PER_PDF = "pagesPerPdf";
  public static String MODE_HALVE_PAGES = "halvePages";
  public static String MODE_CUT_IN_HALF = "cutInHalf";
 
  
  /**
   * Pairs a written temp file with its label, e.g. "04-06" for pages 4 to 6 of a 12-page source.
   */
  public static class OutFileInfo {
    public File pdfFile;
    public String name;
    public OutFileInfo(File pdfFile, String name) {
      this.pdfFile = pdfFile;
      this.name = name;
    }
  }
  
  protected File pdfFile;
  protected String mode;
  protected int pagesPerPdf = 1;
  protected String splitPoints;
  /**
   * Grows in output order across all split() calls; split() and getOutFilesInfos() both return
   * this same live list.
   */
  protected List<OutFileInfo> outFilesInfos = new ArrayList<OutFileInfo>();
  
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

  /**
   * Zero or negative counts become 1, so the pages-per-PDF loop always moves forward.
   */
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
  
  /**
   * Builds a new list holding only the files, in the same order as the recorded outputs.
   */
  public List<File> getOutFiles() {
    List<File> files = new ArrayList<File>();
    for (OutFileInfo of: this.outFilesInfos) {
      files.add(of.pdfFile);
    }
    return files;
  }

  public List<OutFileInfo> getOutFilesInfos() {
    return outFilesInfos;
  }
  
  protected void addOutFileInfo(OutFileInfo outFile) {
    this.outFilesInfos.add(outFile);
  }

  /**
   * Creates the file in the default temp directory with a fixed prefix; nothing in this class
   * deletes it.
   */
  protected File createTempFile(String suffix) throws IOException {
    return File.createTempFile("pdf24_", suffix);
  }
  
  /**
   * Receives each output's label before that output is written; it does nothing here.
   */
  protected void setProgress(String message) {
  }  
  
  /**
   * Runs after each part in the page-count and split-point strategies; it does nothing here.
   */
  protected void checkDiskSpaceLimit() {
  }

  public List<OutFileInfo> split() throws IOException {
    // A non-null splitPoints string wins over every other mode, so clear it to use a different
    // mode.
    if (MODE_CUSTOM.equals(mode) || (splitPoints != null)) {
      splitUsingSplitPoints();
    } else if (MODE_EVEN_ODD.equals(mode)) {
      splitUsingEvenOdd();
    } else if (MODE_CUT_IN_HALF.equals(mode) || MODE_HALVE_PAGES.equals(mode)) {
      splitUsingHalvePages();
    } else {
      splitUsingPagesPerPdf();
    }
    return this.outFilesInfos;
  }

  /**
   * Cuts the source into consecutive parts of pagesPerPdf pages, e.g. 7 pages at 3 per part gives
   * "1-3", "4-6" and "7-7".
   */
  protected void splitUsingPagesPerPdf() throws IOException {
    PDDocument doc = null;
    try {
      doc = PDDocument.load(this.pdfFile);
      int numPages = doc.getNumberOfPages();
      
      // When one part would hold every page, the loaded document is saved as a whole with its
      // security removed, labelled "1-N".
      if (pagesPerPdf >= numPages) {
        String name = makeName(1, numPages, numPages);
        setProgress(name);
        File outFile = createTempFile(".pdf");
        doc.setAllSecurityToBeRemoved(true);
        doc.save(outFile);
        this.addOutFileInfo(new OutFileInfo(outFile, name));
      } else {
        int pageIndex = 0;
        while (pageIndex < numPages) {
          PdfPageMerger merger = null;
          try {
            merger = new PdfPageMerger();
            int pageIndexStart = pageIndex;
            // The inner loop advances the shared pageIndex, so the outer loop resumes after the
            // last page taken, and the final part may be shorter.
            for (int i = 0; (i < this.pagesPerPdf) && (pageIndex < numPages); i++, pageIndex++) {
              PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(this.pdfFile, pageIndex + 1);
              merger.add(pi);
            }
            int pageIndexEnd = pageIndex - 1;
            
            String name = makeName(pageIndexStart + 1, pageIndexEnd + 1, numPages);
            // With one page per part the label is a single padded number, e.g. page 4 of 12
            // becomes "04".
            if (this.pagesPerPdf == 1) {
              name = makeName(pageIndexStart + 1, numPages);
            }
            setProgress(name);
            File outFile = createTempFile(".pdf");
            merger.merge(outFile);
            this.addOutFileInfo(new OutFileInfo(outFile, name));         
            
            this.checkDiskSpaceLimit();
            
          } finally {
            // Each part's merger is closed even when merging fails; the source document is closed
            // in the outer finally.
            if (merger != null) {
              merger.close();
            }
          }          
        }
      }
    } finally {
      if (doc != null) {
        doc.close();
      }
    }
  } 
  
  protected void splitUsingSplitPoints() throws IOException {
    // Split points are 1-based numbers of the last page in each part, sorted so the parts come out
    // in page order.
    int[] splitPoints = StringHelper.parseIntList(this.splitPoints);
    Arrays.sort(splitPoints);
    PDDocument doc = null;
    try {
      doc = PDDocument.load(this.pdfFile);
      int numPages = doc.getNumberOfPages();
      // No split points means one output holding the whole document, saved the same way as the
      // single-part case.
      if (splitPoints.length == 0) {
        String name = makeName(1, numPages, numPages);
        setProgress(name);
        File outFile = createTempFile(".pdf");
        doc.setAllSecurityToBeRemoved(true);
        doc.save(outFile);
        this.addOutFileInfo(new OutFileInfo(outFile, name));
      } else {
        int[] splitPointsExt = new int[splitPoints.length + 1];
        System.arraycopy(splitPoints, 0, splitPointsExt, 0, splitPoints.length);
        splitPointsExt[splitPoints.length] = numPages; // eg. 3,5,8 => [3, 5, 8, num_pages]  
        // Holds the 0-based index of the last page already written; -1 makes the first part start
        // at page 1.
        int lastEndIndex = -1;
        // Example: 10 pages with points "3,5,5,12" gives [3,5,5,12,10], which produces "01-03" and
        // "04-05", skips the second 5 and the 12, then produces "06-10".
        for (int splitPoint : splitPointsExt) {
          // skip points that would give an empty part or pages past the end
          if (splitPoint <= lastEndIndex + 1 || splitPoint > numPages) {
            continue;
          }
          PdfPageMerger merger = null;
          try {
            merger = new PdfPageMerger();
            // A point p covers 1-based pages lastEndIndex+2 through p, because the end index is
            // p-1.
            int pageIndexStart = lastEndIndex + 1;
            int pageIndexEnd = splitPoint - 1;
            lastEndIndex = pageIndexEnd;
            
            String name = makeName(pageIndexStart + 1, pageIndexEnd + 1, numPages);
            setProgress(name);
            for (int pageIndex = pageIndexStart; pageIndex <= pageIndexEnd; pageIndex++) {
              PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(this.pdfFile, pageIndex + 1);
              merger.add(pi);
            }
            File outFile = createTempFile(".pdf");
            merger.merge(outFile);
            this.addOutFileInfo(new OutFileInfo(outFile, name));         
            
            this.checkDiskSpaceLimit();            
          } finally {
            if (merger != null) {
              merger.close();
            }
          }          
        } 
      }
    } finally {
      if (doc != null) {
        doc.close();
      }
    }    
  }
  
  /**
   * Sends pages 1, 3, 5… to an "odd" file and pages 2, 4… to an "even" file.
   */
  protected void splitUsingEvenOdd() throws IOException {
    PDDocument doc = null;
    try {
      doc = PDDocument.load(this.pdfFile);
      PdfPageMerger oddMerger = new PdfPageMerger();
      PdfPageMerger evenMerger = new PdfPageMerger();
      int numPages = doc.getNumberOfPages();
      for (int pageIndex = 0; pageIndex < numPages; pageIndex++) {
        PdfPageMerger.PageItem pi = new PdfPageMerger.PageItem(this.pdfFile, pageIndex + 1);
        // 0-based index 0 is page 1, so even indexes go to the odd merger.
        if (pageIndex % 2 == 0) {
          oddMerger.add(pi);
        } else {
          evenMerger.add(pi);
        }
      }
      // odd
      setProgress("odd");
      File oddOutFile = createTempFile(".pdf");
      oddMerger.merge(oddOutFile);
      this.addOutFileInfo(new OutFileInfo(oddOutFile, "odd"));
      oddMerger.close();
      // even
      if (numPages > 1) {
        setProgress("even");
        File evenOutFile = createTempFile(".pdf");
        evenMerger.merge(evenOutFile);
        this.addOutFileInfo(new OutFileInfo(evenOutFile, "even"));
      }
      evenMerger.close();
    } finally {
      if (doc != null) {
        doc.close();
      }
    }    
  }
  
  /**
   * Adds every page twice and crops each copy to one half, giving a single "halves" output with
   * twice as many pages as the source.
   */
  protected void splitUsingHalvePages() throws IOException {
    PDDocument doc = null;
    try {
      doc = PDDocument.load(this.pdfFile);
      int numPages = doc.getNumberOfPages();
      PdfPageMerger merger = null;
      try {
        merger = new PdfPageMerger();
        for (int pageIndex = 0; pageIndex < numPages; pageIndex++) {
          setProgress("" + (pageIndex + 1));
          PDPage page = doc.getPage(pageIndex);
          PDRectangle mediaBox = page.getMediaBox();
          // The crop order below checks this normalized rotation against 0, 180 and 270.
          int pageRot = PdfPageMerger.normRot(page.getRotation());
          PdfPageMerger.PageItem pi1 = new PdfPageMerger.PageItem(this.pdfFile, pageIndex + 1);
          merger.add(pi1);
          PdfPageMerger.PageItem pi2 = new PdfPageMerger.PageItem(this.pdfFile, pageIndex + 1);
          merger.add(pi2);
          // A media box taller than wide is split into top and bottom halves; wider or square
          // boxes are split into left and right, e.g. 612x792 at the origin gives a top box at y
          // 396 and a bottom box at y 0, each 396 high.
          if (mediaBox.getHeight() > mediaBox.getWidth()) {
            // vertical: top, bottom
            PDRectangle topCropBox = new PDRectangle(mediaBox.getLowerLeftX(), mediaBox.getLowerLeftY() + (mediaBox.getHeight() / 2.0f), 
                mediaBox.getWidth(), mediaBox.getHeight() / 2.0f);
            PDRectangle bottomCropBox = new PDRectangle(mediaBox.getLowerLeftX(), mediaBox.getLowerLeftY(),
                mediaBox.getWidth(), mediaBox.getHeight() / 2.0f);
            // With rotation 0 or 270 the top half becomes the first copy of the page; any other
            // rotation puts the bottom half first.
            if (pageRot == 0 || pageRot == 270) {
              pi1.cropBox = topCropBox;
              pi2.cropBox = bottomCropBox;
            } else {
              pi1.cropBox = bottomCropBox;
              pi2.cropBox = topCropBox;
            }
          } else {
            // horizontal: left, right
            PDRectangle leftCropBox = new PDRectangle(mediaBox.getLowerLeftX(), mediaBox.getLowerLeftY(), 
                mediaBox.getWidth() / 2.0f, mediaBox.getHeight());
            // Crop boxes are offset from the media box's lower-left corner, not from 0,0, so
            // shifted media boxes keep their halves.
            PDRectangle rightCropBox = new PDRectangle(mediaBox.getLowerLeftX() + (mediaBox.getWidth() / 2.0f), mediaBox.getLowerLeftY(),
                mediaBox.getWidth() / 2.0f, mediaBox.getHeight());
            // With rotation 180 or 270 the right half becomes the first copy; otherwise the left
            // half does.
            if (pageRot == 180 || pageRot == 270) {
              pi1.cropBox = rightCropBox;
              pi2.cropBox = leftCropBox;
            } else {
              pi1.cropBox = leftCropBox;
              pi2.cropBox = rightCropBox;
            }
          }          
        }
        File outFile = createTempFile(".pdf");
        merger.merge(outFile);
        this.addOutFileInfo(new OutFileInfo(outFile, "halves"));        
      } finally {
        if (merger != null) {
          merger.close();
        }
      }
    } finally {
      if (doc != null) {
        doc.close();
      }
    }
  }
  
  /**
   * Joins both padded ends with a hyphen, e.g. (3, 12, 120) gives "003-012".
   */
  public static String makeName(int startPage, int endPage, int total) {
    return makeName(startPage, total) + "-" + makeName(endPage, total);
  }

  /**
   * Zero-pads pageNum to the digit count of total for totals below 10000, e.g. (7, 45) gives "07";
   * totals of 10000 or more get no padding.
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
