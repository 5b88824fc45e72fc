/*
 * Command-line entry point that reads optional settings plus an input path and an output path,
 * checks them, then writes the output PDF. If neither background removal nor deskewing is
 * requested, the input is copied unchanged; otherwise an OcrPdfOptimize is configured from the
 * settings and run on the files.
 */
package org.brarilio;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.brarilio.commons.tools.OcrPdfOptimize;
import org.brarilio.misc.AppArgs;

public class OcrPdfOptimizer
{
    public static void main(String[] args) throws IOException
    {
        System.out.println("PDF24 PDF OCR Optimizer");
        System.out.println();

        Helper.fixCmdLineArgsEnc(args);

        var appArgs = new AppArgs(args);
        // Defaults apply when the option is absent: a skew limit of 15, and both processing flags
        // off.
        var maxSkewAngle = appArgs.get("maxSkewAngle").setDefaultValue(15).getValueDouble();
        var removeBackground = appArgs.get("removeBackground").setDefaultValue(false).getValueBool();
        var deskew = appArgs.get("deskew").setDefaultValue(false).getValueBool();
        // The first two entries are used as input and output paths; any further entries are
        // ignored.
        var cmdArgs = appArgs.getAll(null);
        if (cmdArgs.size() < 2)
        {
            System.err.println("Command line error");
            // Exiting here stops the reads below from running with fewer than two paths.
            System.exit(-1);
        }

        var inputFile = new File(cmdArgs.get(0).getValue());
        if (!inputFile.exists())
        {
            System.err.println("Input file does not exist");
            System.exit(-1);
        }

        var ouputFile = new File(cmdArgs.get(1).getValue());

        // With both flags off, maxSkewAngle has no effect and the output is a plain copy.
        if (!removeBackground && !deskew)
        {
            System.out.println("Nothing to do, copying file");
            FileUtils.copyFile(inputFile, ouputFile);
            return;
        }

        var ocrPdfOptimize = new OcrPdfOptimize();
        ocrPdfOptimize.setRemoveBackground(removeBackground);
        ocrPdfOptimize.setDeskew(deskew);
        // The angle is passed even when only background removal is enabled.
        ocrPdfOptimize.setMaxSkewAngle(maxSkewAngle);
        ocrPdfOptimize.optimizePdf(inputFile, ouputFile);
    }
}
