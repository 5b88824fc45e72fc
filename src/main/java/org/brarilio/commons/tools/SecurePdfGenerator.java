/*
 * Renders each page of the input PDF to an image at the set DPI and color type.
 * BestImageFileFormatDetector then encodes each image at the set quality, and ImageToPdf collects
 * the images into a new PDF that is written to the output file. If a page fails, the error goes to
 * handlePageException and the other pages go on. Configure through the setters before calling
 * generate().
 */
package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.NullLogger;
import org.brarilio.commons.misc.BestImageFileFormatDetector;

public class SecurePdfGenerator {
  
  private File input;
  private int dpi = 150;
  private float imageQuality = 0.95f; // 0.0,...,1.0
  private String imageColorType = "rgb";
  private Logger logger = new NullLogger();

  public SecurePdfGenerator(File input) {
    this.input = input;
  }

  public void setDpi(int dpi) {
    this.dpi = dpi;
  }

  /**
   * Treats the argument as a percentage, e.g. 85 becomes 0.85f, while the float overload stores
   * its value as given.
   */
  public void setImageQuality(int imageQuality) {
    this.imageQuality = imageQuality / 100.0f;
  }
  
  public void setImageQuality(float imageQuality) {
    this.imageQuality = imageQuality;
  }

  public void setImageColorType(String colorType) {
    this.imageColorType = colorType;
  }

  public Logger getLogger() {
    return logger;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }
    
  protected void progress(int page, int numPages) {
    logger.log("Processing page: " + page + " of " + numPages);
  }
  
  protected void handlePageException(int page, Exception ex) {
    logger.logErr(ex);
  }
  
  /**
   * Only "gray", in any letter case, gives grayscale; null or any other value gives RGB.
   */
  private ImageType imageTypeFromImageColorType() {
    if (imageColorType == null) {
      return ImageType.RGB;
    }
    if (imageColorType.equalsIgnoreCase("gray")) {
      return ImageType.GRAY;
    } else {
      return ImageType.RGB;
    }
  }
  
  public void generate(File output) throws IOException {
    ImageType imgType = imageTypeFromImageColorType();
    PDDocument doc = null;
    ImageToPdf imgToPdf = null;
    try {
      imgToPdf = new ImageToPdf();
      imgToPdf.setDpi(dpi);
      imgToPdf.setUsePageSize(false);
      doc = PDDocument.load(input);
      int numPages = doc.getNumberOfPages();
      PDFRenderer pdfRenderer = new PDFRenderer(doc);
      for (int pageIndex = 0; pageIndex < numPages; pageIndex++) {
        int page = pageIndex + 1;
        try {
          progress(page, numPages);
          // The renderer takes the 0-based index, while progress and error reports use the 1-based
          // page number.
          BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, dpi, imgType);
          // best effort format detection
          BestImageFileFormatDetector imgFormatDetector = new BestImageFileFormatDetector(bim, dpi);
          imgFormatDetector.setLogger(logger);
          imgFormatDetector.setImgQuality(imageQuality);
          imgFormatDetector.detect();
          byte[] imgData = imgFormatDetector.getImageData();
          imgToPdf.addImage(imgData, 0, null);
        } catch (Exception e) {
          handlePageException(page, e);
        }
      }
      // The output is saved even if every page failed.
      imgToPdf.save(output);
    } finally {
      // Both objects are closed on success or failure, and closeQuietly skips nulls left by an
      // early failure.
      IOUtils.closeQuietly(imgToPdf);
      IOUtils.closeQuietly(doc);
    }    
  }
  
}
