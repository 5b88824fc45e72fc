/*
 * Builds a PDF from a list of image files with ImageToPdf, applying the optional bookmark, dpi,
 * page-size and orientation settings before any image is added. Each image is added with its
 * rotation and optional name; a failure on one image is logged and skipped, and the document is
 * saved only if it ends up with at least one page. The try-with-resources closes the converter
 * after saving.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.commons.tools.ImageToPdf;

/**
 * This class implements a command handler that converts images to a PDF.
 */
public class ImagesToPdfHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        try (ImageToPdf imgToPdf = new ImageToPdf()) {
            if (cmdObj.has("addBookmarks")) {
                boolean addBookmarks = cmdObj.get("addBookmarks").getAsBoolean();
                imgToPdf.setAddBookmarks(addBookmarks);
            }

            // dpi and pageSize each set usePageSize; when both are given, pageSize is applied
            // last, so the page-size mode wins.
            if (cmdObj.has("dpi")) {
                int dpi = cmdObj.get("dpi").getAsInt();
                imgToPdf.setDpi(dpi);
                imgToPdf.setUsePageSize(false);
            }

            if (cmdObj.has("pageSize")) {
                String pageSize = cmdObj.get("pageSize").getAsString();
                imgToPdf.setPageSize(pageSize);
                imgToPdf.setUsePageSize(true);
            }

            if (cmdObj.has("pageOrientation")) {
                String pageOrientation = cmdObj.get("pageOrientation").getAsString();
                imgToPdf.setPageOrientation(pageOrientation);
            }

            // counter only feeds the progress line, for example "Adding image: 2 of 5".
            int counter = 0;
            JsonArray imageItems = cmdObj.get("imageItems").getAsJsonArray();
            for (JsonElement e : imageItems) {
                counter++;
                System.out.printf("Adding image: %d of %d\n", counter, imageItems.size());

                JsonObject o = e.getAsJsonObject();

                File imageFile = new File(o.get("file").getAsString());

                // rotate defaults to 0 and name to null when the item leaves them out.
                int rotate = 0;
                if (o.has("rotate")) {
                    rotate = o.get("rotate").getAsInt();
                }

                String name = null;
                if (o.has("name")) {
                    name = o.get("name").getAsString();
                }

                // Catching per image keeps one unreadable file from stopping the rest of the list.
                try {
                    imgToPdf.addImage(imageFile, rotate, name);
                } catch (Exception ex) {
                    System.err.println("Error adding image: " + imageFile);
                    ex.printStackTrace();
                }
            }

            // With zero pages, as with an empty imageItems array, no output file is written at
            // all.
            if (imgToPdf.getDocument().getNumberOfPages() > 0) {
                File outputFile = new File(cmdObj.get("outputFile").getAsString());
                imgToPdf.getDocument().save(outputFile);
            }
        }
    }

}
