/*
 * Merges the PDFs listed in the command into one file, optionally adds one bookmark per input, and
 * copies the result to the output path. Merging writes to a temp file; when bookmarks are
 * requested, createBookmarks reopens that file and saves a second temp file, and whichever temp
 * file is current is copied at the end. Inputs may be plain path strings or objects with a path
 * and optional naming fields, and both passes walk the same inputFiles array in the same order,
 * which keeps bookmarks aligned with the merged pages.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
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

/**
 * This class implements a command handler that joins several PDFs into one.
 */
public class JoinPdfsHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        JsonArray inFiles = cmdObj.get("inputFiles").getAsJsonArray();

        // The merger writes here rather than to the final output, so the bookmark pass can rework
        // the file before it is copied.
        File currOutFile = createTempFile(".pdf");

        PDFMergerUtility merger = new PDFMergerUtility();
        merger.setIgnoreAcroFormErrors(true);
        merger.setDestinationFileName(currOutFile.getPath());
        // The merged file gets new metadata from getDocInfo instead of inheriting it from any
        // source.
        merger.setDestinationDocumentInformation(getDocInfo());

        for (JsonElement e : inFiles) {
            if (e.isJsonPrimitive()) {
                String filePath = e.getAsString();
                merger.addSource(filePath);
            } else if (e.isJsonObject()) {
                String filePath = e.getAsJsonObject().get("path").getAsString();
                merger.addSource(filePath);
            } else {
                doInputError("Invalid input files element: " + e);
            }
        }

        // The temp-file-only setting keeps the merge buffers on disk rather than in memory.
        merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());

        // Everything after this reads the merged file; if it is absent, a RuntimeException stops
        // the run before anything is written to the output path.
        if (!currOutFile.exists()) {
            throw new RuntimeException("Error merging files");
        }

        // Bookmarks are optional: an absent or false createBookmarks leaves the merged file as it
        // is.
        if (cmdObj.has("createBookmarks") && cmdObj.get("createBookmarks").getAsBoolean()) {
            currOutFile = createBookmarks(currOutFile);
        }

        File outFile = new File(cmdObj.get("outputFile").getAsString());
        FileUtils.copyFile(currOutFile, outFile);
    }

    /**
     * Adds one top-level outline item per input, each pointing at the first page that input
     * occupies in the merged file. The page index comes from loading every input again and summing
     * page counts: with inputs of 3, 5 and 2 pages the bookmarks point at indices 0, 3 and 8.
     * Returns a new temp file and leaves the file passed in unchanged.
     */
    private File createBookmarks(File outFile) throws IOException {
        try (PDDocument doc = PDDocument.load(outFile)) {
            // create the outline item
            PDDocumentOutline outline = new PDDocumentOutline();
            // Setting a new outline replaces any outline the merged document carried over from its
            // sources.
            doc.getDocumentCatalog().setDocumentOutline(outline);

            int destPageIndex = 0;

            JsonArray inFiles = cmdObj.get("inputFiles").getAsJsonArray();
            for (JsonElement e : inFiles) {
                String inName = null;
                File inFile = null;

                if (e.isJsonPrimitive()) {
                    inFile = new File(e.getAsString());
                    inName = inFile.getName();
                    // A title from a plain path is the file name without extension and with
                    // underscores turned into spaces, so my_report.pdf becomes "my report".
                    inName = FilenameUtils.removeExtension(inName).replace('_', ' ');
                } else if (e.isJsonObject()) {
                    JsonObject o = e.getAsJsonObject();

                    inFile = new File(o.get("path").getAsString());

                    // Object entries choose the title in this order: outlineName used as given,
                    // then name with extension stripped and underscores replaced, then the path's
                    // file name treated the same way.
                    if (o.has("outlineName")) {
                        inName = o.get("outlineName").getAsString();
                    } else if (o.has("name")) {
                        inName = o.get("name").getAsString();
                        inName = FilenameUtils.removeExtension(inName).replace('_', ' ');
                    } else {
                        inName = inFile.getName();
                        inName = FilenameUtils.removeExtension(inName).replace('_', ' ');
                    }
                } else {
                    doInputError("Invalid input files element: " + e);
                }

                try (PDDocument in = PDDocument.load(inFile)) {
                    PDPageDestination dest = new PDPageFitWidthDestination();
                    dest.setPage(doc.getPage(destPageIndex));

                    PDOutlineItem bookmark = new PDOutlineItem();
                    bookmark.setDestination(dest);
                    bookmark.setTitle(inName);

                    outline.addLast(bookmark);

                    // Advancing by this input's page count makes the next bookmark land on the
                    // first page after it.
                    destPageIndex += in.getNumberOfPages();
                }
            }

            // store the result file
            File newOutFile = createTempFile(".pdf");
            doc.save(newOutFile);
            return newOutFile;
        }
    }

    /**
     * Creator and producer are fixed strings, and the creation date is the time of this call.
     */
    private PDDocumentInformation getDocInfo() {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setCreator("PDF24");
        info.setProducer("PDF24");
        info.setCreationDate(Calendar.getInstance());
        return info;
    }

}
