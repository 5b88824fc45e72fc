/*
 * Copies a PDF to a new file with its title, author, subject, keywords, creator and producer
 * replaced by the command's values. PdfMetadataUpdater applies these in update() after all setters
 * have run.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.commons.tools.PdfMetadataUpdater;

public class SetPdfMetadataHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());

        // XMP update failures are only reported on standard error, without the exception's
        // details.
        PdfMetadataUpdater metaUpdater = new PdfMetadataUpdater() {
            @Override
            protected void handleXmpUpdateError(Exception e) {
                System.err.println("Could not update XMP info");
            }
        };

        // Absent keys fall back to an empty string rather than null.
        metaUpdater.setTitle(cmdObjEx.getString("title", ""));
        metaUpdater.setAuthor(cmdObjEx.getString("author", ""));
        metaUpdater.setSubject(cmdObjEx.getString("subject", ""));
        metaUpdater.setKeywords(cmdObjEx.getString("keywords", ""));
        metaUpdater.setCreator(cmdObjEx.getString("creator", ""));
        metaUpdater.setProducer(cmdObjEx.getString("producer", ""));
        metaUpdater.update(inputFile, outputFile);
    }

}
