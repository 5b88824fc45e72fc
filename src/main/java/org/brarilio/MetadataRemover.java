/*
 * Command-line tool that copies a PDF while dropping its metadata: the catalog's XMP stream is
 * cleared and the document information dictionary is replaced with an empty one before saving. The
 * first two positional arguments are the input and output paths, and the process exits with -1
 * when fewer are given or the input does not exist.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.brarilio.misc.AppArgs;

/**
 * This class implements a PDF metadata remover.
 */
public class MetadataRemover {

    public static void main(String[] args) throws IOException {
        System.out.println("PDF24 Metadata Remover");
        System.out.println();

        Helper.fixCmdLineArgsEnc(args);

        AppArgs appArgs = new AppArgs(args);
        List<AppArgs.Element> files = appArgs.getAll(null);
        if (files.size() < 2) {
            System.err.println("Command line error. At least two arguments are required.");
            System.exit(-1);
        }

        File inputPdf = new File(files.get(0).getValue());
        if (!inputPdf.exists()) {
            System.err.println("Input PDF file does not exist: " + inputPdf);
            System.exit(-1);
        }

        File outputPdf = new File(files.get(1).getValue());

        try (PDDocument document = PDDocument.load(inputPdf)) {
            // Delete the XMP metadata
            document.getDocumentCatalog().setMetadata(null);

            // Delete the document information metadata
            PDDocumentInformation information = document.getDocumentInformation();
            if (information != null) {
                // An empty dictionary replaces the old one instead of having its keys edited, so
                // every entry (title, author, dates and so on) goes at once.
                document.setDocumentInformation(new PDDocumentInformation());
            }

            document.save(outputPdf);
        }

        System.out.println("Done");
    }

}
