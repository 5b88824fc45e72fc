/*
 * Command-line tool that extracts a PDF's images into an existing folder, naming each file from an
 * optional prefix, a number and the extension passed to makeImageFile. It subclasses
 * PdfImageExtract anonymously, supplying the target file for each image and a progress print after
 * each file is added, and extractImages then runs the extraction.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.brarilio.commons.tools.PdfImageExtract;
import org.brarilio.misc.AppArgs;

/**
 * This class implements a PDF images extractor.
 */
public class PdfImagesExtractor {

    public static void main(String[] args) throws IOException {
        System.out.println("PDF24 PDF Images Extractor");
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

        File outputFolder = new File(files.get(1).getValue());
        if (!outputFolder.exists()) {
            System.err.println("Output folder does not exist: " + outputFolder);
            System.exit(-1);
        }

        // Without a prefix option the file names are just number and extension, such as 3.png;
        // with prefix img_ the same image becomes img_3.png.
        String imgFilePrefix = appArgs.get("prefix").getValue("");

        PdfImageExtract imgExtract = new PdfImageExtract(inputPdf) {
            @Override
            protected File makeImageFile(int imgNum, String extension) {
                File f = new File(outputFolder, imgFilePrefix + imgNum + "." + extension);
                System.out.println("Writing file: " + f);
                return f;
            }

            @Override
            protected void outputFileAdded(File imageFile) {
                // Prints the size of getImgFiles at the moment each file is added.
                int numImages = getImgFiles().size();
                System.out.println("Number images: " + numImages);
            }
        };

        imgExtract.extractImages();

        System.out.println("Done");
    }

}
