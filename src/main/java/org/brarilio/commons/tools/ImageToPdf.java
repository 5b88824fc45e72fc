/*
 * Builds a new PDF with one page per image. Every addImage overload turns its input into a
 * PDImageXObject and ends in addImage(PDImageXObject, orientation, rotate, name). There
 * calcPageValues sizes the page and builds a transform from the EXIF orientation, and the image is
 * drawn through that transform. An extra page rotation is then applied and a bookmark may be
 * added. TIFF files give one page per frame. Size, orientation, dpi and bookmark settings are read
 * on each add, so they affect only images added after they are set; the document lives until
 * close.
 */
package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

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
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.StreamLogger;
import org.brarilio.commons.misc.PageSizeHelper;

public class ImageToPdf implements Closeable {

    /**
     * Compared with equals in calcPageValues; any other string acts like portrait, since neither
     * swap condition matches.
     */
    public static final String ORIENTATION_AUTO = "auto";
    public static final String ORIENTATION_LANDSCAPE = "landscape";
    public static final String ORIENTATION_PORTRAIT = "portrait";

    private PDDocument document = new PDDocument();
    private int dpi = 150;
    private PDRectangle pageSize = PDRectangle.A4;
    private String pageOrientation = ORIENTATION_PORTRAIT;

    /**
     * Off by default; even when on, a bookmark needs a non-empty name.
     */
    private boolean addBookmarks;
    /**
     * True fits each image to the width of pageSize; false sizes the page from the image's pixels
     * and dpi.
     */
    private boolean usePageSize = true;
    private Logger logger = new StreamLogger();

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setDpi(int dpi) {
        // Non-positive values are ignored, which keeps the dpi division in calcPageValues from
        // dividing by zero or giving negative sizes.
        if (dpi > 0)
            this.dpi = dpi;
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

    public void setPageSize(String pageSize) {
        setPageSize(PageSizeHelper.pageSizeToRect(pageSize, this.pageSize));
    }

    public void setPageOrientation(String pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public void setUsePageSize(boolean usePageSize) {
        this.usePageSize = usePageSize;
    }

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

    /**
     * Names ending in .tif or .tiff, in any letter case, are read frame by frame; anything else is
     * loaded whole by PDImageXObject.createFromFile.
     */
    public void addImage(File file, int rotate, String name) throws IOException {
        String fileNameLower = file.getName().toLowerCase();

        if (fileNameLower.endsWith(".tif") || fileNameLower.endsWith(".tiff")) {

            try (ImageInputStream imgIn = ImageIO.createImageInputStream(file)) {

                Iterator<ImageReader> iterator = ImageIO.getImageReaders(imgIn);
                // Only the first reader found is used; with no reader the file adds no pages and
                // throws nothing.
                if (iterator.hasNext()) {
                    ImageReader reader = iterator.next();
                    reader.setInput(imgIn);

                    int numImages = reader.getNumImages(true);
                    for (int imgIndex = 0; imgIndex < numImages; imgIndex++) {
                        try {
                            ImageTypeSpecifier imageType = reader.getRawImageType(imgIndex);
                            if (imageType != null) {
                                ColorModel cm = imageType.getColorModel();
                                int pixSize = cm.getPixelSize();

                                // One-bit frames are first embedded with the CCITT factory, and
                                // success skips the rest through continue; if that fails, the
                                // error is logged and the frame falls through to the raster path
                                // below.
                                if (pixSize == 1) {
                                    try {
                                        PDImageXObject imgObj = CCITTFactory.createFromFile(document, file, imgIndex);
                                        addImage(file, imgObj, rotate, makeName(name, imgIndex));
                                        continue;
                                    } catch (Exception e) {
                                        logException(e);
                                    }
                                }
                            }

                            // Decoded pixels are stored losslessly, so the frame keeps exact
                            // values at the cost of size.
                            BufferedImage bim = reader.read(imgIndex);
                            PDImageXObject imgObj = LosslessFactory.createFromImage(document, bim);
                            addImage(file, imgObj, rotate, makeName(name, imgIndex));
                        } catch (Exception e) {
                            // one page is corrupt, other pages could be ok
                            logException(e);
                        }
                    }
                }
            }
        } else {
            PDImageXObject imgObj = PDImageXObject.createFromFile(file.getPath(), document);
            addImage(file, imgObj, rotate, name);
        }
    }

    /**
     * The bitmap is encoded in the given format first, so dpi and quality take effect through
     * ImageIOUtil, and the resulting bytes are then embedded.
     */
    public void addImage(BufferedImage bim, String format, int dpi, float imageQuality, int rotate, String name) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ImageIOUtil.writeImage(bim, format, bout, dpi, imageQuality);
        addImage(bout.toByteArray(), rotate, name);
    }

    public void addImage(byte[] imageData, int rotate, String name) throws IOException {
        PDImageXObject xobj = PDImageXObject.createFromByteArray(document, imageData, name);
        // Orientation is 0 here because in-memory data has no file to read EXIF from.
        addImage(xobj, 0, rotate, name);
    }

    protected void addImage(File file, PDImageXObject imgObj, int rotate, String name) throws IOException {
        int orientation = 0;

        try {
            // A failed metadata read only loses the orientation correction; the image is still
            // added as stored.
            orientation = getExifOrientation(file);
        } catch (Exception e) {
            logException(e);
        }

        addImage(imgObj, orientation, rotate, name);
    }

    protected void addImage(PDImageXObject imgObj, int orientation, int rotate, String name) throws IOException {
        PageValues values = new PageValues();
        values.orientation = orientation;
        values.img = imgObj;
        values.imgWidth = values.img.getWidth();
        values.imgHeight = values.img.getHeight();
        calcPageValues(values);

        PDPage page = new PDPage(new PDRectangle(values.pageWidth, values.pageHeight));
        document.addPage(page);

        PDPageContentStream contentStream = new PDPageContentStream(document, page);
        // The matrix maps the drawn rectangle onto the page, turning or mirroring it for the EXIF
        // orientation.
        contentStream.transform(values.matrix);
        contentStream.drawImage(imgObj, 0, 0, values.scaledImgWidth, values.scaledImgHeight);
        contentStream.close();

        try {
            // The requested turn is added to the page's own rotation and normalized, so rotate -90
            // on a new page gives 270; 0 leaves the page as it is.
            if (rotate != 0) {
                rotate += page.getRotation();
                rotate = normRot(rotate);

                page.setRotation(rotate);
            }
        } catch (Exception e) {
            logException(e);
        }

        if (addBookmarks && name != null && !name.isEmpty()) {
            try {
                addBookmark(name, page);
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * Inserts the frame index before the last dot: "scan.tif" with index 2 gives "scan - 2.tif". A
     * name with no dot, or whose only dot comes first, gets the suffix at the end, so ".x" gives
     * ".x - 2".
     */
    protected String makeName(String name, int imgIndex) {
        int dotPos = name.lastIndexOf('.');

        if (dotPos > 0)
            return name.substring(0, dotPos) + " - " + imgIndex + name.substring(dotPos);
        else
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
     * Builds the placement matrix for an EXIF orientation value, where w and h are the width and
     * height the image is drawn with; 1 and any unlisted value give the identity. Each translate
     * moves the flipped or turned image back into the positive quadrant. For case 6, a point (x,
     * y) first shifts to (x - w, y) and then turns to (y, w - x), so a w-by-h image lands in an
     * h-by-w box.
     */
    public static Matrix matrixForOrientation(int orientation, float w, float h) {
        Matrix m = new Matrix();

        switch (orientation) {
            case 2: //flip along the vertical axis
                m.translate(w, 0);
                m.scale(-1, 1);
                break;
            case 3: //rotate 180 degrees
                m.translate(w, h);
                m.scale(-1, -1);
                break;
            case 4: //reflect along the horizontal axis
                m.translate(0, h);
                m.scale(1, -1);
                break;
            case 5: //90 degrees clockwise mirror along the horizontal axis
                m.rotate(Math.toRadians(90));
                m.translate(0, -h);
                m.translate(w, 0);
                m.scale(-1, 1);
                break;
            case 6: // 90° clockwise rotation
                m.rotate(Math.toRadians(-90));
                m.translate(-w, 0);
                break;
            case 7: //90 degrees counter-clockwise mirror along the horizontal axis
                m.rotate(Math.toRadians(-90));
                m.translate(-w, 0);
                m.translate(w, 0);
                m.scale(-1, 1);
                break;
            case 8: // 90° counter-clockwise rotation
                m.rotate(Math.toRadians(90));
                m.translate(0, -h);
                break;
        }

        return m;
    }

    /**
     * Only JPEG metadata is looked at; other formats, or a JPEG with no orientation tag, give 0,
     * which matrixForOrientation treats like 1. Errors from reading metadata reach the caller.
     */
    public static int getExifOrientation(File file) throws ImageReadException, IOException {
        ImageMetadata metadata = Imaging.getMetadata(file);

        if (metadata instanceof JpegImageMetadata) {
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
            final TiffField field = jpegMetadata.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);

            if (field != null) {
                return field.getIntValue();
            }
        }

        return 0;
    }

    private void addBookmark(String name, PDPage page) throws IOException {

        if (name == null || name.isEmpty()) {
            return;
        }

        // The outline is made on first use and stored in the catalog, so later bookmarks append to
        // it in page-adding order.
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();

        if (outline == null) {
            outline = new PDDocumentOutline();
            document.getDocumentCatalog().setDocumentOutline(outline);
        }

        name = FileHelper.removeExtension(name);
        // After the extension is removed, underscores become spaces: "scan_page" becomes "scan
        // page".
        name = name.replace('_', ' ');

        // A fit-width destination opens the page scaled to the window width.
        PDPageDestination dest = new PDPageFitWidthDestination();
        dest.setPage(page);

        PDOutlineItem bookmark = new PDOutlineItem();
        bookmark.setDestination(dest);
        bookmark.setTitle(name);
        outline.addLast(bookmark);
    }

    /**
     * Carries the inputs (orientation, image, pixel size) into calcPageValues and its results
     * back. The scaledImg sizes are the rectangle drawn before the matrix; the page sizes are the
     * shape after it.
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

    /**
     * Orientations 5 to 8 show the image turned by 90 degrees, so width and height are swapped
     * first and all sizing works on the shape as shown.
     */
    private void calcPageValues(PageValues values) {
        float imgWidth = values.imgWidth;
        float imgHeight = values.imgHeight;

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

            boolean isLandscapeMode = pageOrientation.equals(ORIENTATION_LANDSCAPE);
            boolean isAutoMode = pageOrientation.equals(ORIENTATION_AUTO);
            // Landscape always swaps the page sides; auto swaps only a portrait page, and only for
            // an image wider than tall.
            if (isLandscapeMode || (isAutoMode && imgWidth > imgHeight && pageWidth < pageHeight)) {
                float temp = pageWidth;
                pageWidth = pageHeight;
                pageHeight = temp;
            }

            // Only the page width is used: the image fills it and the height follows the aspect
            // ratio. For A4 portrait, about 595.28 wide, a 1000x2000 image gives ratio 2 and a
            // page of about 595.28 by 1190.56, taller than A4.
            float ratio = imgHeight / imgWidth;

            scaledImgWidth = pageWidth;
            scaledImgHeight = scaledImgWidth * ratio;
        } else {
            // Converts pixels to points: at 150 dpi a 1500-pixel side becomes 10 inches, that is
            // 10 times POINTS_PER_INCH.
            float dpiScale = PageSizeHelper.POINTS_PER_INCH / dpi;
            scaledImgWidth = imgWidth * dpiScale;
            scaledImgHeight = imgHeight * dpiScale;
        }

        // The page always matches the scaled image exactly, so there is no margin.
        values.pageWidth = scaledImgWidth;
        values.pageHeight = scaledImgHeight;

        if (values.orientation >= 5 && values.orientation <= 8) {
            // The matrix and drawn size use the unswapped shape, because the matrix turns it into
            // the shown shape set on the page.
            values.matrix = ImageToPdf.matrixForOrientation(values.orientation, scaledImgHeight, scaledImgWidth);
            values.scaledImgWidth = scaledImgHeight;
            values.scaledImgHeight = scaledImgWidth;
        } else {
            values.matrix = ImageToPdf.matrixForOrientation(values.orientation, scaledImgWidth, scaledImgHeight);
            values.scaledImgWidth = scaledImgWidth;
            values.scaledImgHeight = scaledImgHeight;
        }
    }
}
