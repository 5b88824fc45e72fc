/*
 * Joins the PDFs listed in the command's inputFiles into one PDF and writes it to outputFile,
 * optionally rebuilding or clearing the outline. doRun parses the inputs into FileItem records and
 * merges them with PDFBox into a temp file. If that merge throws or leaves no file, it falls back
 * to PdfPageMerger concatenation. A bookmark step may reload that result and save it as a new temp
 * file. Only the last temp file is copied to the requested path. getBookmarksCmd is read twice:
 * once while parsing inputs, to set the default addBookmark, and again after merging.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.brarilio.CommandHandler;
import org.brarilio.commons.tools.PdfPageMerger;
import org.brarilio.misc.JsonObjectEx;

public class JoinPdfsHandler extends CommandHandler {
    @Override
    public void doRun() throws IOException {
        ArrayList<FileItem> inputFiles = getInputFiles();

        File outputFile = createTempFile(".pdf");

        try {
            // The subclass clears the catalog's open action after each appended source, so no open
            // action taken over from a source file applies to the combined document.
            PDFMergerUtility merger = new PDFMergerUtility() {
                @Override
                public void appendDocument(PDDocument destination, PDDocument source) throws IOException {
                    super.appendDocument(destination, source);
                    destination.getDocumentCatalog().setOpenAction(null); // drop open actions from the combined pdf
                }
            };
            merger.setIgnoreAcroFormErrors(true); // to skip illegal AcroForms
            merger.setDestinationFileName(outputFile.getPath());

            PDDocumentInformation pdi = getDocInfo();
            merger.setDestinationDocumentInformation(pdi);

            for (File input : getFiles(inputFiles)) {
                merger.addSource(input);
            }
            // Temp-file-only buffering keeps merge data off the heap, so memory use does not grow
            // with the size of the inputs.
            merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());

            // A missing result is turned into an exception so that it reaches the same fallback as
            // a parse or merge failure.
            if (!outputFile.exists()) {
                throw new RuntimeException("Error merging files");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error occurred, trying alternative merger");
            PdfPageMerger pageMerger = new PdfPageMerger();
            pageMerger.initWithMethodConcatenate(getFiles(inputFiles));
            pageMerger.merge(outputFile);
            pageMerger.close();
        }

        // With "keep", the outline stays as the merge step produced it. Both other branches swap
        // outputFile for a new temp file.
        String bookmarksCmd = getBookmarksCmd();
        if (bookmarksCmd.equals("create")) {
            outputFile = createBookmarks(outputFile, inputFiles);
        } else if (bookmarksCmd.equals("clear")) {
            outputFile = clearBookmarks(outputFile);
        }

        // The target path is written only once, at the end, after merging and bookmark handling
        // have succeeded.
        File outFile = new File(cmdObj.get("outputFile").getAsString());
        FileUtils.copyFile(outputFile, outFile);
    }

    /**
     * The boolean keys are checked before the string key, and create is checked before clear. So
     * {"clearBookmarks":true,"bookmarks":"create"} gives "create". A missing or unknown value
     * gives "keep".
     */
    private String getBookmarksCmd() {
        if (cmdObjEx.getBool("createBookmarks", false) || cmdObjEx.getString("bookmarks", "").equals("create"))
            return "create";
        else if (cmdObjEx.getBool("clearBookmarks", false) || cmdObjEx.getString("bookmarks", "").equals("clear"))
            return "clear";
        else
            return "keep";
    }

    /**
     * An element is either a plain path string, whose addBookmark stays true, or an object with
     * path and optional name, outlineName and addBookmark. In the object form, addBookmark
     * defaults to whether bookmarks are being created. List order sets both the merge order and
     * the page offsets in createBookmarks.
     */
    private ArrayList<FileItem> getInputFiles() {
        boolean createBookmarks = getBookmarksCmd().equals("create");

        ArrayList<FileItem> inputFiles = new ArrayList<>();
        JsonArray inFiles = cmdObj.get("inputFiles").getAsJsonArray();
        for (JsonElement e : inFiles) {
            if (e.isJsonPrimitive()) {
                inputFiles.add(new FileItem(e.getAsString()));
            } else if (e.isJsonObject()) {
                JsonObjectEx inFileEx = new JsonObjectEx(e.getAsJsonObject());
                FileItem fi = new FileItem(inFileEx.getString("path"));
                fi.name = inFileEx.getString("name", null);
                fi.outlineName = inFileEx.getString("outlineName", null);
                fi.addBookmark = inFileEx.getBool("addBookmark", createBookmarks);
                inputFiles.add(fi);
            } else {
                doInputError("Invalid input files element: " + e);
            }
        }
        return inputFiles;
    }

    private static class FileItem {
        File file;
        String name;
        String outlineName;
        boolean addBookmark;

        public FileItem(String file) {
            this.file = new File(file);
            addBookmark = true;
        }

        /**
         * An explicit outlineName wins. Otherwise the name, or else the file name, has underscores
         * turned to spaces and its last extension dropped, e.g. "annual_report_v2.pdf" becomes
         * "annual report v2".
         */
        public String getOutlineName() {
            if (outlineName != null)
                return outlineName;
            String n = this.name == null ? this.file.getName() : this.name;
            return FilenameUtils.removeExtension(n.replace('_', ' '));
        }
    }

    /**
     * Replaces any outline with one top-level bookmark per flagged input, pointing at that input's
     * first page in the merged file. Start pages come from reopening each input and summing page
     * counts: inputs of 3 and 5 pages put the second bookmark at index 3. Inputs without a
     * bookmark are still counted because their pages shift later ones. This relies on the merged
     * file holding every input's pages in list order.
     */
    private File createBookmarks(File outFile, ArrayList<FileItem> inputFiles) throws IOException {
        try (PDDocument doc = PDDocument.load(outFile)) {
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);

            int destPageIndex = 0;
            for (FileItem e : inputFiles) {
                try (PDDocument in = PDDocument.load(e.file)) {
                    if (e.addBookmark) {
                        // Fit-width makes the viewer scale the target page to the window width.
                        PDPageDestination dest = new PDPageFitWidthDestination();
                        dest.setPage(doc.getPage(destPageIndex));

                        PDOutlineItem bookmark = new PDOutlineItem();
                        bookmark.setDestination(dest);
                        bookmark.setTitle(e.getOutlineName());
                        outline.addLast(bookmark);
                    }
                    destPageIndex += in.getNumberOfPages();
                }
            }

            File newOutFile = createTempFile(".pdf");
            doc.save(newOutFile);
            return newOutFile;
        }
    }

    /**
     * An empty outline drops every bookmark but leaves the pages untouched; the result goes to a
     * new temp file.
     */
    private File clearBookmarks(File outFile) throws IOException {
        try (PDDocument doc = PDDocument.load(outFile)) {
            PDDocumentOutline outline = new PDDocumentOutline();
            doc.getDocumentCatalog().setDocumentOutline(outline);
            File newOutFile = createTempFile(".pdf");
            doc.save(newOutFile);
            return newOutFile;
        }
    }

    /**
     * Only fixed creator and producer strings and the current time are set. Only the PDFBox path
     * uses this; the fallback merger in doRun is not given it.
     */
    private PDDocumentInformation getDocInfo() {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setCreator("PDF24");
        info.setProducer("PDF24");
        info.setCreationDate(Calendar.getInstance());
        return info;
    }

    /**
     * Maps items to their files in the same order; merge order depends on this.
     */
    static ArrayList<File> getFiles(ArrayList<FileItem> fileItems) {
        ArrayList<File> out = new ArrayList<>();
        for (FileItem fi : fileItems)
            out.add(fi.file);
        return out;
    }
}
