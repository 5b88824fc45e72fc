/*
 * Builds a PDF in memory with one page per image. The public addImage overloads lead into the File
 * variant, which splits multi-page TIFFs into separate images and otherwise loads the file
 * directly. Each image then passes through the protected addImage, which sizes a page, draws the
 * image and may add a rotation and a bookmark. Page geometry comes from calcPageValues, which
 * combines the configured page size, orientation, dpi and usePageSize flag with the JPEG EXIF
 * orientation. All pages go into the one PDDocument created in the constructor, so setters only
 * affect images added after them, and save and close finish the work.
 */
package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.StreamLogger;

public class ImageToPdf implements Closeable {
		
	/**
	 * Accepted values for setPageOrientation; calcPageValues compares with equals, so matching is
	 * case-sensitive and any other string behaves like portrait.
	 */
	public static final String ORIENTATION_AUTO = "auto";
	public static final String ORIENTATION_LANDSCAPE = "landscape";
	public static final String ORIENTATION_PORTRAIT = "portrait";
	
	/**
	 * The single document that every page is added to; it is owned by this object and released by
	 * close.
	 */
	private PDDocument document;
	/**
	 * Only read when usePageSize is false, to convert image pixels to points.
	 */
	private int dpi;
	private PDRectangle pageSize;
	private String pageOrientation;
	private boolean addBookmarks;
	private boolean usePageSize;
	private Logger logger;
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Defaults are A4 portrait at 150 dpi, images scaled to the page width, no bookmarks, and
	 * logging through StreamLogger.
	 */
	public ImageToPdf() {
		document = new PDDocument();
		dpi = 150;
		pageSize = PDRectangle.A4;
		pageOrientation = "portrait";
		usePageSize = true;
		logger = new StreamLogger();
	}
	
	/**
	 * Zero or negative values are ignored, so the division by dpi in calcPageValues never sees
	 * them.
	 */
	public void setDpi(int dpi) {
		if (dpi > 0) {
			this.dpi = dpi;
		}
	}
	
	protected void logException(Exception e) {
		logger.log(e);
	}
	
	public void setAddBookmarks(boolean addBookmarks) {
		this.addBookmarks = addBookmarks;
	}
	
	public void setPageSize(PDRectangle pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Null, empty or unrecognised strings keep the current size; a string such as "1.2.3x5" still
	 * matches the size pattern, and Float.parseFloat then throws NumberFormatException.
	 */
	public void setPageSize(String pageSize) {
		PDRectangle rect = pageSizeToRect(pageSize);
		setPageSize(rect != null ? rect : this.pageSize);
	}
	
	/**
	 * Set page orientation. Possible values: "auto", "landscape", "portrait"
	 * @param pageOrientation
	 */
	public void setPageOrientation(String pageOrientation) {
		this.pageOrientation = pageOrientation;
	}
	
	public void setUsePageSize(boolean usePageSize) {
		this.usePageSize = usePageSize;
	}
	
	/**
	 * Maps any angle into 0..359, including negative ones, where Java's % keeps the sign: -90
	 * gives (-90 + 360) % 360 = 270, and 450 gives 90.
	 */
	public static int normRot(int rot) {
		return ((rot % 360) + 360) % 360;
	}
	
	public void addImage(String path) throws IOException {
		addImage(new File(path));
	}
	
	public void addImage(File file) throws IOException {
		addImage(file, 0);
	}
	
	public void addImage(File file, int rotate) throws IOException {
		addImage(file, rotate, file.getName());
	}
	
	public void addImage(File file, int rotate, String name) throws IOException {

		String fileNameLower = file.getName().toLowerCase();
		if (fileNameLower.endsWith(".tif") || fileNameLower.endsWith(".tiff")) {

			// Only the first reader found is used; a file that no reader recognises adds no pages
			// and raises nothing.
			try (ImageInputStream imgIn = ImageIO.createImageInputStream(file)) {
				Iterator<ImageReader> iterator = ImageIO.getImageReaders(imgIn);
				if (iterator.hasNext()) {
					ImageReader reader = iterator.next();
					reader.setInput(imgIn);
					// Passing true makes the reader scan the whole file, so every page of a
					// multi-page TIFF is counted.
					int numImages = reader.getNumImages(true);
					for (int imgIndex = 0; imgIndex < numImages; imgIndex++) {
						try {
							ImageTypeSpecifier imageType = reader.getRawImageType(imgIndex);
							if (imageType != null) {
								ColorModel cm = imageType.getColorModel();
								int pixSize = cm.getPixelSize();
								// 1-bit pages are embedded through CCITTFactory; if that throws,
								// the exception is logged and the page falls through to the
								// generic decode below.
								if (pixSize == 1) {
									try {
										// black-and-white TIFF's require different treatment 
										PDImageXObject imgObj = CCITTFactory.createFromFile(document, file, imgIndex);
										addImage(imgObj, file, rotate, makeName(name, imgIndex));
										// Skips the generic decode so the same page is not added
										// twice.
										continue;
									} catch (Exception e) {
										logException(e);
									}
								} 
							}
							
							BufferedImage bim = reader.read(imgIndex);
							PDImageXObject imgObj = LosslessFactory.createFromImage(document, bim);
							// Each page name gets its index, so page 2 of "scan.tif" becomes "scan
							// - 2.tif".
							addImage(imgObj, file, rotate, makeName(name, imgIndex));
						} catch (Exception e) {
							logException(e);
						}
					}
					reader.dispose();
				}
			}
		} else {		
			// Non-TIFF files are loaded whole, and any exception propagates to the caller.
			PDImageXObject imgObj = PDImageXObject.createFromFile(file.getPath(), document);
			addImage(imgObj, file, rotate, name);
		}
	}
	 
	/**
	 * Adds one page sized by calcPageValues, draws the image through the orientation matrix, then
	 * applies the extra rotation and the bookmark.
	 */
	protected void addImage(PDImageXObject imgObj, File file, int rotate, String name) throws IOException {

		PageValues values = new PageValues();
		int orientation = 0;

		// EXIF orientation is read from the file, not from the image object. Non-JPEG files, TIFF
		// pages included, get 0, and unreadable metadata is logged and also leaves 0, which draws
		// the image unrotated.
		try {
			orientation = getExifOrientation(file);
		} catch (Exception e) {
			logException(e);
		}
		values.orientation = orientation;
		values.img = imgObj;
		values.imgWidth = values.img.getWidth();
		values.imgHeight = values.img.getHeight();
		calcPageValues(values);
		PDPage page = new PDPage(new PDRectangle(values.pageWidth, values.pageHeight));
		document.addPage(page);
		// The matrix is applied before drawing, so the image is drawn at the origin with its
		// unswapped size and still lands oriented inside the page box.
		try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
			contentStream.transform(values.matrix);
			contentStream.drawImage(imgObj, 0, 0, values.scaledImgWidth, values.scaledImgHeight);
		}
		try {
			// Rotation is stored as the page's rotation value on top of any existing one and is
			// not drawn into the content; for example, -90 on a fresh page becomes 270.
			if (rotate != 0) {
				rotate += page.getRotation(); 
				rotate = normRot(rotate);
				page.setRotation(rotate);
			}
		} catch (Exception e) {
			logException(e);
		}
		
		// A failing bookmark is only logged, and the page stays in the document.
		if (addBookmarks && name != null && !name.isEmpty()) {
			try {
				addBookmark(name, page);
			} catch (Exception e) {
				logException(e);
			}
		}		
	}

	/**
	 * dotPos > 0 means a name whose only dot is its first character, such as ".tif", gets the
	 * suffix at the end: ".tif - 0".
	 */
	protected String makeName(String name, int imgIndex) {
		int dotPos = name.lastIndexOf('.');
		if (dotPos > 0) {
			return name.substring(0, dotPos) + " - " + imgIndex + name.substring(dotPos);
		}
		return name + " - " + imgIndex;
	}
	
	public PDDocument getDocument() {
		return document;
	}
	
	@Override
	public void close() throws IOException {
		document.close();
	}
	
	public void save(File output) throws IOException {
		document.save(output);
	}
	
	/**
	 * Orientations outside 2..8, including 0 and 1, leave the identity. In cases 2 to 4,
	 * translating by w and/or h moves the mirrored box back to x 0..w and y 0..h.
	 */
	public static Matrix matrixForOrientation(int orientation, float w, float h) {
		Matrix m = new Matrix();

		switch (orientation) {

			// 1. identity

			// 2. horizontal flip
			case 2:
				m.translate(w, 0);
				m.scale(-1, 1);
				break;

			// 3. 180 deg rotation
			case 3:
				m.translate(w, h);
				m.scale(-1, -1);
				break;

			// 4. vertical flip
			case 4:
				m.translate(0, h);
				m.scale(1, -1);
				break;

			// 5. vertical flip + 90 deg rotation
			case 5:
				m.rotate(Math.toRadians(90));
				m.translate(0, -h);
				m.translate(w, 0);
				m.scale(-1, 1);
				break;

			// 6. 90 deg rotation
			case 6:
				m.rotate(Math.toRadians(-90));
				m.translate(-w, 0);
				break;

			// 7. horizontal flip + 90 deg rotation
			case 7:
				m.rotate(Math.toRadians(-90));
				m.translate(-w, 0);
				m.translate(w, 0);
				m.scale(-1, 1);
				break;

			// 8. 90 deg CW rotation
			case 8:
				m.rotate(Math.toRadians(90));
				m.translate(0, -h);
				break;
		}
		return m;
	}	
	
	/**
	 * A null result or non-JPEG metadata fails the instanceof check, and a JPEG without the
	 * orientation tag also gives 0.
	 */
	public static int getExifOrientation(File file) throws ImageReadException, IOException {
		
		// jpeg: inspect exif-metadata
		ImageMetadata metadata = Imaging.getMetadata(file);

		if (metadata instanceof JpegImageMetadata) {
			JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
			TiffField field = jpegMetadata.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);
			if (field != null) {
				return field.getIntValue();
			}
		}
		
		return 0;
	}

	/**
	 * The outline is created on first use, and each bookmark is appended, so bookmarks follow the
	 * order in which pages were added. Each one opens its page fit to the width, and its title has
	 * underscores turned into spaces after FileHelper.removeExtension.
	 */
	private void addBookmark(String name, PDPage page) throws IOException {

		if (name == null || name.isEmpty()) {
			return;
		}
		
		PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
		if (outline == null) {
			outline = new PDDocumentOutline();
			document.getDocumentCatalog().setDocumentOutline(outline);
		}

		name = FileHelper.removeExtension(name);
		name = name.replace('_', ' ');		
		
		PDPageDestination dest = new PDPageFitWidthDestination();
		dest.setPage(page);
		PDOutlineItem bookmark = new PDOutlineItem();
		bookmark.setDestination(dest);
		bookmark.setTitle(name);
		outline.addLast(bookmark);
	}
	
	/**
	 * Carries one page's inputs, set by addImage, and its outputs, set by calcPageValues.
	 */
	private static class PageValues {
		int orientation;
		PDImageXObject img;
		float imgWidth;
		float imgHeight;
		Matrix matrix;
		float scaledImgWidth;
		float scaledImgHeight;
		float pageWidth;
		float pageHeight;
	}
	
	private void calcPageValues(PageValues values) {
		
		float imgWidth = values.imgWidth;
		float imgHeight = values.imgHeight;

		// For rotated images we must permute width and height
		//
		if (values.orientation >= 5 && values.orientation <= 8) {
			float temp = imgWidth;
			imgWidth = imgHeight;
			imgHeight = temp;
		}
		
		float scaledImgWidth;
		float scaledImgHeight;		
				
		if (usePageSize) {					

			float pageWidth = pageSize.getWidth();
			float pageHeight = pageSize.getHeight();
					
			boolean isLandscapeMode = pageOrientation.equals(ImageToPdf.ORIENTATION_LANDSCAPE);
			boolean isAutoMode = pageOrientation.equals(ImageToPdf.ORIENTATION_AUTO);
			// In auto mode, a wide image on a portrait size swaps the page to landscape: a
			// 1000x500 image on A4 gets a page width of about 842 instead of 595.
			if (isLandscapeMode || (isAutoMode && imgWidth > imgHeight && pageWidth < pageHeight)) {
				float temp = pageWidth; 
				pageWidth = pageHeight;
				pageHeight = temp;
			}

			// Scale images to the page width
			//
			float ratio = imgHeight / imgWidth;
			scaledImgWidth = pageWidth;
			scaledImgHeight = scaledImgWidth * ratio;
		
		} else {
			// At 150 dpi the scale is 72 / 150 = 0.48, so 1500x1000 pixels become a 720 x 480
			// point page.
			float dpiScale = POINTS_PER_INCH / dpi;
			scaledImgWidth = imgWidth * dpiScale;
			scaledImgHeight = imgHeight * dpiScale;
		}

		values.pageWidth = scaledImgWidth;
		values.pageHeight = scaledImgHeight;

		// For orientations 5 to 8 the drawing uses the unswapped size, and the matrix turns it
		// into the page box. A 1000x500 image tagged 6 on A4 is sized as 500x1000, giving a
		// 595x1190 page, and is then drawn at 1190x595.
		if (values.orientation >= 5 && values.orientation <= 8) {
			values.matrix = matrixForOrientation(values.orientation, scaledImgHeight, scaledImgWidth);
			values.scaledImgWidth = scaledImgHeight;
			values.scaledImgHeight = scaledImgWidth;
		} else {
			values.matrix = matrixForOrientation(values.orientation, scaledImgWidth, scaledImgHeight);
			values.scaledImgWidth = scaledImgWidth;
			values.scaledImgHeight = scaledImgHeight;
		}
	}	

    /**
     * Width x height, each with an optional unit; spaces are removed and the text lower-cased
     * before matching.
     */
    public static Pattern pageSizePattern = Pattern.compile("([0-9.]+)(mm|inch|pt)?x([0-9.]+)(mm|inch|pt)?", Pattern.CASE_INSENSITIVE);
    
    public final static float POINTS_PER_INCH = 72;
    
    /**
     * 72 points per inch divided by 25.4 mm per inch.
     */
    public final static float POINTS_PER_MM = 2.8346457F;
    
	/**
	 * A missing unit means millimetres; other units throw, although pageSizePattern only lets mm,
	 * inch and pt through.
	 */
	public static float numToPt(float num, String unit) {
		if (unit == null || unit.isEmpty()) {
			return num * POINTS_PER_MM;
		}		
		if (unit.equalsIgnoreCase("pt")) {
			return num;
		}
		if (unit.equalsIgnoreCase("mm")) {
			return num * POINTS_PER_MM;
		}
		if (unit.equalsIgnoreCase("inch")) {
			return num * POINTS_PER_INCH;
		}
		throw new RuntimeException("Unsupported unit: " + unit);
	}
    
    /**
     * Named sizes are matched case-insensitively before the numeric pattern is tried.
     */
    public static PDRectangle pageSizeToRect(String pageSize) {
    	if (pageSize == null || pageSize.isEmpty()) {
    		return null;
    	}
    	// check on predefined page sizes
    	//
    	if ("letter".equalsIgnoreCase(pageSize)) {
    		return PDRectangle.LETTER;
    	} else if ("legal".equalsIgnoreCase(pageSize)) {
    		return PDRectangle.LEGAL;
    	} else if ("A0".equalsIgnoreCase(pageSize)) {
    		return PDRectangle.A0;
    	} else if ("A1".equalsIgnoreCase(pageSize)) {
    		return PDRectangle.A1;
    	} else if ("A2".equalsIgnoreCase(pageSize)) {
    		return PDRectangle.A2;
    	} else if ("A3".equalsIgnoreCase(pageSize)) {
    		return PDRectangle.A3;
    	} else if ("A4".equalsIgnoreCase(pageSize)) {
    		return PDRectangle.A4;
    	} else if ("A5".equalsIgnoreCase(pageSize)) {
    		return PDRectangle.A5;
    	} else if ("A6".equalsIgnoreCase(pageSize)) {
    		return PDRectangle.A6;
    	}
    	
		Matcher matcher = pageSizePattern.matcher(pageSize.toLowerCase().replaceAll(" ", ""));
		if (matcher.matches()) {
			String w = matcher.group(1);
			String wUnit = matcher.group(2);
			String h = matcher.group(3);
			String hUnit = matcher.group(4);
			
			// A unit given on only one side applies to both sides: "8.5x11inch" gives 612 x 792
			// points, and "210x297" uses mm for both, about 595.3 x 841.9 points.
			float wpt = numToPt(Float.parseFloat(w), wUnit == null ? hUnit : wUnit);
			float hpt = numToPt(Float.parseFloat(h), hUnit == null ? wUnit : hUnit);
			
	    	return new PDRectangle(wpt, hpt);			
		}
		
		return null;
    }
}
