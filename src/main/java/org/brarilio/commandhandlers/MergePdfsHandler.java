/*
 * Builds one PDF from chosen pages of several files, in the order of the inputPages array, using
 * PdfPageMerger, and writes it to outputFile. Each element names a file plus either a single page
 * or a range string such as "1-3,5,7-9". Both forms are passed to the merger as given. The output
 * metadata carries fixed creator and producer strings and the current time.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.brarilio.CommandHandler;
import org.brarilio.commons.tools.PdfPageMerger;

public class MergePdfsHandler extends CommandHandler {
    @Override
    public void doRun() throws IOException {
        PdfPageMerger merger = new PdfPageMerger();

        merger.setDocInfo(getDocInfo());

        JsonArray inputPages = cmdObj.get("inputPages").getAsJsonArray();
        for (JsonElement e : inputPages) {
            // Each element must be an object with a file key; anything else is reported through
            // doInputError.
            if (!e.isJsonObject()) { // {"file": "C:/...", "page": 3}
                doInputError("Invalid input pages element: " + e);
            }
            JsonObject eo = e.getAsJsonObject();
            String filePath = eo.get("file").getAsString();
            File file = new File(filePath);
            if (!file.exists())
                doInputError("File does not exist: " + filePath);
            // If both keys are present, page is used. An element with neither adds no pages, and
            // no error is raised.
            if (eo.has("page")) { // single page
                int page = eo.get("page").getAsInt();
                merger.addPage(file, page);
            } else if (eo.has("range")) { // multiple pages {"file": "C:/...", "range": "1-3,5,7-9"}
                String range = eo.get("range").getAsString();
                merger.addPageRange(file, range);
            }
        }

        String outputFile = cmdObj.get("outputFile").getAsString();
        // close runs only after merge has written the output.
        merger.merge(new File(outputFile));
        merger.close();
    }

    private PDDocumentInformation getDocInfo() {
        PDDocumentInformation info = new PDDocumentInformation();
        info.setCreator("PDF24");
        info.setProducer("PDF24");
        info.setCreationDate(Calendar.getInstance());
        return info;
    }
}
