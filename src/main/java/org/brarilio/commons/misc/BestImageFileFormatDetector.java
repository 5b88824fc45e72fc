package org.brarilio.commons.misc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.NullLogger;

/**
 * Helper class that can figure out whether a given image is saved best
 * in JPEG or PNG format.
 */
public class BestImageFileFormatDetector {

	/**
	 * Image to analyze.
	 */
	private BufferedImage bim;

	/**
	 * Optional logger for status and debug output.
	 */
	private Logger logger = new NullLogger();

	/**
	 * Image quality to use for generated JPEG files (0.0-1.0).
	 */
	private float imgQuality = 0.95f;

	/**
	 * Generated image data.
	 */
	private byte[] imageData;

	/**
	 * The image resolution in dots per inch.
	 */
	private int dpi = -1;

	/**
	 * Initialize the analyzer with the given image.
	 *
	 * @param bim The image to analyze.
	 */
	public BestImageFileFormatDetector(BufferedImage bim) {
		this.bim = bim;
	}

	/**
	 * Initialize the analyzer with the given image and given dpi value.
	 *
	 * @param bim The image to analyze.
	 * @param dpi The dpi value of this image/the rasterizer used to rasterize this image.
	 *   Written into the generated image files.
	 */
	public BestImageFileFormatDetector(BufferedImage bim, int dpi) {
		this.bim = bim;
		this.dpi = dpi;
	}

	public float getImgQuality() {
		return imgQuality;
	}

	public void setImgQuality(float imgQuality) {
		this.imgQuality = imgQuality;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Stays null until detect() has run.
	 */
	public byte[] getImageData() {
		return imageData;
	}

	public int getDpi() {
		return dpi;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	/**
	 * Try to detect the best method to store the given image in the resulting
	 * document. Either in JPG or PNG.
	 *
	 * @return Either `jpg` or `png`.
	 * @throws IOException If there is a problem with ImageIO.
	 */
	public String detect() throws IOException {

		// create an empty temp document which is used
		// to create temp image objects
		PDDocument tmpDoc = new PDDocument();

		// get JPG file size and PDF size (including metadata)
		ByteArrayOutputStream outJpg = new ByteArrayOutputStream();
		ImageIOUtil.writeImage(bim, "jpg", outJpg, dpi, imgQuality);
		byte[] outJpgBytes = outJpg.toByteArray();
		PDImageXObject xobjJpg = PDImageXObject.createFromByteArray(tmpDoc, outJpgBytes, null);
		long fileSizeJpg = outJpgBytes.length;
		// The choice is made on the length of the stream PDFBox would embed, which may differ from
		// the encoded file size logged alongside it.
		long pdfSizeJpg = xobjJpg.getCOSObject().getLength();
		// Dropping these references lets the JPG stream and XObject be collected before the PNG
		// pass; outJpgBytes is kept because it may become imageData.
		xobjJpg = null;
		outJpg = null;

		logger.log(String.format("JPG file size=%d; JPG PDF size=%d", fileSizeJpg, pdfSizeJpg));

		// get PNG file size and PDF size (including metadata)
		ByteArrayOutputStream outPng = new ByteArrayOutputStream();
		ImageIOUtil.writeImage(bim, "png", outPng, dpi);
		byte[] outPngBytes = outPng.toByteArray();
		PDImageXObject xobjPng = PDImageXObject.createFromByteArray(tmpDoc, outPngBytes, null);
		long fileSizePng = outPngBytes.length;
		long pdfSizePng = xobjPng.getCOSObject().getLength();
		xobjPng = null;
		outPng = null;

		logger.log(String.format("PNG file size=%d; PNG PDF size=%d", fileSizePng, pdfSizePng));

		// close temp doc
		tmpDoc.close();
		tmpDoc = null;

		// choose the best option
		if ( pdfSizePng < pdfSizeJpg ) {
			// imageData always holds the bytes of the format that is returned, so callers can
			// embed them without encoding the image again.
			imageData = outPngBytes;
			return "png";
		}

		// default to JPG if both are equal
		imageData = outJpgBytes;
		return "jpg";

	}

}
