/*
 * Reads the watermark settings from the command object, stamps the same text onto every page of
 * the input PDF and saves the result to the output path. A PdfFontLoader is given the text before
 * its font is loaded, then one PdfPageTextStamper, configured once, is applied page by page while
 * the document is still open.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.brarilio.CommandHandler;
import org.brarilio.commons.tools.PdfPageTextStamper;
import org.brarilio.misc.PdfFontLoader;

/**
 * This class implements a command handler that adds a text watermark to a PDF.
 */
public class AddWatermarkToPdfHandler extends CommandHandler {

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObjEx.getString("inputFile"));
        File outputFile = new File(cmdObjEx.getString("outputFile"));
        String text = cmdObjEx.getString("text", "PDF24 WATERMARK");
        String position = cmdObjEx.getString("position", "middle-center");
        String color = cmdObjEx.getString("color", "#000000");
        // NaN is passed on as the angle when no angle is given; how it is handled is up to
        // setAngle.
        double angle = cmdObjEx.getDouble("angle", Double.NaN);
        double alpha = cmdObjEx.getDouble("alpha", 1);
        double spaceX = cmdObjEx.getDouble("spaceX", 5);
        double spaceY = cmdObjEx.getDouble("spaceY", 5);
        double fontSize = cmdObjEx.getDouble("fontSize", 40);

        // load the PDF document
        try (PDDocument doc = PDDocument.load(inputFile)) {
            // prepare the font
            PdfFontLoader fontLoader = new PdfFontLoader(doc, cmdObjEx);
            // The text is set before loadFont is called further down; the page-number handler
            // keeps the same order.
            fontLoader.setText(text);

            // prepare page stamper
            PdfPageTextStamper stamper = new PdfPageTextStamper();
            stamper.setText(text);
            stamper.setAlpha(alpha);
            stamper.setColor(color);
            stamper.setPos(position);
            stamper.setAngle(angle);
            stamper.setFont(fontLoader.loadFont());
            stamper.setFontSize(fontSize);
            stamper.setSpaceX(spaceX);
            stamper.setSpaceY(spaceY);

            // process each page
            for (PDPage page : doc.getPages()) {
                stamper.processPage(doc, page);
            }

            // Saving with all security removed writes the output without the input's encryption,
            // so the stamped file opens without a password.
            doc.setAllSecurityToBeRemoved(true);
            doc.save(outputFile);
        }
    }

}
