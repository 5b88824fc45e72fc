/*
 * Replaces a PDF's outline with a flat list of bookmarks described in the command, each pointing
 * at a 1-based page with a fit-width view, and saves the document to the output path. Items are
 * added in array order, so the outline follows the order of the input array.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.brarilio.CommandHandler;

/**
 * This class implements a command handler that creates an outline in a PDF.
 */
public class CreatePdfOutlineHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());
        JsonArray outlineItems = cmdObj.get("outlineItems").getAsJsonArray();

        // load the PDF document
        try (PDDocument doc = PDDocument.load(inputFile)) {
            // create the outline item
            PDDocumentOutline outline = new PDDocumentOutline();
            // Any outline already present in the input is discarded.
            doc.getDocumentCatalog().setDocumentOutline(outline);

            // set the outline items
            for (JsonElement e : outlineItems) {
                // Non-object entries are skipped without a message; object entries must carry both
                // page and title.
                if (!e.isJsonObject()) {
                    continue;
                }

                JsonObject o = e.getAsJsonObject();
                int page = o.get("page").getAsInt();
                String title = o.get("title").getAsString();

                PDPageDestination dest = new PDPageFitWidthDestination();
                // page is 1-based, so page 1 maps to index 0; a page outside the document makes
                // getPage throw and ends the run before anything is saved.
                dest.setPage(doc.getPage(page - 1));

                PDOutlineItem bookmark = new PDOutlineItem();
                bookmark.setDestination(dest);
                bookmark.setTitle(title);

                outline.addLast(bookmark);
            }

            // write result PDF
            doc.save(outputFile);
        }
    }

}
