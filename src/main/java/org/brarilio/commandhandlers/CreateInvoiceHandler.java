/*
 * Builds an invoice from JSON data and writes it as a plain PDF, an XML file, a PDF/A with
 * embedded invoice XML, or a PDF/A, depending on "outputType". The HTML from HtmlGenerator is
 * turned into a PDF by the external "docTool" command. The PDF/A step runs the "gs" command with a
 * PostScript prefix file and an sRGB ICC profile. Every intermediate file is a deleteOnExit temp
 * file, so only the final copy to "outputFile" outlives the process.
 */
package org.brarilio.commandhandlers;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.brarilio.CommandHandler;
import org.brarilio.Helper;
import org.brarilio.commons.misc.Cmdline;
import org.brarilio.commons.misc.CommandRunner;
import org.brarilio.commons.misc.PdfHelper;
import org.brarilio.commons.tools.resources.CommonsToolsResources;
import org.brarilio.commons.zugferd.HtmlGenerator;
import org.brarilio.commons.zugferd.Invoice;
import org.brarilio.commons.zugferd.JsonToInvoice;
import org.brarilio.commons.zugferd.Profile;
import org.brarilio.commons.zugferd.Zugferd2Generator;
import org.brarilio.commons.zugferd.ZugferdEmbedder;

public class CreateInvoiceHandler extends CommandHandler {

	@Override
	public void doRun() throws Exception {
		JSONObject invoiceData = null;
		
		// "invoiceData" takes precedence: "invoiceDataFile" is read only when the inline object is
		// absent, and having neither throws.
		if (cmdObj.has("invoiceData")) {
			JsonObject invdata = cmdObj.get("invoiceData").getAsJsonObject();
			invoiceData = Helper.toSimpleJson(invdata);
		} else if (cmdObj.has("invoiceDataFile")) {
			File invoiceDataFile = new File(cmdObj.get("invoiceDataFile").getAsString());
			String invoiceDataStr = FileUtils.readFileToString(invoiceDataFile, "UTF-8");
			invoiceData = (JSONObject) JSONValue.parse(invoiceDataStr);
		} else {
			throw new IllegalArgumentException("invoiceData or invoiceDataFile not defined");
		}
		
		File outFile = null;
		String outputType = cmdObjEx.getString("outputType", null);
		
		// A missing or "pdf" type gives a plain PDF; "xrechnung" and "zugferd" are matched
		// ignoring case. Any other value, for example "pdfa", falls through to a PDF/A conversion.
		if (outputType == null || outputType.equalsIgnoreCase("pdf")) {
			outFile = generatePdf(invoiceData);
		} else if (outputType.equalsIgnoreCase("xrechnung")) {
			outFile = generateXRechnung(invoiceData);
		} else if (outputType.equalsIgnoreCase("zugferd")) {
			outFile = generateZugferd(invoiceData);
		} else {
			File pdf = generatePdf(invoiceData);
			outFile = convertPdfToPdfA(pdf);
		}
		
		// This shared check catches an empty result from any branch before the copy.
		if (outFile == null || !outFile.exists() || outFile.length() == 0) {
			throw new IOException("Output file generation error");
		}
		
		String outputFile = cmdObj.get("outputFile").getAsString();
		FileUtils.copyFile(outFile, new File(outputFile));
	}

	/**
	 * Writes only the XML from Zugferd2Generator under the ZF2_XRECHNUNG profile; no PDF is
	 * produced on this path.
	 */
	private File generateXRechnung(JSONObject invoiceData) throws Exception {
		JsonToInvoice importer = new JsonToInvoice(invoiceData);
		Invoice invoice = importer.toInvoice();

		Zugferd2Generator zf2p = new Zugferd2Generator();
		zf2p.setProfile(Profile.ZF2_XRECHNUNG);
		zf2p.setInvoice(invoice);
		String zugferdXml = zf2p.getZugferdXml();

		File outXmlFile = createTempFile(".xml");
		FileUtils.write(outXmlFile, zugferdXml, "UTF-8");

		return outXmlFile;
	}

	/**
	 * The PDF/A conversion comes before embedding, so the XML is attached to the PDF/A file. The
	 * embedder uses the same ZF2_XRECHNUNG profile as generateXRechnung.
	 */
	private File generateZugferd(JSONObject invoiceData) throws Exception {
		JsonToInvoice importer = new JsonToInvoice(invoiceData);
		Invoice invoice = importer.toInvoice();

		File pdf = generatePdf(invoiceData);
		File pdfa = convertPdfToPdfA(pdf);
		File outPdfFile = createTempFile(".pdf");
		
		ZugferdEmbedder embedder = new ZugferdEmbedder();
		embedder.setProfile(Profile.ZF2_XRECHNUNG);
		embedder.setInvoice(invoice);
		embedder.setProducer("PDF24");
		embedder.setCreator("PDF24");
		
		embedder.load(pdfa);
		embedder.embed();
		embedder.save(outPdfFile);
		embedder.close();
		
		if (!outPdfFile.exists() || outPdfFile.length() == 0) {
			throw new IOException("PDF generation error");
		}
		
		return outPdfFile;
	}

	/**
	 * Parses the JSON into an Invoice of its own, so generateZugferd builds one Invoice for
	 * embedding and another for rendering.
	 */
	private File generatePdf(JSONObject invoiceData) throws Exception {
		JsonToInvoice importer = new JsonToInvoice(invoiceData);
		Invoice invoice = importer.toInvoice();
		return generatePdf(invoice);
	}

	private File generatePdf(Invoice invoice) throws Exception {
		// "docTool" is required on every PDF path; when it is absent, cmdObj.get returns null and
		// getAsString throws.
		String docTool = cmdObj.get("docTool").getAsString();
		
		HtmlGenerator generator = new HtmlGenerator(invoice);
		String html = generator.generateHtml();

		File outHtmlFile = createTempFile(".html");		
		FileUtils.write(outHtmlFile, html, "UTF-8");

		File outPdfFile = createTempFile(".pdf");

		// The document tool gets the output path before the input HTML path, as its last argument.
		String[] toPdfArgs = new String[] {
			docTool,
			"-convertToPDF",
			"-noProgress",
			"-profile", "none",
			"-outputFile",
			outPdfFile.getPath(),
			outHtmlFile.getPath()
		};
		CommandRunner runner = new CommandRunner(toPdfArgs);
		runner.run();
		
		// The command's exit status is not checked here; success is judged only by a non-empty
		// output file.
		if (!outPdfFile.exists() || outPdfFile.length() == 0) {
			throw new IOException("PDF generation error");
		}

		return outPdfFile;
	}

	private File convertPdfToPdfA(File input) throws IOException {
		String title = "Invoice";

		// here we need the sRGB profile
		File iccProfile = createTempFile("_sRGB.icc");
		CommonsToolsResources.copy_sRGB_icc(iccProfile);
		String iccProfilePath = iccProfile.getPath();
		String psIccProfilePath = PdfHelper.toHexStream(iccProfilePath);

		// create the PS file which is passed to the GS command
		File pdfaPs = createTempFile("_pdfa.ps");
		// Placeholders in the PostScript template are replaced with hex-stream forms of the
		// profile path and the title, so characters in the path cannot break the PostScript string
		// syntax.
		CommonsToolsResources.copy_PDFA_ps(pdfaPs, s -> {
			s = s.replace("%ICCPROFILE%", psIccProfilePath);
			s = s.replace("%TITLE%", PdfHelper.toHexStream(title));
			return s;
		});

		// Goes into -dPDFA below; the existing comment gives the meaning of each value.
		int pdfaVersion = 3; // 1 = PDF/A-1, 2 = PDF/A-2, 3 = PDF/A-3

		// A pdfmark that sets the document info dictionary, run after the input through the -c
		// argument at the end of gsArgs.
		StringBuilder postPsCmdSb = new StringBuilder();
		postPsCmdSb.append("[");
		postPsCmdSb.append(" /Creator (PDF24)");
		postPsCmdSb.append(" /Title ").append(PdfHelper.toHexStream(title));
		postPsCmdSb.append(" /Subject ()");
		postPsCmdSb.append(" /Author ()");
		postPsCmdSb.append(" /Keywords ()");
		postPsCmdSb.append(" /DOCINFO pdfmark");
		String postPsCmd = postPsCmdSb.toString();

		File pdfaOut = createTempFile("_pdfa.pdf");

		// Order matters: the prefix file after -f is processed before the input PDF, and -c must
		// stay last so postPsCmd runs after the input. With -dSAVER, file access is restricted, so
		// the ICC path is allowed by --permit-file-read.
		String[] gsArgs = new String[] {
			"--permit-file-read=" + iccProfilePath,
			"-dSAVER",
			"-dBATCH",
			"-dNOPAUSE",
			"-sDEVICE=pdfwrite",
			"-dPDFACompatibilityPolicy=1",
			"-dPreserveAnnots=true",
			"-dSubsetFonts=true",
			"-dEmbedAllFonts=true",
			"-dPreserveOverprintSettings=true",
			"-dConvertCMYKImagesToRGB=true",
			"-dTransferFunctionInfo=/Preserve",
			"-dPassThroughJPEGImages=true",
			"-dDownsampleMonoImages=false",
			"-dDownsampleGrayImages=false",
			"-dDownsampleColorImages=false",
			"-dAutoFilterGrayImages=false",
			"-dAutoFilterColorImages=false",
			"-sColorConversionStrategy=RGB",
			"-dAutoRotatePages=/None",
			"-dPDFA=" + pdfaVersion,
			"-sOutputFile=" + pdfaOut.getPath(),
			"-f",
			pdfaPs.getPath(),
			input.getPath(),
			"-c",
			postPsCmd
		};

		String gs = cmdObj.get("gs").getAsString();

		// "gs" may hold a command with its own arguments; it is split into tokens and placed
		// before the fixed arguments.
		String[] gsBase = Cmdline.parse(gs);
		String[] cmd = CommandRunner.concat(gsBase, gsArgs);
		CommandRunner runner = new CommandRunner(cmd);
		runner.run();
		
		if (!pdfaOut.exists() || pdfaOut.length() == 0) {
			throw new IOException("PDF/A generation error");
		}

		return pdfaOut;
	}

}
