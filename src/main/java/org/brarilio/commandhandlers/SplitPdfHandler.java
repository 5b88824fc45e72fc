/*
 * Splits inputFile into several PDFs with PdfSplitter and copies each one into outputDir. The
 * subclass sends temp-file creation to the handler's createTempFile and prints progress to stdout.
 * The command supplies the mode, the pages per PDF (default 1) and the split points.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.brarilio.CommandHandler;
import org.brarilio.commons.tools.PdfSplitter;

public class SplitPdfHandler extends CommandHandler {
    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputDir = new File(cmdObj.get("outputDir").getAsString());

        PdfSplitter splitter = new PdfSplitter(inputFile) {
            @Override
            protected File createTempFile(String suffix) throws IOException {
                return SplitPdfHandler.this.createTempFile(suffix);
            }

            @Override
            protected void setProgress(String message) {
                System.out.println("Progress: " + message);
            }
        };
        splitter.setMode(cmdObjEx.getString("mode", null));
        splitter.setPagesPerPdf(cmdObjEx.getInt("pagesPerPdf", 1));
        splitter.setSplitPoints(cmdObjEx.getString("splitPoints", null));

        List<PdfSplitter.OutFileInfo> outFiles = splitter.split();

        for (PdfSplitter.OutFileInfo outFile : outFiles) {
            String outName = outFile.name + ".pdf";
            // This avoids a doubled extension: "part1.pdf" stays "part1.pdf" and "part1" becomes
            // "part1.pdf".
            outName = outName.replace(".pdf.pdf", ".pdf");
            File out = new File(outputDir, outName);
            // copyFile overwrites a file of the same name in outputDir.
            FileUtils.copyFile(outFile.pdfFile, out);
            // The temp file is deleted after it is copied; deleteQuietly ignores failures.
            FileUtils.deleteQuietly(outFile.pdfFile);
        }
    }
}
