/*
 * Loads the input PDF, applies BlackenSecurity with the image quality and DPI from the command,
 * and saves the result to "outputFile". Page selection comes from the optional "pageIndexes"
 * element, which is turned into a set of integers before apply is called. Progress is logged
 * through a StreamLogger.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.brarilio.CommandHandler;
import org.brarilio.commons.logger.StreamLogger;
import org.brarilio.commons.tools.BlackenSecurity;

public class ApplyBlackenSecurityHandler extends CommandHandler {

	@Override
	public void doRun() throws IOException {

		File inputFile = new File(cmdObj.get("inputFile").getAsString());
		File outputFile = new File(cmdObj.get("outputFile").getAsString());

		try (PDDocument doc = PDDocument.load(inputFile)) {

			BlackenSecurity blackenSecurity = new BlackenSecurity(doc);
			blackenSecurity.setLogger(new StreamLogger());
			// Default values are 0.85 for quality and 150 for DPI when the keys are absent.
			blackenSecurity.setImageQuality(cmdObjEx.getFloat("imageQuality", 0.85f));
			blackenSecurity.setDpi(cmdObjEx.getInt("dpi", 150));
			blackenSecurity.apply(makePageIndexesSet(cmdObj.get("pageIndexes")));

			doc.save(outputFile);
		}
	}

	/**
	 * Accepts an array of numbers, for example [0, 2, 2], which gives {0, 2} with the duplicate
	 * collapsed. It also accepts an object whose keys are numbers, for example
	 * {"1":true,"3":false}, which gives {1, 3}; only the keys count. An absent element or a
	 * primitive gives null. A key that is not a number throws NumberFormatException, which ends
	 * the run through doError.
	 */
	private HashSet<Integer> makePageIndexesSet(JsonElement pageIndexElem) {
		HashSet<Integer> pageIndexesSet = null;
		if (pageIndexElem != null) {
			pageIndexesSet = new HashSet<>();
			if (pageIndexElem.isJsonArray()) {
				JsonArray pageIndexArr = pageIndexElem.getAsJsonArray();
				for (int i = 0; i < pageIndexArr.size(); i++) {
					pageIndexesSet.add(pageIndexArr.get(i).getAsInt());
				}
			} else if (pageIndexElem.isJsonObject()) {
				JsonObject pageIndexObj = pageIndexElem.getAsJsonObject();
				for (String k : pageIndexObj.keySet()) {
					pageIndexesSet.add(Integer.parseInt(k));
				}
			} else {
				pageIndexesSet = null;
			}
		}
		return pageIndexesSet;
	}
}
