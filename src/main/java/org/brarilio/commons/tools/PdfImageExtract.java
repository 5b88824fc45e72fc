/*
 * Writes each image XObject used by a PDF's pages to its own file, recursing into form XObjects,
 * and keeps the list of files produced. extractImages loads the document and walks each page's
 * resources, and a shared seen set skips resources, forms and images already handled. A failure on
 * one XObject is counted and passed to handleException without stopping the rest. Each image is
 * either copied as its raw JPEG or JPEG 2000 stream or decoded and re-encoded through ImageIO. The
 * choice depends on its format, masks, colour space and the three flags. Subclasses name files
 * through makeImageFile and may react to each kept file in outputFileAdded.
 */
package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.StreamLogger;

public abstract class PdfImageExtract {
    private File pdfFile;
    /**
     * Kept files in the order written; getImgFiles returns this list itself.
     */
    private ArrayList<File> outFiles = new ArrayList<>();
    private int errCnt;
    private HashSet<COSObjectable> seenObjects = new HashSet<>();
    /**
     * By default plain JPEG streams are copied as stored, JPEG 2000 streams are not, and decoded
     * JPEG 2000 images are re-encoded as JPEG.
     */
    private boolean passJpg = true;
    private boolean passJp2 = false;
    private boolean jp2ToJpg = true;
    private Logger logger = new StreamLogger();

    public PdfImageExtract(File pdfFile) {
        this.pdfFile = pdfFile;
    }

    public void setPassJpg(boolean passJpg) {
        this.passJpg = passJpg;
    }

    public void setPassJp2(boolean passJp2) {
        this.passJp2 = passJp2;
    }

    public void setJp2ToJpg(boolean jp2ToJpg) {
        this.jp2ToJpg = jp2ToJpg;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public ArrayList<File> getImgFiles() {
        return outFiles;
    }

    public int getErrCnt() {
        return errCnt;
    }

    /**
     * index is the number of files kept so far, so after a deleted duplicate the next image is
     * asked for the same index: after files 0 and 1, a duplicate written as 2 is deleted and the
     * next image also gets 2.
     */
    protected abstract File makeImageFile(int index, String suffix);

    private File nextImageFile(String suffix) {
        return makeImageFile(outFiles.size(), suffix);
    }

    protected void outputFileAdded(File imageFile) {
    }

    private void addOutFile(File imageFile) {
        outFiles.add(imageFile);
        outputFileAdded(imageFile);
    }

    /**
     * On the first kept file for which FileHelper.contentEquals holds, the new file is deleted and
     * neither listed nor passed to outputFileAdded.
     */
    private void addDelImage(File imageFile) throws IOException {
        for (File f : outFiles) {
            if (FileHelper.contentEquals(f, imageFile)) {
                //duplicate
                imageFile.delete();
                return;
            }
        }
        addOutFile(imageFile);
    }

    private boolean containsAndAddSeenObj(COSObjectable obj) {
        if (seenObjects.contains(obj)) {
            return true;
        }
        seenObjects.add(obj);
        return false;
    }

    /**
     * A null image writes nothing and counts no error. With no ImageIO writer the file is deleted
     * and the IOException is counted by the loop in extractImages(PDResources).
     */
    private void writeImage(BufferedImage bimg, String suffix, String formatName) throws IOException {
        if (bimg == null) {
            return;
        }

        File outFile = nextImageFile(suffix);
        boolean written;
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            written = ImageIOUtil.writeImage(bimg, formatName, out);
        }
        if (!written) {
            outFile.delete();
            throw new IOException("No image writer for " + formatName);
        }

        addDelImage(outFile);
    }

    private void writeImage(PDImageXObject ximg, String suffix, String formatName) throws IOException {
        BufferedImage bimg = ximg.getImage();
        writeImage(bimg, suffix, formatName);
    }

    /**
     * createInputStream decodes filters only up to the first listed stop filter, so outer filters
     * are removed while the JPEG or JPEG 2000 bytes stay as stored.
     */
    private void writeImageUnmodified(PDImageXObject ximg, String suffix, List<String> stopFilters) throws IOException {
        File outFile = nextImageFile(suffix);
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            InputStream data = ximg.createInputStream(stopFilters);
            try {
                IOUtils.copy(data, out);
            } finally {
                IOUtils.closeQuietly(data);
            }
        }

        addDelImage(outFile);
    }

    private void writeBitonalImage(PDImageXObject ximg, String suffix, String formatName) throws IOException {
        BufferedImage image = ximg.getImage();
        if (image == null) {
            return;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        // The binary type holds one bit per pixel, so each setRGB maps the source colour to the
        // nearer of black and white.
        BufferedImage bitonalImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < h; y++) {
            for(int x = 0; x < w; x++) {
                bitonalImage.setRGB(x, y, image.getRGB(x, y));
            }
        }

        writeImage(bitonalImage, suffix, formatName);
    }

    private final static List<String> JPEG_DECODE_NAMES = Arrays.asList(COSName.DCT_DECODE.getName(), COSName.DCT_DECODE_ABBREVIATION.getName());
    private final static List<String> JPEG2000_DECODE_NAMES = Arrays.asList(COSName.JPX_DECODE.getName());

    private void extractImage(PDImageXObject ximg) throws IOException {
        if (ximg == null) {
            return;
        }
        if (containsAndAddSeenObj(ximg)) {
            //已经处理过了, 跳过
            return;
        }

        // Trace: a JPX image with a soft mask becomes jp2, then png, and is decoded and
        // re-encoded. A DCT image in an ICC-based colour space fails the RGB/gray test and is
        // re-encoded as jpg rather than copied.
        String suffix = ximg.getSuffix();
        if (suffix == null || "jb2".equals(suffix)) {
            //bitonal => png
            suffix = "png";
        } else if ("jpx".equals(suffix)) {
            suffix = "jp2";
        }

        //透明
        if (ximg.getMask() != null || ximg.getSoftMask() != null) {
            suffix = "png"; //需要输出为图片，而不直接输出JPEG图片流
        }

        String formatName = suffix;
        // formatName is the ImageIO writer name, which for JPEG 2000 differs from the file suffix.
        if ("jp2".equals(formatName))
            formatName = "jpeg2000"; //jp2

        String colorSpaceName = ximg.getColorSpace().getName();
        boolean isRgbOrGray = isColorSpace(colorSpaceName, PDDeviceGray.INSTANCE, PDDeviceRGB.INSTANCE);
        boolean isGray = isColorSpace(colorSpaceName, PDDeviceGray.INSTANCE);

        // Copying is limited to DeviceRGB and DeviceGray because the written file carries no PDF
        // colour space; other spaces are decoded first.
        if ("jpg".equals(suffix) && passJpg && isRgbOrGray) {
            writeImageUnmodified(ximg, suffix, JPEG_DECODE_NAMES);
            return;
        }
        if ("jp2".equals(suffix) && passJp2 && isRgbOrGray) {
            writeImageUnmodified(ximg, suffix, JPEG2000_DECODE_NAMES);
            return;
        }

        if ("tiff".equals(suffix) && isGray) {
            //bitonal(bilevel/binary, B/W image)
            //有时候tiff_g4有图片量化效果，这里转换下：
            writeBitonalImage(ximg, suffix, formatName);
            return;
        }

        // Reached for jp2 only when passJp2 is off or the colour space is neither RGB nor gray.
        if ("jp2".equals(suffix) && jp2ToJpg) {
            suffix = "jpg"; //可能不支持该格式
            formatName = suffix;
        }

        writeImage(ximg, suffix, formatName);
    }

    /**
     * Compares by name; a null name or no candidates gives false.
     */
    private static boolean isColorSpace(String colorSpaceName, PDColorSpace... colorSpaces) {
        if (colorSpaceName == null || colorSpaces.length == 0) {
            return false;
        }
        for (PDColorSpace cs : colorSpaces) {
            if (cs.getName().equals(colorSpaceName))
                return true;
        }
        return false;
    }

    private void extractImages(PDFormXObject form) throws IOException {
        if (form == null) {
            return;
        }
        if (containsAndAddSeenObj(form)) {
            //已经处理过了, 跳过
            return;
        }
        // A form's images sit in its own resources; a form that contains itself stops at the seen
        // check.
        extractImages(form.getResources());
    }

    private void extractImages(PDXObject xobj) throws IOException {
        if (xobj == null) {
            return;
        }

        if (xobj instanceof PDImageXObject) {
            extractImage((PDImageXObject)xobj);
        } else if (xobj instanceof PDFormXObject) {
            extractImages((PDFormXObject)xobj);
        }
    }

    protected void handleException(PDXObject xobj, Exception ex) {
        logger.log(ex);
    }

    private void extractImages(PDResources resources) throws IOException {
        if (resources == null) {
            return;
        }

        if (containsAndAddSeenObj(resources)) {
            //已经处理过了, 跳过
            return;
        }

        // Each XObject has its own try, so one failure adds one to errCnt and the loop goes on
        // with the next name.
        for (COSName n : resources.getXObjectNames()) {
            PDXObject xobj = resources.getXObject(n);
            try {
                extractImages(xobj);
            } catch (Exception ex) {
                errCnt++;
                handleException(xobj, ex);
            }
        }
    }

    public void extractImages() throws IOException {
        try (PDDocument document = PDDocument.load(pdfFile)) {
            PDPageTree list = document.getPages();
            for (PDPage page : list) {
                extractImages(page.getResources());
            }
        }
    }
}
