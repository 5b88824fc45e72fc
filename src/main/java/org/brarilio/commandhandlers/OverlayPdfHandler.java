/*
 * Stamps pages from overlay PDFs onto the pages of inputFile using Overlayer and saves the result
 * to outputFile. Options choose the overlay mode, the position, and overlay files for default,
 * first, last, even, odd, all and specific pages. Each is passed only when present. After
 * overlaying, the steps run in order: security removal is flagged, an optional "blacken" pass runs
 * on overlaid pages, streams are compressed, and the file is saved. The finally block closes the
 * overlayer and both documents, even on failure.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.CommandHandler;
import org.brarilio.commons.tools.BlackenSecurity;
import org.brarilio.commons.tools.Overlayer;
import org.brarilio.commons.tools.PdfStreamsCompressor;
import org.brarilio.misc.JsonObjectEx;

public class OverlayPdfHandler extends CommandHandler {
    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObjEx.getString("inputFile"));
        File outputFile = new File(cmdObjEx.getString("outputFile"));

        // These are declared outside the try so that finally can close whichever ones were opened;
        // closeQuietly accepts null.
        PDDocument inputPdf = null;
        PDDocument outputPdf = null;
        Overlayer overlayer = null;
        try {
            overlayer = new Overlayer();

            inputPdf = PDDocument.load(inputFile);
            int inFilePages = inputPdf.getNumberOfPages();
            overlayer.setInputPDF(inputPdf);

            String overlayMode = cmdObjEx.getString("overlayMode", "default");
            overlayer.setOverlayMode(overlayMode);

            String positionStr = cmdObjEx.getString("overlayPosition", "foreground");
            // valueOf matches after upper-casing, so "foreground" becomes FOREGROUND. An unknown
            // value throws, is swallowed, and leaves FOREGROUND.
            Overlayer.Position position = Overlayer.Position.FOREGROUND;
            try {
                position = Overlayer.Position.valueOf(positionStr.toUpperCase());
            } catch (Exception e) {}
            overlayer.setOverlayPosition(position);

            String defaultPageOverlayFile = cmdObjEx.getString("defaultPageOverlayFile", null);
            if (defaultPageOverlayFile != null)
                overlayer.setDefaultOverlayFile(defaultPageOverlayFile);

            String firstPageOverlayFile = cmdObjEx.getString("firstPageOverlayFile", null);
            if (firstPageOverlayFile != null)
                overlayer.setFirstPageOverlayFile(firstPageOverlayFile);

            String lastPageOverlayFile = cmdObjEx.getString("lastPageOverlayFile", null);
            if (lastPageOverlayFile != null)
                overlayer.setLastPageOverlayFile(lastPageOverlayFile);

            String evenPageOverlayFile = cmdObjEx.getString("evenPageOverlayFile", null);
            if (evenPageOverlayFile != null)
                overlayer.setEvenPageOverlayFile(evenPageOverlayFile);

            String oddPageOverlayFile = cmdObjEx.getString("oddPageOverlayFile", null);
            if (oddPageOverlayFile != null)
                overlayer.setOddPageOverlayFile(oddPageOverlayFile);

            String allPagesOverlayFile = cmdObjEx.getString("allPagesOverlayFile", null);
            if (allPagesOverlayFile != null) {
                // The repeatLastOverlayPage flag is read only with an all-pages file and defaults
                // to true.
                boolean repeatLastPage = cmdObjEx.getBool("repeatLastOverlayPage", true);
                overlayer.setAllPagesOverlayFile(allPagesOverlayFile, repeatLastPage);
            }

            // specificPageOverlayFiles
            HashMap<Integer, String> specificPageOverlays = new HashMap<>();
            if (cmdObj.has("specificPageOverlayFiles")) {
                JsonObject specificPagesObj = cmdObj.get("specificPageOverlayFiles").getAsJsonObject();
                JsonObjectEx specificPagesObjEx = new JsonObjectEx(specificPagesObj);

                // Keys are 1-based page numbers as strings, and only keys 1 to inFilePages are
                // looked up. For a 4-page input with keys "2" and "9", only {2: file} is kept; "9"
                // and non-numeric keys are ignored.
                for (int i = 0; i < inFilePages; i++) {
                    int pageNum = i + 1;
                    String key = "" + pageNum;
                    String pageOverlayFile = specificPagesObjEx.getString(key, null);
                    if (pageOverlayFile != null) {
                        specificPageOverlays.put(pageNum, pageOverlayFile);
                    }
                }
            }

            overlayer.overlay(specificPageOverlays);
            outputPdf = overlayer.getOutputPDF();

            // Encryption is removed when the document is saved.
            outputPdf.setAllSecurityToBeRemoved(true);

            // special blacken security processing
            String securityMode = cmdObjEx.getString("securityMode", null);
            // The literal comes first, so a missing securityMode (null) simply skips this block.
            if ("blacken".equals(securityMode)) {
                // Defaults are 150 dpi and image quality 95.
                int dpi = cmdObjEx.getInt("dpi", 150);
                int imageQuality = cmdObjEx.getInt("imageQuality", 95);

                BlackenSecurity blackenSecurity = new BlackenSecurity(outputPdf);
                blackenSecurity.setDpi(dpi);
                blackenSecurity.setImageQuality(imageQuality);
                // Only the page indexes the overlayer reports as overlaid are processed.
                blackenSecurity.apply(overlayer.getOverlayedPageIndexes());
            }

            // Compression runs after all content changes and before saving.
            PdfStreamsCompressor.compress(outputPdf);

            outputPdf.save(outputFile);
        } finally {
            IOUtils.closeQuietly(overlayer);
            IOUtils.closeQuietly(inputPdf);
            IOUtils.closeQuietly(outputPdf);
        }
    }
}
