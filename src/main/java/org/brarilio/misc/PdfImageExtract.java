package org.brarilio.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Extract images from a PDF file and save them to files.
 */
public abstract class PdfImageExtract {

    private File pdfFile;
    private ArrayList<File> outFiles = new ArrayList<File>();
    private String[] supportedSuffixes = ImageIO.getWriterFileSuffixes();
    private int errCnt;

    public PdfImageExtract(File pdfFile) {
        this.pdfFile = pdfFile;
    }

    /**
     * Get list of successfully extracted image files.
     * @return Files created.
     */
    public ArrayList<File> getImgFiles() {
        return outFiles;
    }

    /**
     * Get number of errors occurred during extraction.
     * @return Number of errors.
     */
    public int getErrCnt() {
        return errCnt;
    }

    /**
     * Check if the image file suffix (type) is supported by ImageIO.
     * @param suffix File suffix, must be lower case.
     * @return True if supported, false otherwise.
     */
    private boolean isSuffixSupported(String suffix) {
        for (String supportedSuffix : supportedSuffixes) {
            if (supportedSuffix.equals(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create next image file for saving.
     * @param index Count of files extracted.
     * @param suffix File suffix (type).
     * @return File object.
     */
    protected abstract File makeImageFile(int index, String suffix);

    /**
     * Create next image file for saving.
     * @return File object.
     */
    private File nextImageFile(String suffix) {
        // The index is the number of files kept so far, so a deleted duplicate or a failed write
        // leaves it unchanged and the next image gets the same index; after three kept files the
        // next index is 3.
        return makeImageFile(outFiles.size(), suffix);
    }

    /**
     * Save already extracted image file to output file set.
     * Duplicated content images will not be added.
     * @param imageFile Already extracted image file.
     */
    private void addDelImage(File imageFile) throws IOException {
        // Each new file is compared with every kept file, so n distinct images cost up to
        // n*(n-1)/2 content comparisons; an image used on several pages is written again and then
        // removed here.
        for (File f : outFiles) {
            if (FileHelper.contentEquals(f, imageFile)) {
                // We have same image already extracted
                imageFile.delete();
                return;
            }
        }

        // Add to list of created files.
        outFiles.add(imageFile);
    }

    private void extractImage(PDImageXObject ximg) throws IOException {
        String suffix = ximg.getSuffix();
        // A null suffix never equals a writer suffix, so it takes the png branch as well.
        if (isSuffixSupported(suffix)) {
            // Original type will be extracted
            File outFile = nextImageFile(suffix);
            if (!ImageIO.write(ximg.getImage(), suffix, outFile)) {
                throw new IOException("No image writer for " + suffix + " that takes this image");
            }
            // The file is kept only after the write returned normally; an exception skips this,
            // and the caller counts an error.
            addDelImage(outFile);

        } else {
            // Original type is not supported, use png
            File outFile = nextImageFile("png");
            ImageIO.write(ximg.getImage(), "png", outFile);
            addDelImage(outFile);
        }
    }

    /**
     * Load PDF file and extract document objects which are images.
     * @throws IOException
     */
    public void extractByObjects() throws IOException {
        PDDocument document = PDDocument.load(pdfFile);
        try {
            COSDocument cosDoc = document.getDocument();
            // This walks the raw object table rather than the pages, so images that no page uses
            // are extracted as well.
            List<COSObject> xObjects = cosDoc.getObjectsByType(COSName.XOBJECT);
            for (COSObject x : xObjects) {
                // Indirect objects are resolved first; image streams pass the dictionary check
                // because a PDFBox stream is a dictionary.
                COSBase real = x.getObject();
                if (real instanceof COSDictionary) {
                    COSDictionary dic = (COSDictionary) real;
                    COSBase subTypeItem = dic.getItem(COSName.SUBTYPE);
                    if (subTypeItem instanceof COSName) {
                        COSName subType = (COSName) subTypeItem;
                        if (subType.equals(COSName.IMAGE)) {
                            try {
                                // The cast holds because the subtype was checked to be Image; any
                                // exception here or while writing only counts an error, so one
                                // broken image does not stop the rest.
                                PDImageXObject ximg = (PDImageXObject) PDImageXObject.createXObject(real, null);
                                extractImage(ximg);
                            } catch (Exception e) {
                                // Error during extraction
                                errCnt++;
                            }
                        }
                    }
                }
            }
        } finally {
            document.close();
        }
    }

    /**
     * Load PDF file and extract pages images.
     * @throws IOException
     */
    public void extractByPageResources() throws IOException {
        PDDocument document = PDDocument.load(pdfFile);
        try {
            PDPageTree list = document.getPages();

            // Iterate pages
            for (PDPage page : list) {    
                PDResources pdResources = page.getResources();
                if (pdResources == null) {
                    continue;
                }
    
                // Enumerate the page resources
                for (COSName c : pdResources.getXObjectNames()) {
    
                    // Reading the XObject happens outside the try, so an IOException here ends the
                    // whole run instead of counting an error.
                    PDXObject o = pdResources.getXObject(c);
                    if (o instanceof PDImageXObject) {
                        try {
                            PDImageXObject ximg = (PDImageXObject) o;
                            extractImage(ximg);
                        } catch (Exception e) {
                            // Error during extraction
                            errCnt++;
                        }
                    }
                }
            }
        } finally {
            document.close();
        }
    }
}
