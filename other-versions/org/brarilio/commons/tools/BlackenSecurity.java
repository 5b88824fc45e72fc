/*
 * Rasterizes PDF pages in place. Each selected page is rendered to an RGB bitmap at the set dpi
 * and encoded as a JPEG, and the page's resources and content are replaced by that single image.
 * The document outline is cleared first, and each page's annotations are removed. Rotation is
 * zeroed while the page is processed and then restored. A failure on one page goes to
 * handlePageError and the loop moves on to the next page.
 */
package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class BlackenSecurity
{
	private PDDocument 						doc;
	private int 							dpi 						= 150;
	private int 							imageQuality 				= 95;
	
	public BlackenSecurity(PDDocument doc) {
		this.doc = doc;
	}
	
	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}

	
	/**
	 * Maps any angle into 0..359, including negative ones; for example -90 gives ((-90 % 360) +
	 * 360) % 360 = 270.
	 */
	public static int normRot(int rot) {
		return ((rot % 360) + 360) % 360;
	}

	/**
	 * Handles an error that occurred while processing a page.
	 * Subclass can override.
	 * @param pageIndex
	 * @param error
	 */
	protected void handlePageError(int pageIndex, Throwable error) {
		error.printStackTrace();
	}

	public void apply(Set<Integer> pageIndexes) {
		
		doc.getDocumentCatalog().setDocumentOutline(null);
		
		int numPages = doc.getNumberOfPages();
		
		PDFRenderer pdfRenderer = new PDFRenderer(doc);

		for (int pageIndex = 0; pageIndex < numPages; ++pageIndex) {
			
			// A null set selects every page.
			if (pageIndexes == null || pageIndexes.contains(pageIndex)) {
				
				try {
					PDPage page = doc.getPage(pageIndex);
					
					// Remove annotations
					page.setAnnotations(null);

					int pageRot = normRot(page.getRotation());
					// Rendering with rotation 0 makes the bitmap match the unrotated media box
					// that the image is drawn over.
					page.setRotation(0);

					// Converts the 0..100 setting to the 0..1 range JPEGFactory takes, so 95
					// becomes 0.95.
					float normedImageQuality = imageQuality / 100.0f;

					BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
					
					PDImageXObject xObj = JPEGFactory.createFromImage(doc, bim, normedImageQuality, dpi);
				
					// drop the original images and fonts along with the content
					page.setResources(new PDResources());

			    	PDPageContentStream contentStream = new PDPageContentStream(doc, page);

					// draw the image over the whole media box
					PDRectangle mediaBox = page.getMediaBox();
					float imgX = mediaBox.getLowerLeftX();
					float imgY = mediaBox.getLowerLeftY();
					float imgW = mediaBox.getWidth();
					float imgH = mediaBox.getHeight();

					try {
						contentStream.drawImage(xObj, imgX, imgY, imgW, imgH);
					}
					finally {
						contentStream.close();
					}

					// Restoring the original angle keeps the page's displayed orientation
					// unchanged.
					page.setRotation(pageRot);
					
				}
				catch (Exception e) {
					handlePageError(pageIndex, e);
				}
			}
		}
	}
	
	public void apply() {
		apply(null);
	}
}
