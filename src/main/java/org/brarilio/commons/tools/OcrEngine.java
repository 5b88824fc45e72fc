/*
 * Makes a scanned PDF searchable by passing it through a chain of stages, each reading one file
 * and writing a new temp file. The stages are image optimization, per-page OCR with tesseract,
 * optional PDF/A conversion with Ghostscript, and optional page auto-rotation. processPdf threads
 * the file from stage to stage through currentPdfFile and stores the last one in resultPdfFile,
 * while recognized text is appended to resultTextFile. Every temp file is registered in tempFiles
 * and deleted by close(); the result getters take their file out of that set, so call them after
 * run() and before close(). stats, currentPage, currentImage and lastStateEvent are updated as the
 * stages run, so handleEvent can report progress.
 */
package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.text.BeginText;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.StreamLogger;
import org.brarilio.commons.misc.CommandRunner;
import org.brarilio.commons.misc.PageSizeHelper;
import org.brarilio.commons.misc.PdfHelper;
import org.brarilio.commons.tools.resources.CommonsToolsResources;

public class OcrEngine implements Runnable, Closeable {
    /**
     * Default for maxSkewAngle: a detected skew larger than this in absolute value is left
     * uncorrected, in the units ImageDeskew.getSkewAngle returns.
     */
    public static final int MAX_SKEW_ANGLE = 15;

    /**
     * Counters filled while processPdf runs. timePerPage starts at 30 seconds so
     * estimateTimeToFinish has a value before any page is recognized; recognizeText then
     * recomputes it from elapsed time.
     */
    public static class Stats {
        public int numImages;
        public int numPages;
        public int numPagesProcessed;
        public int numPagesSkipped;
        public int numPagesRecognized;
        public int numPagesWithError;
        public int numWords;
        public long startTime;
        public long finishTime;
        public double timePerPage = 30; // in seconds
    };

    protected Stats stats = new Stats();
    protected File inputPdfFile;
    /**
     * The file produced by the most recent stage of processPdf.
     */
    protected File currentPdfFile;
    protected File resultPdfFile;
    protected File resultTextFile;
    protected String lang = "eng";
    protected int dpi = 300;
    /**
     * When true, each page that already has text operators is left out of OCR.
     */
    protected boolean skipPagesWithText = true;
    protected boolean skipFileWithText = false;
    /**
     * Set only when skipFileWithText finds text, in which case the output is an unchanged copy of
     * the input.
     */
    protected boolean fileSkipped = false;
    /**
     * Files created by createTempFile plus the tesseract outputs, all deleted in close(); the
     * result getters remove their file from this set.
     */
    protected HashSet<File> tempFiles = new HashSet<File>();
    /**
     * Keyed by zero-based page index. It holds only pages for which tesseract produced an overlay
     * PDF.
     */
    protected HashMap<Integer, PageState> pagesState = new HashMap<Integer, OcrEngine.PageState>();
    /**
     * Set by run() when processPdf throws an IOException.
     */
    protected boolean fileError;
    protected boolean generatePdfA;
    protected DocInfo docInfo;
    protected boolean useWsl;
    protected boolean deskew;
    protected double maxSkewAngle = MAX_SKEW_ANGLE;
    protected Logger logger = new StreamLogger();
    /**
     * Last stage event seen by handleEvent, with PROGRESS excluded.
     */
    protected Event lastStateEvent;
    protected boolean autoRotatePages;
    protected boolean removeBackground;
    protected boolean clean;
    /**
     * One-based number of the page being OCRed, or 0 outside the OCR loop.
     */
    protected int currentPage;
    /**
     * One-based index of the image being optimized, or 0 when optimization is not running.
     */
    protected int currentImage;
    protected String documentName;

    /**
     * Per-page OCR output: the text-only overlay PDF, the raw text file, the word count from
     * countWords and the trimmed text.
     */
    protected static class PageState {
        public File recognozedTextFile;
        public File overlayPdfFile;
        public int wordCnt;
        public String text;
    }

    /**
     * Output paths of one tesseract run. Only pdfFile is confirmed to exist before this is
     * returned.
     */
    protected static class TessResult {
        public File pdfFile;
        public File txtFile;
    }

    public static class DocInfo {
        public String title;
        public String subject;
        public String author;
        public String keywords;
    }

    /**
     * Stages are reported in START/END pairs, and PROGRESS marks a step within a stage.
     */
    public static enum Event {
        START_DOCUMENT,
        END_DOCUMENT,
        START_PAGE_OCR,
        END_PAGE_OCR,
        START_PDFA_GENERATION,
        END_PDFA_GENERATION,
        START_OPTIMIZE,
        END_OPTIMIZE,
        PROGRESS,
    };

    /**
     * inputPdfFile is assigned before the existence check. A missing file raises an unchecked
     * RuntimeException rather than an IOException.
     */
    public OcrEngine(File pdfFile) {
        inputPdfFile = pdfFile;
        if (!pdfFile.exists()) {
            throw new RuntimeException("Input PDF file does not exists");
        }
    }

    public OcrEngine(String pdfFile) {
        this(new File(pdfFile));
    }

    protected void log(String text) {
        logger.log(text);
    }

    /**
     * PROGRESS is not stored, so lastStateEvent always names a stage boundary.
     */
    protected void handleEvent(Event event) {
        if (event != Event.PROGRESS) {
            lastStateEvent = event;
        }
    }

    /**
     * Sets hasPageText as soon as any BT (begin text) operator is processed, whether or not the
     * text is visible. DrawObject is registered so that form XObjects drawn with Do are processed
     * too, which catches text nested inside forms.
     */
    protected static class PageTextDetector extends PDFStreamEngine {
        public boolean hasPageText = false;

        protected PageTextDetector() {
            super();

            addOperator(new BeginText() {
                @Override
                public void process(Operator operator, List<COSBase> arguments) throws IOException {
                    PageTextDetector.this.hasPageText = true;
                }
            });
            addOperator(new DrawObject());
        }
    }

    /**
     * A failure while parsing the page is logged and reported as no text, so that page goes on to
     * OCR.
     */
    protected boolean hasPageText(PDDocument pdfDoc, int pageIndex) {
        try {
            PDPage page = pdfDoc.getPage(pageIndex);
            PageTextDetector engine = new PageTextDetector();
            engine.processPage(page);
            return engine.hasPageText;
        } catch (Exception ex) {
            logger.log(ex);
            return false;
        }
    }

    /**
     * With skipPagesWithText off, no page is skipped and no content stream is parsed.
     */
    protected boolean shouldSkipPage(PDDocument pdfDoc, int pageIndex) {
        if (skipPagesWithText) {
            return hasPageText(pdfDoc, pageIndex);
        }
        return false;
    }

    /**
     * Stops at the first page with text. When skipFileWithText is off, the result is false without
     * scanning.
     */
    protected boolean shouldSkipFile(PDDocument pdfDoc) {
        if (skipFileWithText) {
            for (int pageIndex = 0; pageIndex < pdfDoc.getNumberOfPages(); pageIndex++) {
                if (hasPageText(pdfDoc, pageIndex)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Caps the render resolution so one rendered page stays at or below 50 × 1024 × 1024 pixels.
     * Width in inches is pageWidth / POINTS_PER_INCH, so dpiMax = sqrt(maxPixels / areaInInches²).
     * For an 8.5 × 11 inch page, sqrt(52428800 / 93.5) ≈ 748, so the configured 300 is kept. For a
     * 100 × 100 inch page the cap is about 72.
     */
    private int calcDpi(PDDocument pdfDoc, int pageIndex) {
        double maxPixSizeM = 50;

        PDPage pdfPage = pdfDoc.getPage(pageIndex);
        double pageWidth = pdfPage.getMediaBox().getWidth();
        double pageHeight = pdfPage.getMediaBox().getHeight();

        int dpiMax = (int) Math.sqrt(maxPixSizeM * 1024.0 * 1024.0 * PageSizeHelper.POINTS_PER_INCH * PageSizeHelper.POINTS_PER_INCH / pageWidth / pageHeight);
        int dpi = Math.min(dpiMax, this.dpi);

        return dpi;
    }

    protected int tempFileCnt;

    /**
     * Names hold this instance's hash in hex and a running counter, so files from one engine do
     * not collide. File.createTempFile creates the empty file at once, and it is registered for
     * deletion in close().
     */
    protected File createTempFile(String suffix) throws IOException {
        String instId = Integer.toHexString(hashCode());
        File f = File.createTempFile("ocrPdf_" + instId + "_" + tempFileCnt++ + "_", suffix);
        tempFiles.add(f);
        return f;
    }

    /**
     * Counts words byte by byte. Only space and '\n' end a word. Any byte above 0x20 (space)
     * counts as a word character, including each byte of a UTF-8 multi-byte sequence. Tab and '\r'
     * neither end nor extend a word, so "ab\tcd ef\n" gives 2. A read error is logged and the
     * count reached so far is returned.
     */
    protected int countWords(File txtFile) {
        int wordCnt = 0;
        try {
            int charCnt = 0;
            FileInputStream fin = new FileInputStream(txtFile);
            try {
                while (true) {
                    int c = fin.read();
                    if (c == -1) {
                        if (charCnt > 0) {
                            wordCnt++;
                        }
                        break;
                    }
                    else if (c == ' ' || c == '\n') {
                        if (charCnt > 0) {
                            wordCnt++;
                            charCnt = 0;
                        }
                    }
                    else {
                        if (c > ' ') {
                            charCnt++;
                        }
                    }
                }
            }
            finally {
                fin.close();
            }
        } catch (Exception ex) {
            logger.log(ex);
        }
        return wordCnt;
    }

    /**
     * Re-encodes one image in place with the enabled steps, applied in a fixed order: deskew, then
     * background removal, then unpaper cleaning. Only png and jpg images without MASK or SMASK
     * entries are touched. The image keeps its original format when written back.
     */
    protected void optimizePdfImage(PDImageXObject img) throws IOException {

        //-- basic sanity check
        String suffix = img.getSuffix();
        if (suffix==null) {
            log("Optimize> Skip, image suffix is null");
            return;
        }
        if (!suffix.equals("png") && !suffix.equals("jpg")) {
            log("Optimize> Skip, suffix not supported: " + suffix);
            return;
        }

        //-- mask / smask check
        if (img.getCOSObject().getItem(COSName.MASK)!=null) {
            log("Optimize> Skip, image has a mask");
            return;
        }
        if (img.getCOSObject().getItem(COSName.SMASK)!=null) {
            log("Optimize> Skip, image has a smask");
            return;
        }

        //-- ok, let's optimize
        BufferedImage bim = img.getOpaqueImage();
        BufferedImage optimized = bim;

        if (deskew) {
            ImageDeskew imageDeskew = new ImageDeskew(optimized);
            double imageSkewAngle = imageDeskew.getSkewAngle();
            log("Optimize> Skew angle = " + imageSkewAngle);
            // A zero angle means no rotation is needed.
            if (imageSkewAngle == 0.0) {
                // nop
            }
            else if (Math.abs(imageSkewAngle) > maxSkewAngle) {
                log("Optimize> Skew angle to large: " + imageSkewAngle);
            }
            else {
                // Rotates by the negated angle to undo the detected skew.
                optimized = ImageDeskew.rotateImage(optimized, -imageSkewAngle);
            }
        }

        if (removeBackground) {
            optimized = ImageUtils.removeBackground(optimized);
        }

        if (clean) {
            optimized = cleanImage(optimized);
        }

        // Compares references: if no step returned a new image object, the PDF stream is left
        // exactly as it was.
        if (optimized == bim) {
            return;
        }

        // Images whose pixels are all gray are converted to a gray image before encoding.
        if (ImageUtils.isAllGray(optimized)) {
            optimized = ImageUtils.toGray(optimized);
        }

        if (suffix.equals("png")) {
            replaceImageContentPng(img, optimized);
        }
        else {
            replaceImageContentJpg(img, optimized);
        }
    }

    /**
     * JPEG qualities tried from best to worst by replaceImageContentJpg.
     */
    private static final float[] jpgQualitySteps = new float[] {
        0.95f, 0.85f, 0.75f, 0.65f, 0.55f, 0.45f
    };

    /**
     * Copies the still-encoded stream bytes from src into dest, then replaces dest's whole
     * dictionary with src's. The dictionary is replaced after the copy so that the filter, size
     * and colour-space entries describe the new bytes and not the old ones.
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

    /**
     * Encodes at falling quality until the new stream is under 110% of the original (integer
     * arithmetic: originalSize + originalSize / 10). With an original of 100000 bytes the limit is
     * 110000: a 150000-byte result at 0.95 is rejected and a 105000-byte result at 0.85 is
     * accepted. If no step passes, the last (0.45) encoding is used, because tempImg keeps it.
     */
    protected void replaceImageContentJpg(PDImageXObject img, BufferedImage bim) throws IOException {
        long originalSize = img.getCOSObject().getLength();

        PDDocument tempDoc = new PDDocument();
        PDImageXObject tempImg = null;
        for (float f : jpgQualitySteps) {
            log("Optimize> JPG quality: " + f);
            tempImg = JPEGFactory.createFromImage(tempDoc, bim, f, 72 * 2);
            long newSize = tempImg.getCOSObject().getLength();

            // accept the first quality whose size is at most 10% above the original
            if (newSize < originalSize + originalSize / 10) {
                break;
            }
        }

        replaceImage(tempImg, img);

        // The scratch document is closed only after replaceImage has copied the bytes out of it.
        tempDoc.close();
    }

    /**
     * Lossless re-encode in a single pass, with no size check.
     */
    protected void replaceImageContentPng(PDImageXObject img, BufferedImage bim) throws IOException {
        PDDocument tempDoc = new PDDocument();
        PDImageXObject tempImg = LosslessFactory.createFromImage(tempDoc, bim);
        replaceImage(tempImg, img);
        tempDoc.close();
    }

    /**
     * Collects the image XObjects that content streams actually draw with Do, not everything
     * listed in the resources. super.process runs first so that form XObjects are entered and
     * their images collected as well. The list is not deduplicated, so an image drawn twice
     * appears twice.
     */
    public static class FindUsedPageImagesEngine extends PDFStreamEngine {
        public ArrayList<PDImageXObject> imageXObjects = new ArrayList<PDImageXObject>();

        public FindUsedPageImagesEngine() {
            super();

            addOperator(new DrawObject() {
                @Override
                public void process(Operator operator, List<COSBase> arguments) throws IOException {
                    super.process(operator, arguments);

                    COSBase firstArg = arguments.get(0);

                    if (!(firstArg instanceof COSName)) {
                        return;
                    }

                    COSName name = (COSName)firstArg;

                    if (context.getResources().isImageXObject(name)) {
                        PDImageXObject imgObj = (PDImageXObject)context.getResources().getXObject(name);
                        imageXObjects.add(imgObj);
                    }
                }
            });
        }

        /**
         * Runs the engine over one page and returns every image drawn on it, in drawing order.
         */
        public static ArrayList<PDImageXObject> findForPage(PDPage page) throws IOException {
            FindUsedPageImagesEngine processor = new FindUsedPageImagesEngine();
            processor.processPage(page);
            return processor.imageXObjects;
        }
    }

    /**
     * Lists image XObjects declared in the page's own resources, whether drawn or not. Errors are
     * logged and yield the images found so far.
     */
    protected ArrayList<PDImageXObject> collectPageImageXObjects(PDPage page) {
        ArrayList<PDImageXObject> imageXObjects = new ArrayList<PDImageXObject>();

        try {
            PDResources res = page.getResources();
            for (COSName name : res.getXObjectNames()) {
                PDXObject xObject = res.getXObject(name);
                if (xObject instanceof PDImageXObject) {
                    PDImageXObject imgXObj = (PDImageXObject)xObject;
                    imageXObjects.add(imgXObj);
                }
            }
        }
        catch (Exception ex) {
            logger.log(ex);
        }
        return imageXObjects;
    }

    /**
     * Gathers images from every page's resources, keeping each underlying stream object once by
     * identity hash, so an image shared by several pages is listed once. A page that fails is
     * logged and the loop moves on.
     */
    protected ArrayList<PDImageXObject> collectImageXObjects(PDDocument doc) {
        HashSet<Integer> objIds = new HashSet<Integer>();
        ArrayList<PDImageXObject> imageXObjects = new ArrayList<PDImageXObject>();

        for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); pageIndex++) {
            try {
                PDResources res = doc.getPage(pageIndex).getResources();
                for (COSName name : res.getXObjectNames()) {
                    PDXObject xObject = res.getXObject(name);
                    if (xObject instanceof PDImageXObject) {
                        PDImageXObject imgXObj = (PDImageXObject)xObject;

                        int objId = System.identityHashCode(imgXObj.getCOSObject());
                        if (!objIds.contains(objId)) {
                            objIds.add(objId);
                            imageXObjects.add(imgXObj);
                        }
                    }
                }
            }
            catch (Exception ex) {
                logger.log(ex);
            }
        }
        return imageXObjects;
    }

    /**
     * Only pages that draw exactly one image are candidates, as with one scanned image per page.
     * Pages with none or several, including one image drawn twice, are logged and skipped. Shared
     * streams are kept once by identity hash.
     */
    protected ArrayList<PDImageXObject> collectOptimizeableImageXObjects(PDDocument doc) {
        HashSet<Integer> objIds = new HashSet<Integer>();
        ArrayList<PDImageXObject> imageXObjects = new ArrayList<PDImageXObject>();

        for (int pageIndex = 0; pageIndex < doc.getNumberOfPages(); pageIndex++) {
            try {
                PDPage page = doc.getPage(pageIndex);
                ArrayList<PDImageXObject> images = FindUsedPageImagesEngine.findForPage(page);
                if (images.size() == 1) {
                    PDImageXObject imgXObj = images.get(0);
                    int objId = System.identityHashCode(imgXObj.getCOSObject());
                    if (!objIds.contains(objId)) {
                        objIds.add(objId);
                        imageXObjects.add(imgXObj);
                    }
                }
                else {
                    log("Optimize> skipping page " + (pageIndex + 1) + "; images collected: " + images.size());
                }
            }
            catch (Exception ex) {
                logger.log(ex);
            }
        }
        return imageXObjects;
    }

    /**
     * Loads the file, modifies the collected images in place, and saves to a new temp file even
     * when no image was collected. A failure on one image is logged and the rest still run.
     * END_OPTIMIZE is sent from finally, so it pairs with START_OPTIMIZE on every path.
     */
    protected File optimizePdfImages(File input) throws IOException {
        handleEvent(Event.START_OPTIMIZE);
        try (PDDocument doc = PDDocument.load(input)) {
            stats.numPages = doc.getNumberOfPages();

            ArrayList<PDImageXObject> imageXObjects = collectOptimizeableImageXObjects(doc);
            stats.numImages = imageXObjects.size();
            log("Optimize> " + imageXObjects.size() + " images collected");
            if (imageXObjects.size() > 0) {
                currentImage = 1;
                for (PDImageXObject obj : imageXObjects) {

                    log("Optimize> Processing image " + currentImage);
                    handleEvent(Event.PROGRESS);

                    try {
                        optimizePdfImage(obj);
                    } catch (Exception ex) {
                        logger.log(ex);
                    }
                    currentImage++;
                }

                // Resetting currentImage to 0 before the final PROGRESS event signals that image
                // work is over.
                currentImage = 0;
                handleEvent(Event.PROGRESS);
            }

            File out = createTempFile("_optimized.pdf");
            doc.save(out);
            return out;
        }
        finally {
            handleEvent(Event.END_OPTIMIZE);
        }
    }

    /**
     * The optimize stage runs only if at least one of deskew, removeBackground or clean is
     * enabled. Otherwise, or for a null or missing file, the input is passed through unchanged.
     */
    protected File optimizePdfImagesIfRequired(File input) throws IOException {
        if (input == null || !input.exists()) {
            return input;
        }

        boolean shouldTouchImages = deskew
            || removeBackground
            || clean;

        if (!shouldTouchImages) {
            return input;
        }

        return optimizePdfImages(input);
    }

    /**
     * Renders one page to a grayscale PNG at the capped resolution from calcDpi. A missing or
     * empty output throws, so the caller counts that page as an error.
     */
    protected File renderToPng(PDDocument pdfDoc, int pageIndex) throws IOException {
        log("Render PDF page: " + (pageIndex + 1) + " of " + pdfDoc.getNumberOfPages());

        PDFRenderer pdfRenderer = new PDFRenderer(pdfDoc);

        int dpi = calcDpi(pdfDoc, pageIndex);
        File imageFile = createTempFile(".png");

        PDPage page = pdfDoc.getPage(pageIndex);

        // Rendering with rotation 0 produces an image in the page's unrotated content space, so
        // the OCR overlay built from it lines up with the unrotated page. The original rotation is
        // put back after writing.
        int oldRotate = page.getRotation();
        page.setRotation(0);

        BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.GRAY);
        ImageIOUtil.writeImage(bim, imageFile.getPath(), dpi, 1f);
        if (!imageFile.exists() || imageFile.length() == 0) {
            throw new IOException("Rendering image failed");
        }

        page.setRotation(oldRotate);

        return imageFile;
    }

    /**
     * Turns backslashes into slashes. Under WSL it also maps the "C:/" prefix to "/mnt/c/", so
     * "C:\Temp\a.png" becomes "/mnt/c/Temp/a.png". Other drive letters keep their form.
     */
    protected String translatePath(String path) {
        path = path.replace('\\', '/');

        if (useWsl) {
            path = path.replace("C:/", "/mnt/c/");
        }
        return path;
    }

    protected String translatePath(File path) {
        return translatePath(path.getPath());
    }

    /**
     * Builds the command line, prefixing it with wsl.exe when useWsl is set so tesseract is
     * launched through WSL.
     */
    protected void runTesseract(String[] args) throws IOException {
        ArrayList<String> list = new ArrayList<String>();
        if (useWsl) {
            list.add("wsl.exe");
        }
        list.add("tesseract");
        list.addAll(Arrays.asList(args));
        CommandRunner runner = new CommandRunner(list);
        runner.setLogger(logger);
        runner.run();
    }

    /**
     * Same command building as runTesseract, but for the gs executable.
     */
    protected void runGhostscript(String[] args) throws IOException {
        ArrayList<String> list = new ArrayList<String>();
        if (useWsl) {
            list.add("wsl.exe");
        }
        list.add("gs");
        list.addAll(Arrays.asList(args));
        CommandRunner runner = new CommandRunner(list);
        runner.setLogger(logger);
        runner.run();
    }

    /**
     * Same command building as runTesseract, but for the unpaper executable.
     */
    protected void runUnpaper(String[] args) throws IOException {
        ArrayList<String> list = new ArrayList<String>();
        if (useWsl) {
            list.add("wsl.exe");
        }
        list.add("unpaper");
        list.addAll(Arrays.asList(args));
        CommandRunner runner = new CommandRunner(list);
        runner.setLogger(logger);
        runner.run();
    }

    protected BufferedImage cleanImage(BufferedImage bim) throws IOException {
        return cleanImageUnpaper(bim);
    }

    /**
     * Round-trips the image through unpaper as PNM files. If ImageIO has no PNM writer (write
     * returns false) or unpaper produces nothing, the original image is returned. --overwrite is
     * needed because createTempFile has already created the empty output file. unpaper's own
     * filters and deskew are turned off, since deskewing is done separately in optimizePdfImage.
     */
    protected BufferedImage cleanImageUnpaper(BufferedImage bim) throws IOException {
        File pnm = createTempFile(".pnm");
        if (!ImageIO.write(bim, "pnm", pnm)) {
            return bim;
        }

        File out = createTempFile(".pnm");
        runUnpaper(new String[] {
            "-v",
            "--overwrite",
            "--layout", "none",
            "--mask-scan-size", "100",
            "--no-border-align",
            "--no-mask-center",
            "--no-grayfilter",
            "--no-blackfilter",
            "--no-deskew",
            translatePath(pnm),
            translatePath(out),
        });

        if (!out.exists() || out.length() == 0) {
            return bim;
        }

        bim = ImageIO.read(out);
        return bim;
    }

    /**
     * tessBase is an empty temp file used only as a name prefix; tesseract writes tessBase.pdf and
     * tessBase.txt for the "pdf txt" outputs. These two names are registered in tempFiles by hand,
     * since createTempFile did not make them. textonly_pdf=1 gives a PDF that holds only the text
     * layer, so it can be laid over the original page. null is returned when no PDF appears.
     */
    protected TessResult recognizeText(File imageFile) throws IOException {
        File tessBase = createTempFile("");
        File tessPdfOut = new File(tessBase.getPath() + ".pdf");
        File tessTxtOut = new File(tessBase.getPath() + ".txt");
        tempFiles.add(tessPdfOut);
        tempFiles.add(tessTxtOut);

        String[] tessArgs = {
            translatePath(imageFile.getPath()),
            translatePath(tessBase.getPath()),
            "-l", lang,
            "-c", "textonly_pdf=1",
            "--dpi", "" + dpi,
            "--oem", "3",
            "--psm", "1",
            "pdf", "txt"
        };
        runTesseract(tessArgs);

        if (!tessPdfOut.exists()) {
            return null;
        }

        TessResult result = new TessResult();
        result.pdfFile = tessPdfOut;
        result.txtFile = tessTxtOut;
        return result;
    }

    /**
     * OCRs one page and records its PageState. When tesseract yields nothing, the page is neither
     * recorded nor counted as recognized or as an error. The text is read as UTF-8 and trimmed
     * before it is appended to the result text.
     */
    protected void recognizeText(PDDocument pdfDoc, int pageIndex) throws IOException {
        File imageFile = renderToPng(pdfDoc, pageIndex);

        TessResult tessRes = recognizeText(imageFile);
        if (tessRes == null) {
            return;
        }

        PageState pageState = new PageState();
        pageState.overlayPdfFile = tessRes.pdfFile;
        pageState.recognozedTextFile = tessRes.txtFile;
        pageState.wordCnt = countWords(tessRes.txtFile);
        pageState.text = FileUtils.readFileToString(tessRes.txtFile, "UTF-8").trim();
        pagesState.put(pageIndex, pageState);
        appendToResultTextFile(pageState.text, pageIndex);

        stats.numWords += pageState.wordCnt;
        stats.numPagesRecognized++;
    }

    /**
     * Walks all pages, sending START_PAGE_OCR and END_PAGE_OCR for each. A failure on one page is
     * counted and logged, and the loop goes on. numPagesProcessed counts skipped and failed pages
     * too. timePerPage is wall time since startTime, which includes the optimize stage, divided by
     * recognized pages: 90 s for 3 recognized pages gives 30 s.
     */
    protected void recognizeText(PDDocument pdfDoc) {
        currentPage = 0;
        for (int pageIndex = 0; pageIndex < pdfDoc.getNumberOfPages(); pageIndex++) {
            currentPage = pageIndex + 1;
            handleEvent(Event.START_PAGE_OCR);

            boolean skipPage = shouldSkipPage(pdfDoc, pageIndex);
            if (skipPage) {
                stats.numPagesSkipped++;
            }
            else {
                try {
                    recognizeText(pdfDoc, pageIndex);
                }
                catch (Exception ex) {
                    stats.numPagesWithError++;
                    logger.log(ex);
                }
            }

            stats.numPagesProcessed++;

            if (stats.numPagesRecognized > 0) {
                stats.timePerPage = ((System.currentTimeMillis() - stats.startTime) / 1000.0) / stats.numPagesRecognized;
            }
            handleEvent(Event.END_PAGE_OCR);
        }
        currentPage = 0;
    }

    /**
     * Runs Ghostscript's pdfwrite to produce PDF/A-2. The definition file (-f) goes before the
     * input so its setup applies first, and the DOCINFO pdfmark goes after it with -c. The ICC
     * profile and PostScript template are copied to temp files, and the template placeholders are
     * filled with hex-encoded strings. If the output is missing or empty, the input is returned
     * instead.
     */
    protected File convertToPdfa(File input) throws IOException {
        handleEvent(Event.START_PDFA_GENERATION);

        try {
            // A local copy with a non-null default; being effectively final, it can also be
            // captured by the template lambda below.
            DocInfo docInfo = this.docInfo == null ? new DocInfo() : this.docInfo;

            StringBuilder postPsCmdSb = new StringBuilder();
            postPsCmdSb.append("[");
            postPsCmdSb.append(" /Creator (PDF24 Tools - OCR)");
            postPsCmdSb.append(" /Title ").append(PdfHelper.toHexStream(docInfo.title));
            postPsCmdSb.append(" /Subject ").append(PdfHelper.toHexStream(docInfo.subject));
            postPsCmdSb.append(" /Author ").append(PdfHelper.toHexStream(docInfo.author));
            postPsCmdSb.append(" /Keywords ").append(PdfHelper.toHexStream(docInfo.keywords));
            postPsCmdSb.append(" /DOCINFO pdfmark");

            String postPsCmd = postPsCmdSb.toString();

            File iccProfile = createTempFile("_sRGB.icc");
            CommonsToolsResources.copy_sRGB_icc(iccProfile);

            String iccProfilePath = translatePath(iccProfile.getPath());
            String psIccProfilePath = PdfHelper.toHexStream(iccProfilePath);

            File pdfaPs = createTempFile("_pdfa.ps");
            CommonsToolsResources.copy_PDFA_ps(pdfaPs, s -> {
                s = s.replace("%ICCPROFILE%", psIccProfilePath);
                s = s.replace("%TITLE%", PdfHelper.toHexStream(docInfo.title));
                return s;
            });

            File pdfaOut = createTempFile("_pdfa.pdf");

            String[] gsArgs = new String[] {
                "--permit-file-read=" + iccProfilePath,
                "-dSAVER",
                "-dBATCH",
                "-dNOPAUSE",
                "-sDEVICE=pdfwrite",
                "-dCompatibilityLevel=1.6",
                "-dAutoRotatePages=/None",
                "-sColorConversionStrategy=RGB",
                "-dAutoFilterColorImages=false",
                "-dAutoFilterGrayImages=false",
                "-dDownsampleColorImages=false",
                "-dDownsampleGrayImages=false",
                "-dDownsampleMonoImages=false",
                "-dPassThroughJPEGImages=true",
                "-dTransferFunctionInfo=/Preserve",
                "-dConvertCMYKImagesToRGB=true",
                "-dPreserveOverprintSettings=true",
                "-dEmbedAllFonts=true",
                "-dSubsetFonts=true",
                "-dPreserveAnnots=true",
                "-dPDFA=2",
                "-dPDFACompatibilityPolicy=1",
                "-sOutputFile=" + translatePath(pdfaOut.getPath()),
                "-f", translatePath(pdfaPs.getPath()),
                translatePath(input.getPath()),
                "-c", postPsCmd,
            };
            runGhostscript(gsArgs);

            File output = pdfaOut;
            if (!pdfaOut.exists() || pdfaOut.length() == 0) {
                output = input;
            }

            return output;
        }
        finally {
            handleEvent(Event.END_PDFA_GENERATION);
        }
    }

    protected File convertToPdfaIfRequired(File input) throws IOException {
        if (!generatePdfA || input == null || !input.exists()) {
            return input;
        }

        return convertToPdfa(input);
    }

    /**
     * Maps one-based page numbers to overlay PDF paths for recognized pages only, so other pages
     * get no overlay. The overlays are applied in the foreground onto a fresh load of the input
     * file. The document is closed before the overlayer.
     */
    protected File addOverlays(File input) throws IOException {

        HashMap<Integer, String> overlayFiles = new HashMap<Integer, String>();

        for (int pageIndex : pagesState.keySet()) {
            PageState ps = pagesState.get(pageIndex);
            if (ps.overlayPdfFile != null) {
                overlayFiles.put(pageIndex + 1, ps.overlayPdfFile.getPath());
            }
        }

        Overlayer overlayer = new Overlayer();
        try {
            overlayer.setOverlayPosition(Overlayer.Position.FOREGROUND);
            overlayer.setInputFile(input.getPath());
            PDDocument doc = overlayer.overlay(overlayFiles);
            setDocInfo(doc);
            try {
                File output = createTempFile("_result.pdf");
                doc.save(output);
                return output;
            }
            finally {
                doc.close();
            }
        }
        finally {
            overlayer.close();
        }
    }

    /**
     * Replaces the whole info dictionary. It sets the creator and the current time as the creation
     * date, and copies only the non-null DocInfo fields. The XMP metadata is removed so that only
     * the new info dictionary carries document metadata.
     */
    protected void setDocInfo(PDDocument pdfDoc) {
        DocInfo docInfo = this.docInfo == null ? new DocInfo() : this.docInfo;
        PDDocumentInformation pdDocInfo = new PDDocumentInformation();
        pdDocInfo.setCreator("PDF24 Tools - OCR");
        pdDocInfo.setCreationDate(Calendar.getInstance());
        if (docInfo.author != null) {
            pdDocInfo.setAuthor(docInfo.author);
        }
        if (docInfo.subject != null) {
            pdDocInfo.setSubject(docInfo.subject);
        }
        if (docInfo.title != null) {
            pdDocInfo.setTitle(docInfo.title);
        }
        if (docInfo.keywords != null) {
            pdDocInfo.setKeywords(docInfo.keywords);
        }
        pdfDoc.setDocumentInformation(pdDocInfo);

        pdfDoc.getDocumentCatalog().setMetadata(null);
    }

    /**
     * pdfDoc is used for text detection and page rendering. The overlays themselves are applied to
     * the input file by addOverlays. A skipped file is copied, so this stage always returns a new
     * temp file.
     */
    protected File recognizePdfText(File input) throws IOException {
        PDDocument pdfDoc = PDDocument.load(input);
        try {
            stats.numPages = pdfDoc.getNumberOfPages();
            boolean skipFile = shouldSkipFile(pdfDoc);
            if (skipFile) {
                fileSkipped = true;
                File output = createTempFile("_skipped.pdf");
                FileUtils.copyFile(input, output);
                return output;
            }
            recognizeText(pdfDoc);
            File output = addOverlays(input);
            return output;
        }
        finally {
            pdfDoc.close();
        }
    }

    /**
     * Calls analyze before updateRotations on the loaded document, then saves the result to a new
     * temp file.
     */
    protected File autoRotatePages(File input) throws IOException {
        PDDocument pdfDoc = PDDocument.load(input);
        try {
            AutoPageRotation autoRot = new AutoPageRotation(pdfDoc);
            autoRot.analyze();
            autoRot.updateRotations();
            File output = createTempFile("_autoRot.pdf");
            pdfDoc.save(output);
            return output;
        }
        finally {
            pdfDoc.close();
        }
    }

    /**
     * Passes the input through unless autoRotatePages is on and the file exists.
     */
    protected File autoRotatePagesIfRequired(File input) throws IOException {
        if (!autoRotatePages || input == null || !input.exists()) {
            return input;
        }

        return autoRotatePages(input);
    }

    /**
     * Creates the text file on first use, then appends in UTF-8.
     */
    protected void appendToResultTextFile(String text) throws IOException {
        if (resultTextFile == null) {
            resultTextFile = createTempFile("_result.txt");
        }
        FileUtils.writeStringToFile(resultTextFile, text, "UTF-8", true);
    }

    /**
     * Writes a header and the page text. For documentName "scan" and index 0 it writes "@@@ scan
     * @@@ Page 1 @@@", a blank line, the text, and a blank line. Without a name the header is "@@@
     * Page 1 @@@". Lines end with CRLF.
     */
    protected void appendToResultTextFile(String text, int pageIndex) throws IOException {
        StringBuilder data = new StringBuilder();
        data.append("@@@ ");
        if (documentName != null && !documentName.isEmpty()) {
            data.append(documentName);
            data.append(" @@@ ");
        }

        data.append("Page ").append(pageIndex + 1);
        data.append(" @@@");
        data.append("\r\n\r\n");

        data.append(text);
        data.append("\r\n\r\n");

        appendToResultTextFile(data.toString());
    }

    /**
     * The empty append guarantees that a result text file exists even if no page is recognized.
     * The stages run in this order, and a stage that is not enabled returns its input unchanged.
     */
    protected void processPdf() throws IOException {
        stats.startTime = System.currentTimeMillis();
        appendToResultTextFile("");

        currentPdfFile = inputPdfFile;
        currentPdfFile = optimizePdfImagesIfRequired(currentPdfFile);
        currentPdfFile = recognizePdfText(currentPdfFile);
        currentPdfFile = convertToPdfaIfRequired(currentPdfFile);
        currentPdfFile = autoRotatePagesIfRequired(currentPdfFile);
        resultPdfFile = currentPdfFile;

        stats.finishTime = System.currentTimeMillis();
    }

    /**
     * Only IOException is caught here; it sets fileError. END_DOCUMENT follows either a normal
     * finish or such a caught failure.
     */
    @Override
    public void run() {
        handleEvent(Event.START_DOCUMENT);
        try {
            processPdf();
        }
        catch (IOException ex) {
            fileError = true;
            logger.log(ex);
        }
        handleEvent(Event.END_DOCUMENT);
    }

    /**
     * Deletes every file still registered. Results fetched through the getters were removed from
     * the set beforehand and survive.
     */
    @Override
    public void close() {
        for (File f : tempFiles) {
            f.delete();
        }
    }

    /**
     * Seconds: 0 before start, fixed once finishTime is set, and live while running.
     */
    public double getElapsedTime() {
        if (stats.startTime == 0) {
            return 0;
        }
        if (stats.finishTime > 0) {
            return (stats.finishTime - stats.startTime) / 1000.0;
        }
        return (System.currentTimeMillis() - stats.startTime) / 1000.0;
    }

    /**
     * Before any page is processed, the estimate is all pages at the current timePerPage, so 10
     * pages at the default 30 s gives 300 s. Later it is the remaining pages times the measured
     * rate: 6 pages left at 20 s gives 120 s. numPages stays 0 until a stage has loaded the
     * document.
     */
    public double estimateTimeToFinish() {
        if (stats.startTime == 0 || stats.numPagesProcessed == 0) {
            return stats.numPages * stats.timePerPage;
        }

        return stats.timePerPage * (stats.numPages - stats.numPagesProcessed);
    }

    /**
     * Taking the file out of tempFiles hands ownership to the caller, so close() will not delete
     * it. Before run() this returns null.
     */
    public File getResultPdfFile() {
        File file = resultPdfFile;
        tempFiles.remove(file);
        return file;
    }

    /**
     * Same ownership handover as getResultPdfFile, for the text file.
     */
    public File getResultTextFile() {
        File file = resultTextFile;
        tempFiles.remove(file);
        return file;
    }

    /**
     * Splits seconds into days, hours, minutes and whole seconds, dropping fractions: 3725.5 gives
     * "1h 2m 5s". The comparisons are strict, so exactly 3600 gives "60m" and exactly 60 gives
     * "60s". Anything under one second gives "0s".
     */
    public static String formatTime(double time) {
        StringBuilder out = new StringBuilder();

        if (time > 3600 * 24) {
            int days = (int)(time / (3600.0 * 24.0));
            out.append(String.format("%dd ", days));
            time -= days * 3600 * 24;
        }
        if (time > 3600) {
            int hours = (int)(time / 3600.0);
            out.append(String.format("%dh ", hours));
            time -= hours * 3600;
        }
        if (time > 60) {
            int minutes = (int)(time / 60.0);
            out.append(String.format("%dm ", minutes));
            time -= minutes * 60;
        }
        if ((int)time > 0) {
            int seconds = (int)time;
            out.append(String.format("%ds ", seconds));
            time -= seconds;
        }
        String res = out.toString().trim();
        if (res.isEmpty()) {
            res = "0s";
        }
        return res;
    }

    public void setGeneratePdfA(boolean generatePdfA) {
        this.generatePdfA = generatePdfA;
    }

    public void setDocInfo(DocInfo docInfo) {
        this.docInfo = docInfo;
    }

    /**
     * Turns commas into '+' (tesseract's syntax for several languages), then removes anything
     * other than lowercase letters, digits, '+' and '_'. For example, "deu,Eng" becomes "deu+ng".
     */
    public void setLang(String lang) {
        lang = lang.replace(',', '+');
        lang = lang.replaceAll("[^a-z0-9+_]", "");
        this.lang = lang;
    }

    /**
     * Values outside 1..600 are ignored and the current value (default 300) stays. Rendering may
     * still use less, because calcDpi caps it per page.
     */
    public void setDpi(int dpi) {
        if (dpi <= 0 || dpi > 600) {
            // ignore
            return;
        }
        this.dpi = dpi;
    }

    public void setSkipPagesWithText(boolean skipPagesWithText) {
        this.skipPagesWithText = skipPagesWithText;
    }

    /**
     * When set, any page with text makes the whole file an unchanged copy, with no OCR.
     */
    public void setSkipFileWithText(boolean skipFileWithText) {
        this.skipFileWithText = skipFileWithText;
    }

    /**
     * Affects both the command prefix and the path translation for every external tool.
     */
    public void setUseWsl(boolean useWsl) {
        this.useWsl = useWsl;
    }

    /**
     * Enabling deskew, removeBackground or clean makes processPdf run the image optimization
     * stage.
     */
    public void setDeskew(boolean deskew) {
        this.deskew = deskew;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setAutoRotatePages(boolean autoRotatePages) {
        this.autoRotatePages = autoRotatePages;
    }

    public void setRemoveBackground(boolean removeBackground) {
        this.removeBackground = removeBackground;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    /**
     * Used only in the page headers of the result text file.
     */
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }
}
