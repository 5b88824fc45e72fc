/*
 * Command-line entry point that reads three options and two positional paths, then either copies
 * the input PDF unchanged or runs it through OcrPdfOptimize with the chosen background-removal,
 * deskew and skew-angle settings. The arguments are re-encoded by Helper before AppArgs parses
 * them, so the paths carry the corrected characters.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.brarilio.misc.AppArgs;
import org.brarilio.misc.OcrPdfOptimize;

/**
 * This class implements a OCR PDF optimizer.
 */
public class OcrPdfOptimizer {

    public static void main(String[] args) throws IOException {
        System.out.println("PDF24 PDF OCR Optimizer");
        System.out.println();

        // Has to run before AppArgs is built, because it rewrites the elements of args in place.
        Helper.fixCmdLineArgsEnc(args);

        AppArgs appArgs = new AppArgs(args);
        double maxSkewAngle = appArgs.get("maxSkewAngle").setDefaultValue(15).getValueDouble();
        boolean removeBackground = appArgs.get("removeBackground").setDefaultValue(false).getValueBool();
        boolean deskew = appArgs.get("deskew").setDefaultValue(false).getValueBool();

        // The list returned by getAll(null) supplies the paths by position: index 0 is the input,
        // index 1 the output, and any further entries are ignored.
        List<AppArgs.Element> files = appArgs.getAll(null);
        if (files.size() < 2) {
            System.err.println("Command line error");
            System.exit(-1);
        }

        File input = new File(files.get(0).getValue());
        if (!input.exists()) {
            System.err.println("Input file does not exist");
            System.exit(-1);
        }

        File output = new File(files.get(1).getValue());

        // With both steps switched off, maxSkewAngle has no effect and the output is a plain byte
        // copy of the input.
        if (!removeBackground && !deskew) {
            System.out.println("Nothing to do, copying file");
            FileUtils.copyFile(input, output);
            return;
        }

        OcrPdfOptimize optimize = new OcrPdfOptimize();
        optimize.setRemoveBackground(removeBackground);
        optimize.setDeskew(deskew);
        optimize.setMaxSkewAngle(maxSkewAngle);
        optimize.optimizePdf(input, output);
    }

}
