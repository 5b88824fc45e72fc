/*
 * Loads a PDF, improves the single image drawn on each qualifying page and writes the result to
 * another file. optimizePdf collects images through FindUsedPageImagesEngine. optimizePdfImage
 * then decodes each image, optionally deskews it and removes its background, turns it gray when
 * all pixels are gray, and re-encodes it as PNG or JPEG. replaceImage writes the new encoding into
 * the existing image stream, so every page that uses that object sees the change. The deskew,
 * maxSkewAngle and removeBackground settings are read for every image.
 */
package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.StreamLogger;

public class OcrPdfOptimize {

    /**
     * In degrees; the default 0 makes every non-zero skew angle too large, so nothing is deskewed
     * until this is set.
     */
    protected double maxSkewAngle;
    protected boolean removeBackground;
    protected boolean deskew;
    protected Logger logger = new StreamLogger();


    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setMaxSkewAngle(double maxSkewAngle) {
        this.maxSkewAngle = maxSkewAngle;
    }

    public void setRemoveBackground(boolean removeBackground) {
        this.removeBackground = removeBackground;
    }

    public void setDeskew(boolean deskew) {
        this.deskew = deskew;
    }

    /**
     * Tried from best to worst quality; the first result that is small enough is kept.
     */
    protected static final float[] jpgQualitySteps = {0.95f, 0.85f, 0.75f, 0.65f, 0.55f, 0.45f};

    protected void log(String text) {
        logger.log(text);
    }

    protected void log(Exception e) {
        logger.logErr(e);
    }

    /**
     * Copies the still-encoded bytes of src into dest's stream, then replaces dest's dictionary
     * with src's, so the filter, size and color entries describe the new data while dest stays the
     * same object.
     */
    protected void replaceImage(PDImageXObject src, PDImageXObject dest) throws IOException {
        InputStream in = src.getCOSObject().createRawInputStream();
        OutputStream out = dest.getCOSObject().createRawOutputStream();
        IOUtils.copy(in, out);
        in.close();
        out.close();
        dest.getCOSObject().clear();
        dest.getCOSObject().addAll(src.getCOSObject());
    }

    protected void replaceImageContentJpg(PDImageXObject img, BufferedImage bim) throws IOException {
        long originalSize = img.getCOSObject().getLength();
        PDDocument tempDoc = new PDDocument();
        PDImageXObject tempImg = null;

        // Stops at the first quality whose size is under 110% of the original: for 100000 bytes
        // the limit is 100000 + 10000 = 110000. If no step gets under it, the last step, 0.45, is
        // used.
        for (float f : jpgQualitySteps) {
            log("JPG quality: " + f);

            // The array is never empty, so tempImg is set once the loop ends.
            tempImg = JPEGFactory.createFromImage(tempDoc, bim, f, 144);

            long newSize = tempImg.getCOSObject().getLength();

            if (newSize < originalSize + originalSize / 10) {
                break;
            }
        }

        replaceImage(tempImg, img);
        // tempDoc only holds the temporary image and is closed after its data has been copied.
        tempDoc.close();
    }

    protected void replaceImageContentPng(PDImageXObject img, BufferedImage bim) throws IOException {
        PDDocument tempDoc = new PDDocument();
        PDImageXObject tempImg = LosslessFactory.createFromImage(tempDoc, bim);
        replaceImage(tempImg, img);
        tempDoc.close();
    }

    protected static class FindUsedPageImagesEngine extends PDFStreamEngine {

        /**
         * One entry per drawing of an image, so an image drawn twice appears twice.
         */
        public ArrayList<PDImageXObject> imageXObjects = new ArrayList<>();

        protected FindUsedPageImagesEngine() {
            addOperator(new DrawObject() {

                @Override
                public void process(Operator operator, List<COSBase> arguments) throws IOException {
                    super.process(operator, arguments);

                    COSBase base0 = arguments.get(0);
                    // Only a name operand can refer to a resource; anything else is ignored.
                    if (!(base0 instanceof COSName)) {
                        return;
                    }

                    COSName name = (COSName) base0;
                    if (context.getResources().isImageXObject(name)) {
                        PDImageXObject imgObj = (PDImageXObject) context.getResources().getXObject(name);
                        imageXObjects.add(imgObj);
                    }
                }
            });
        }

        public static ArrayList<PDImageXObject> findForPage(PDPage page) throws IOException {
            FindUsedPageImagesEngine processor = new FindUsedPageImagesEngine();
            processor.processPage(page);
            return processor.imageXObjects;
        }
    }

    protected ArrayList<PDImageXObject> collectOptimizeableImageXObjects(PDDocument doc) {
        HashSet<Integer> objIds = new HashSet<>();
        ArrayList<PDImageXObject> imageXObjects = new ArrayList<>();

        for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); pageIndex++) {
            try {
                PDPage page = doc.getPage(pageIndex);
                ArrayList<PDImageXObject> images = FindUsedPageImagesEngine.findForPage(page);

                // Only pages that draw exactly one image qualify; pages with none or several are
                // logged and skipped.
                if (images.size() == 1) {
                    PDImageXObject imgXObj = images.get(0);

                    // Deduplicated by the identity of the underlying COS stream, so an image
                    // shared by several pages is optimized once.
                    int objId = System.identityHashCode(imgXObj.getCOSObject());

                    if (!objIds.contains(objId)) {
                        objIds.add(objId);
                        imageXObjects.add(imgXObj);
                    }
                } else {
                    log("Skipping page " + (pageIndex + 1) + "; images collected: " + images.size());
                }
            } catch (Exception e) {
                log(e);
            }
        }

        return imageXObjects;
    }

    /**
     * Unlike the scan above, takes every image listed in each page's resources, whether drawn or
     * not, and ignores how many a page has.
     */
    protected ArrayList<PDImageXObject> collectImageXObjects(PDDocument doc) {
        HashSet<Integer> objIds = new HashSet<>();
        ArrayList<PDImageXObject> imageXObjects = new ArrayList<>();

        for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); pageIndex++) {
            try {
                PDResources res = doc.getPage(pageIndex).getResources();

                for (COSName name : res.getXObjectNames()) {
                    PDXObject xObject = res.getXObject(name);
                    if (xObject instanceof PDImageXObject) {
                        PDImageXObject imgXObj = (PDImageXObject) xObject;
                        int objId = System.identityHashCode(imgXObj.getCOSObject());

                        if (!objIds.contains(objId)) {
                            objIds.add(objId);
                            imageXObjects.add(imgXObj);
                        }
                    }
                }

            } catch (Exception e) {
                log(e);
            }
        }

        return imageXObjects;
    }

    protected void optimizePdfImage(PDImageXObject img) throws IOException {
        String suffix = img.getSuffix();

        if (suffix == null) {
            log("Skip, image suffix is null");
            return;
        } else if (!suffix.equals("png") && !suffix.equals("jpg")) {
            log("Skip, suffix not supported: " + suffix);
            return;
        } else if (img.getCOSObject().getItem(COSName.MASK) != null) {
            log("Skip, image has a mask");
            return;
        } else if (img.getCOSObject().getItem(COSName.SMASK) != null) {
            log("Skip, image has a smask");
            return;
        }

        BufferedImage bim = img.getOpaqueImage();

        BufferedImage optimized = bim;

        if (deskew) {
            ImageDeskew imageDeskew = new ImageDeskew(optimized);
            double imageSkewAngle = imageDeskew.getSkewAngle();

            log(String.format("Skew angle: %.2f deg", imageSkewAngle));

            // The angle, positive or negative, is undone by rotating by its negation; exactly 0
            // leaves the image as it is.
            if (imageSkewAngle != 0) {

                // don't rotate if the skew angle exceeds the allowed maximum
                if (Math.abs(imageSkewAngle) > maxSkewAngle) {
                    log("Skew angle to large: " + imageSkewAngle);
                } else {
                    optimized = ImageDeskew.rotateImage(optimized, -imageSkewAngle);
                }
            }
        }

        if (removeBackground) {
            optimized = ImageUtils.removeBackground(optimized);
        }

        // Compared by reference: the image is re-encoded only if deskewing or background removal
        // returned a different object.
        if (optimized == bim) {
            return; // no changes
        }

        // Checked after the other steps, on the final pixels.
        if (ImageUtils.isAllGray(optimized)) {
            optimized = ImageUtils.toGray(optimized);
        }

        // The encoding family is kept: PNG stays lossless, while JPEG goes through the quality
        // search.
        if (suffix.equals("png")) {
            replaceImageContentPng(img, optimized);
        } else {
            replaceImageContentJpg(img, optimized);
        }
    }

    public void optimizePdf(File input, File output) throws IOException {
        log("Start");

        try (PDDocument doc = PDDocument.load(input)) {
            ArrayList<PDImageXObject> imageXObjects = collectOptimizeableImageXObjects(doc);
            log("Images collected: " + imageXObjects.size());

            if (imageXObjects.size() > 0) {
                int currentImage = 1;

                for (PDImageXObject obj : imageXObjects) {
                    log("Processing image: " + currentImage + "/" + imageXObjects.size());

                    try {
                        // A failure on one image is logged and the rest still run; the document is
                        // saved either way.
                        optimizePdfImage(obj);
                    } catch (Exception e) {
                        log(e);
                    }

                    currentImage++;
                }
                currentImage = 0;
            }

            doc.save(output);
        } finally {
            // Logged even when loading or saving throws.
            log("Done");
        }
    }
}
