package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

/**
 * Rebuilds the input PDF from page images. Each page is rendered at dpi and added to ImageToPdf as
 * whichever of JPEG or PNG is smaller.
 */
public class SecurePdfGenerator {

	private File input;
	private int dpi = 150;
	private float imageQuality = 0.85f;
	private String imageColorType;

	public SecurePdfGenerator(File input) {
		this.input = input;

	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public void setImageQuality(int imageQuality) {
		// Takes a percentage, so 85 becomes 0.85f.
		this.imageQuality = imageQuality / 100f;
	}

	public void setImageQuality(float imageQuality) {
		this.imageQuality = imageQuality;
	}

	public void setImageColorType(String colorType) {
		this.imageColorType = colorType;
	}

	/**
	 * Override this method to write log messages elsewhere.
	 * @param message to write to the log
	 */
	protected void log(String message)
	{
		System.out.println(message);
	}

	/**
	 * Override this method to show progress to the user.
	 * @param page current page number
	 * @param numPages total number of pages
	 */
	protected void progress(int page, int numPages)
	{
		log("Processing page: " + page + " of " + numPages);
	}

	protected File createTempFile(String suffix) throws IOException
	{
		File tmp = File.createTempFile("createSecurePdf_", suffix);
		// Catches files the normal path does not delete, such as an image left behind when adding
		// it fails.
		tmp.deleteOnExit();

		return tmp;
	}

	/**
	 * Override this method if you want to skip errors or rethrow the exceptions.
	 * By default failing pages are skipped silently.
	 * @param page the 1-based page number that failed
	 * @param ex the exception raised while processing the page
	 */
	protected void handlePageException(int page, Exception ex)
	{
	}

	private File determineBestFile(BufferedImage image) throws IOException
	{
		PDDocument tmpDoc = new PDDocument();
		// write jpeg
		File outFileJpg = createTempFile(".jpg");
		ImageIOUtil.writeImage(image, outFileJpg.getPath(), dpi, imageQuality);	
		PDImageXObject xobjJpg = PDImageXObject.createFromFileByExtension(outFileJpg, tmpDoc);
		long fileSizeJpg = outFileJpg.length();
		long pdfSizeJpg = xobjJpg.getCOSObject().getLength();
		xobjJpg = null; // clear memory
		
		File outFilePng = createTempFile(".png");
		ImageIOUtil.writeImage(image, outFilePng.getPath(), dpi);	
		PDImageXObject xobjPng = PDImageXObject.createFromFileByExtension(outFilePng, tmpDoc);
		long fileSizePng = outFilePng.length();
		long pdfSizePng = xobjPng.getCOSObject().getLength();		
		xobjPng = null; // clear memory
		
		tmpDoc.close();
		tmpDoc = null;
		
		log(String.format("JPG file size=%d; PNG file size=%d", fileSizeJpg, fileSizePng));
		log(String.format("JPG PDF size=%d; PNG PDF size=%d", pdfSizeJpg, pdfSizePng));
		
		// Compares the encoded stream length inside a PDF, not the file size. A tie keeps the
		// JPEG.
		if (pdfSizePng < pdfSizeJpg) {
			log("Choosing PNG file");
			outFileJpg.delete();
			
			return outFilePng;
		}
		else {
			log("Choosing JPG file");
			outFilePng.delete();
			
			return outFileJpg;
		}
		
	}
	
	public void generate(File output) throws IOException {		
		String imageColorType = this.imageColorType;
		// Null or any value other than rgb or gray (case ignored) falls back to rgb.
		if (imageColorType == null || (!imageColorType.equalsIgnoreCase("rgb") && !imageColorType.equalsIgnoreCase("gray"))) {
			imageColorType = "rgb";
		}
		ImageType imgType = imageColorType.equalsIgnoreCase("gray") ? ImageType.GRAY : ImageType.RGB;
		
		PDDocument doc = null;
		ImageToPdf imgToPdf = null;
		try {
			imgToPdf = new ImageToPdf();
			imgToPdf.setDpi(dpi);
			imgToPdf.setUsePageSize(false);

			doc = PDDocument.load(input);
			int numPages = doc.getNumberOfPages();
			PDFRenderer pdfRenderer = new PDFRenderer(doc);
			for (int pageIndex = 0; pageIndex < numPages; ++pageIndex) {
				int page = pageIndex + 1;
				try {
					progress(page, numPages);
					BufferedImage image = pdfRenderer.renderImageWithDPI(pageIndex, dpi, imgType);
					File imgFile = determineBestFile(image);
					imgToPdf.addImage(imgFile);
					
					imgFile.delete();
				}
				catch (Exception e) {
					handlePageException(page, e);
				}
			}
			
			imgToPdf.save(output);
		}
		finally {
			// Both are closed even when loading, rendering or saving throws.
			IOUtils.closeQuietly(imgToPdf);
			IOUtils.closeQuietly(doc);
		}
	}

}
