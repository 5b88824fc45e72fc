/*
 * Resizes every page of "inputFile" to a target page size and orientation and writes the result to
 * "outputFile", handing both values to PdfPageSizeChanger. The size name is resolved by
 * PageSizeHelper, with A4 as both the default and the fallback.
 */
package org.brarilio.commandhandlers;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.brarilio.CommandHandler;
import org.brarilio.commons.misc.PageSizeHelper;
import org.brarilio.commons.tools.PdfPageSizeChanger;

public class ChangePdfPageSizeHandler extends CommandHandler {

	@Override
	public void doRun() throws IOException {

		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());

		String pageOrientation = cmdObjEx.getString("pageOrientation", "auto");

		PDRectangle pageSize = PDRectangle.A4;
		String pageSizeStr = cmdObjEx.getString("pageSize", "A4");
		// An empty "pageSize" string skips the lookup, so A4 is used.
		if (pageSizeStr != null && !pageSizeStr.isEmpty()) {
			pageSize = PageSizeHelper.pageSizeToRect(pageSizeStr, pageSize);
		}

		PdfPageSizeChanger pageSizeChanger = new PdfPageSizeChanger(pageSize, pageOrientation);
		pageSizeChanger.processPdf(inputFile, outputFile);
	}

}
