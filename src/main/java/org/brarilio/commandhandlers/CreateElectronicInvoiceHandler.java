/*
 * Turns invoice JSON, given inline or read from a UTF-8 file, into an invoice object, renders it
 * as HTML and writes that to a temporary file. It then runs the external document tool on that
 * file to write a PDF to the requested output path.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonObject;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.brarilio.CommandHandler;
import org.brarilio.Helper;
import org.brarilio.commons.misc.CommandRunner;
import org.brarilio.commons.zugferd.HtmlGenerator;
import org.brarilio.commons.zugferd.Invoice;
import org.brarilio.commons.zugferd.JsonToInvoice;

public class CreateElectronicInvoiceHandler extends CommandHandler {
	
	@Override
	public void doRun() throws Exception {
		
		// Both keys are required: Gson returns null for a missing member, so a missing key fails
		// here with a NullPointerException before any work is done.
		String outputFile = this.cmdObj.get("outputFile").getAsString();
		String docTool = this.cmdObj.get("docTool").getAsString();
		
		JSONObject invoiceData = null;
		
		// Inline data wins when both keys are present; the file is then never read.
		if (this.cmdObj.has("invoiceData")) {
			JsonObject invdata = this.cmdObj.get("invoiceData").getAsJsonObject();
			invoiceData = Helper.toSimpleJson(invdata);
		}
		else if (this.cmdObj.has("invoiceDataFile")) {
			File invoiceDataFile = new File(this.cmdObj.get("invoiceDataFile").getAsString());
			String invoiceDataStr = FileUtils.readFileToString(invoiceDataFile, "UTF-8");
			// The top-level JSON value must be an object, otherwise this cast throws a
			// ClassCastException.
			invoiceData = (JSONObject)JSONValue.parse(invoiceDataStr);
		}
		else {
			throw new IllegalArgumentException("invoiceData or invoiceDataFile not defined");
		}
		
		JsonToInvoice importer = new JsonToInvoice(invoiceData);
		Invoice invoice = importer.toInvoice();
		
		HtmlGenerator generator = new HtmlGenerator(invoice);
		String html = generator.generateHtml();
		
		// The HTML has to exist on disk because the document tool takes a file path as its input.
		File outHtmlFile = this.createTempFile(".html");
		FileUtils.write(outHtmlFile, html, "UTF-8");
		
		// convert the generated HTML file to the PDF output file with the document tool
		String[] toPdfArgs = new String[]{
				docTool,
				"-convertToPDF",
				"-noProgress",
				"-profile",
				"none",
				"-outputFile",
				outputFile,
				outHtmlFile.getPath()
			};
		
		CommandRunner runner = new CommandRunner(toPdfArgs);
		runner.run();
	}

}
