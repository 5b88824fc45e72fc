package org.brarilio.commandhandlers;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.brarilio.CommandHandler;
import org.brarilio.commons.misc.StrVar;
import org.brarilio.commons.tools.Nup;

public class NupPdfHandler extends CommandHandler {
    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObj.get("inputFile").getAsString());
        File outputFile = new File(cmdObj.get("outputFile").getAsString());

        // Nup writes straight to outputFile, with no temp-file step.
        Nup nup = new Nup(inputFile, outputFile);
        nup.setPagesPerSheet(cmdObjEx.getInt("pagesPerSheet", 2));
        // Black is passed to toColor for use when "borderColor" is unset. Borders are only drawn
        // when "drawBorders" is true, which defaults to false, so the default colour and 0.5 width
        // take effect only when that flag is set.
        nup.setBorderColor(new StrVar(cmdObjEx.getString("borderColor", null)).toColor(Color.BLACK));
        nup.setBorderWidth(cmdObjEx.getFloat("borderWidth", .5f));
        nup.setDrawBorders(cmdObjEx.getBool("drawBorders", false));
        nup.setMarginScale(cmdObjEx.getFloat("marginScale", 1f));
        nup.setPageOrderMode(cmdObjEx.getInt("pageOrderMode", 0));
        nup.setPaperSize(cmdObjEx.getString("paperSize", "A4"));

        nup.run();
    }
}
