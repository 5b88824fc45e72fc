/*
 * Stamps page-number text onto a chosen range of pages in a PDF and saves the result. The text
 * comes from a pattern whose placeholders makeText fills per page; one PdfPageTextStamper is
 * configured once and its text is replaced before each page it processes. The font loader is given
 * the pattern filled with zeros before the font is loaded.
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
 * This class implements a command handler that adds page numbers to a PDF.
 */
public class AddPageNumbersToPdfHandler extends CommandHandler {

    /**
     * Replaces {NUM} or {NUMBER} with the page number and {CNT} or {COUNT} with the count, keeping
     * all other text, so "{NUM} / {CNT}" with 3 and 12 gives "3 / 12".
     */
    private String makeText(String pattern, int pageNum, int pageCnt) {
        String text = pattern;
        text = text.replace("{NUM}", "" + pageNum);
        text = text.replace("{NUMBER}", "" + pageNum);

        text = text.replace("{CNT}", "" + pageCnt);
        text = text.replace("{COUNT}", "" + pageCnt);

        return text;
    }

    @Override
    public void doRun() throws IOException {
        File inputFile = new File(cmdObjEx.getString("inputFile"));
        File outputFile = new File(cmdObjEx.getString("outputFile"));

        String pattern = cmdObjEx.getString("pattern", "{NUM} / {CNT}");
        String position = cmdObjEx.getString("position", "bottom-center");
        String color = cmdObjEx.getString("color", "#000000");
        int firstPage = cmdObjEx.getInt("firstPage", 1); // 1-index
        int lastPage = cmdObjEx.getInt("endPage", 0); // 1-index and inclusive
        int pageNumberOffset = cmdObjEx.getInt("pageNumberOffset", 0);
        double angle = cmdObjEx.getDouble("angle", Double.NaN);
        double alpha = cmdObjEx.getDouble("alpha", 1);
        double spaceX = cmdObjEx.getDouble("spaceX", 5);
        double spaceY = cmdObjEx.getDouble("spaceY", 5);
        double fontSize = cmdObjEx.getDouble("fontSize", 10);

        // load the PDF document
        try (PDDocument doc = PDDocument.load(inputFile)) {
            // prepare the font
            PdfFontLoader fontLoader = new PdfFontLoader(doc, cmdObjEx);
            // Filled with 0 for both numbers, so the loader receives the pattern's fixed text plus
            // a digit.
            fontLoader.setText(makeText(pattern, 0, 0));

            // prepare page stamper
            PdfPageTextStamper stamper = new PdfPageTextStamper();
            stamper.setAlpha(alpha);
            stamper.setColor(color);
            stamper.setPos(position);
            stamper.setAngle(angle);
            stamper.setFont(fontLoader.loadFont());
            stamper.setFontSize(fontSize);
            stamper.setSpaceX(spaceX);
            stamper.setSpaceY(spaceY);

            // process each page
            int pageNum = 1;
            int pageCnt = doc.getNumberOfPages();

            // Out-of-range bounds fall back to the whole document: a firstPage outside 1 to
            // pageCnt becomes 1, and an endPage of 0 (the default), below 1 or at least pageCnt
            // becomes pageCnt.
            if ((firstPage < 1) || (firstPage > pageCnt)) {
                firstPage = 1;
            }
            if ((lastPage < 1) || (lastPage >= pageCnt)) {
                lastPage = pageCnt;
            }

            for (PDPage page : doc.getPages()) {
                if ((pageNum >= firstPage) && (pageNum <= lastPage)) {
                    // Numbering restarts at firstPage and shifts by the offset, while the count
                    // runs from firstPage to the end of the document even when endPage is smaller.
                    // With 10 pages, firstPage 3, endPage 8 and offset 0, page 3 shows "1 / 8" and
                    // page 8 shows "6 / 8".
                    int displayNum = pageNum - firstPage + 1 + pageNumberOffset;
                    int displayCnt = pageCnt - firstPage + 1 + pageNumberOffset;
                    stamper.setText(makeText(pattern, displayNum, displayCnt));
                    stamper.processPage(doc, page);
                }
                pageNum++;
            }

            doc.setAllSecurityToBeRemoved(true);
            doc.save(outputFile);
        }
    }

}
