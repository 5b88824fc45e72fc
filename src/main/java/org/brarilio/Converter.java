package org.brarilio;

import com.aspose.pdf.DocSaveOptions;
import com.aspose.pdf.Document;
import com.aspose.pdf.EpubLoadOptions;
import com.aspose.pdf.EpubSaveOptions;
import com.aspose.pdf.ExcelSaveOptions;
import com.aspose.pdf.HtmlSaveOptions;
import com.aspose.pdf.License;
import com.aspose.pdf.PdfSaveOptions;
import com.aspose.pdf.PptxSaveOptions;
import com.aspose.pdf.SvgSaveOptions;
import com.aspose.pdf.UnifiedSaveOptions;
import com.aspose.pdf.XpsSaveOptions;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.tools.PDFText2HTML;
import org.brarilio.commons.misc.StrVar;
import org.brarilio.commons.tools.SecurePdfGenerator;

/**
 * Converts files from and to PDF.
 */
public class Converter {
	private String input;
	private String output;
	private String inputExt;
	private String outputExt;
	private Properties props;
	
	private Converter(String input, String output, Properties props) {
		this.props = props;
		this.input = input;
		this.output = output;
		// Extensions are lowercased, so "IN.PDF" matches "pdf". An unmatched extension ends in an
		// IllegalArgumentException in convert.
		inputExt = FilenameUtils.getExtension(input).toLowerCase();
		outputExt = FilenameUtils.getExtension(output).toLowerCase();
	}

	private StrVar getPropVar(String name) {
		return new StrVar(props.getProperty(name));
	}

	/**
	 * Convert PDF to DOCX.
	 */
	private void convertPdfToDocx() throws Exception {
		// Every Aspose-based conversion loads the license before opening a Document. Keep this
		// call first.
		setAspLic();
		
		DocSaveOptions saveOptions = new DocSaveOptions();
		// DOCX format
		saveOptions.setFormat(1);
		saveOptions.setCustomProgressHandler(progressHandler);
		// Only "flow" and "asposeFlow" select mode 1. Any other value, including the default,
		// selects mode 0.
		String mode = props.getProperty("mode", "default");
		if (mode.equals("flow") || mode.equals("asposeFlow")) {
			saveOptions.setMode(1);
		}
		else {
			saveOptions.setMode(0);
		}
		saveOptions.setRecognizeBullets(true);
		
		try (Document pdf = new com.aspose.pdf.Document(input)) {
			pdf.save(output, saveOptions);
		}
	}
	
	/**
	 * Convert PDF to XLSX.
	 */
	@SuppressWarnings("deprecation")
	private void convertPdfToXlsx() throws Exception {
		setAspLic();
		
		ExcelSaveOptions saveOptions = new ExcelSaveOptions();
		// XLSX format
		saveOptions.setFormat(1);
		
		try (Document pdf = new com.aspose.pdf.Document(input)) {
			pdf.save(output, saveOptions);
		}
	}
	
	/**
	 * Convert PDF to PPTX.
	 */
	private void convertPdfToPptx() throws Exception {
		setAspLic();
		
		PptxSaveOptions saveOptions = new PptxSaveOptions();
		saveOptions.setCustomProgressHandler(progressHandler);
		
		try (Document pdf = new com.aspose.pdf.Document(input)) {
			pdf.save(output, saveOptions);
		}
	}
	
	/**
	 * Convert PDF to XPS.
	 */
	private void convertPdfToXps() throws Exception {
		setAspLic();
		
		XpsSaveOptions saveOptions = new XpsSaveOptions();
		saveOptions.setSaveTransparentTexts(true);

		try (Document pdf = new com.aspose.pdf.Document(input)) {
			pdf.save(output, saveOptions);
		}
	}
	
	/**
	 * Convert PDF to EPUB.
	 */
	private void convertPdfToEpub() throws Exception {
		setAspLic();
		
		EpubSaveOptions saveOptions = new EpubSaveOptions();
		// "fixed"/"asposeFixed" map to 2, "pdfFlow"/"asposePdfFlow" map to 1, and everything else
		// maps to 0.
		String mode = props.getProperty("mode", "default");
		if (mode.equals("fixed") || mode.equals("asposeFixed")) {
			saveOptions.setContentRecognitionMode(2);
		}
		else if (mode.equals("pdfFlow") || mode.equals("asposePdfFlow")) {
			saveOptions.setContentRecognitionMode(1);
		}
		else {
			saveOptions.setContentRecognitionMode(0);
		}

		try (Document pdf = new com.aspose.pdf.Document(input)) {
			pdf.save(output, saveOptions);
		}
	}
	
	/**
	 * Convert PDF to TXT.
	 */
	private void convertPdfToTxt() throws Exception {
		// Literal "\r" and "\n" escapes in the property become real control characters. For
		// example, "-pageSeparator=--\n" yields "--" plus a newline.
		String pageSep = props.getProperty("pageSeparator", "\n");
		pageSep = pageSep.replace("\\r", "\r");
		pageSep = pageSep.replace("\\n", "\n");
		// Only the exact value "true" enables the BOM. That is the default, and a bare
		// "-byteOrderMark" also sets it; "-byteOrderMark=false" or any other value disables it.
		boolean bom = props.getProperty("byteOrderMark", "true").equals("true");
		PDDocument pdDoc = PDDocument.load(new File(input));
		try {
			StringWriter stringWriter = new StringWriter();
			// Reads PDFTextStripper's private currentPageNo by reflection only to print progress.
			// The Field is looked up once and cached. If the lookup or read throws, the exception
			// is swallowed and currPageNo stays -1, so progress lines are skipped while extraction
			// continues.
			PDFTextStripper stripper = new PDFTextStripper() { 
				Field pageNumField = null;
				int currPageNo = -1;

				private void updateCurrPageIndex() {
					try {
						if (pageNumField == null) {
							pageNumField = PDFTextStripper.class.getDeclaredField("currentPageNo");
							if (pageNumField != null) {
								pageNumField.setAccessible(true);
							}
						}
						if (pageNumField != null) {
							currPageNo = (Integer) pageNumField.get(this);
						}
					}
					catch (Exception e) {
					    // ignore
					}
				}

				@Override
				public void processPage(PDPage page ) throws IOException {
					updateCurrPageIndex();
					if (currPageNo >= 0) {
						int numPages = pdDoc.getNumberOfPages();
						System.out.println("Processing page: " + currPageNo + " of " + numPages);
					}
					super.processPage(page);
				} 
			}; 
			stripper.setDropThreshold(3f);
			stripper.setLineSeparator("\n");
			// Each page ends with newline, separator, newline. With the default "\n" separator
			// that is three newlines between pages.
			stripper.setPageEnd("\n" + pageSep + "\n");
			stripper.setParagraphEnd("\n");
			stripper.setSortByPosition(true);
			stripper.writeText(pdDoc, stringWriter);

			// trim removes the final page end's trailing newline, which leaves a custom separator
			// at the very end; the next check strips it. With the default "\n", trim already
			// removes it all and the check does nothing.
			String text = stringWriter.toString().trim();
			stringWriter.close();

			if (text.endsWith(pageSep)) {
				text = text.substring(0, text.length() - pageSep.length());
				text = text.trim();
			}

			FileOutputStream out = new FileOutputStream(output);
			try {
			     // EF BB BF is the UTF-8 byte order mark, written before the text.
			     if (bom) {
			         out.write(0xEF);
			         out.write(0xBB);
			         out.write(0xBF);
			     }
				 out.write(text.getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
		}
		finally {
			pdDoc.close();
		}
	}
	
	/**
	 * Convert PDF to HTML. 
	 * Text only.
	 */
	private void convertPdfToHtmlTextOnly() throws Exception {
		PDDocument pdDoc = PDDocument.load(new File(input));
		try {
			StringWriter stringWriter = new StringWriter();
			PDFText2HTML pdf2html = new PDFText2HTML();
			pdf2html.setLineSeparator("<br/>");
			pdf2html.setDropThreshold(3.5f);
			pdf2html.writeText(pdDoc, stringWriter);
			
			String text = stringWriter.toString().trim();
			stringWriter.close();
			
			FileOutputStream out = new FileOutputStream(output);
			try {
			     out.write(text.getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
		}
		finally {
			pdDoc.close();
		}
	}
	
	/**
	 * Convert PDF to HTML. 
	 * With Aspose
	 */
	@SuppressWarnings("deprecation")
	private void convertPdfToHtmlAspose() throws Exception {
		setAspLic();
		
		HtmlSaveOptions saveOptions = new HtmlSaveOptions();
		saveOptions.setCustomProgressHandler(progressHandler);
		saveOptions.setPartsEmbeddingMode(0);
		saveOptions.setRasterImagesSavingMode(2);
		saveOptions.setSplitCssIntoPages(false);
		saveOptions.setHtmlMarkupGenerationMode(0);
		saveOptions.setFontSavingMode(0);
		saveOptions.setSplitIntoPages(false);
		// Aspose hands the page markup to this strategy, which writes the output file itself after
		// dropping the first <link> tag. invoke cannot throw checked exceptions, so IOException is
		// wrapped as UncheckedIOException.
		saveOptions.setCustomHtmlSavingStrategy(new HtmlSaveOptions.HtmlPageMarkupSavingStrategy() {
			public void invoke(HtmlSaveOptions.HtmlPageMarkupSavingInfo info) {
				try {
				    String content = IOUtils.toString(info.getContentStream(), "UTF-8");
				    // Remove the first <link> tag
				    content = content.replaceFirst("<link[^>]+>", "");
				    FileUtils.writeStringToFile(new File(output), content, "UTF-8");
				}
				catch (IOException e) {
				    System.err.println("Error while writing the output file");
				    throw new UncheckedIOException(e);
				}
			}
		});

		try (Document pdf = new com.aspose.pdf.Document(input)) {
			pdf.save(output, saveOptions);
		}
	}
	
	/**
	 * Convert PDF to HTML. 
	 */
	private void convertPdfToHtml() throws Exception {
		String mode = props.getProperty("mode", "default");
		if (mode.equals("textOnly")) {
			convertPdfToHtmlTextOnly();
		}
		else {
			convertPdfToHtmlAspose();
		}
	}
	
	/**
	 * Convert PDF to SVG.
	 */
	private void convertPdfToSvg() throws Exception {
		setAspLic();
		
		// Create directory
		File outFile = new File(output);
		// The output path is used as a directory. A regular file already at that path is deleted
		// and replaced with a directory.
		if (!outFile.isDirectory()) {
			outFile.delete();
			outFile.mkdirs();
		}
		
		SvgSaveOptions saveOptions = new SvgSaveOptions();
		saveOptions.setCompressOutputToZipArchive(false);
		// Makes Aspose write the page files inside the output directory rather than to a single
		// file.
		saveOptions.setTreatTargetFileNameAsDirectory(true);
		try (Document pdf = new com.aspose.pdf.Document(input)) {
			pdf.save(output, saveOptions);
		}

		// Rename 1st page
		boolean fixPage1Name = props.getProperty("fixPage1Name", "true").equals("true");
		if (fixPage1Name && outFile.listFiles().length > 1) {
			File p1 = new File(outFile, outFile.getName().replaceFirst("(?i)\\.pdf$", ".svg"));
			p1.renameTo(new File(p1.getPath().replaceFirst("\\.svg$", "_1.svg")));
		}
	}
	
	/**
	 * Convert PDF to secure PDF.
	 */
	private void convertPdfToSecurePdf() throws Exception {
		SecurePdfGenerator secPdfGen = new SecurePdfGenerator(new File(input));
		// Defaults are 150 dpi, quality 85 and color model "rgb" when the properties are absent.
		int dpi = getPropVar("dpi").toInt(150);  
		secPdfGen.setDpi(dpi);
		int imageQuality = getPropVar("imageQuality").toInt(85);
		secPdfGen.setImageQuality(imageQuality);
		String colorModel = getPropVar("colorModel").get("rgb");
		secPdfGen.setImageColorType(colorModel);

		secPdfGen.generate(new File(output));
	}
	
	/**
	 * Convert PDF to PDF.
	 */
	private void convertPdfToPdf() throws Exception {
		String mode = props.getProperty("mode", "default");
		if (mode.equals("securePdf")) {
			convertPdfToSecurePdf();
		}
		else {
			// Any mode other than "securePdf" makes an unchanged copy of the input.
			FileUtils.copyFile(new File(input), new File(output));
		}
	}
	
	/**
	 * Convert EPUB to PDF.
	 */
	private void convertEpubToPdf() throws Exception {
		setAspLic();
		
		EpubLoadOptions loadOptions = new EpubLoadOptions();
		loadOptions.setMarginsAreaUsageMode(0);
		com.aspose.pdf.PdfSaveOptions saveOptions = new com.aspose.pdf.PdfSaveOptions();
		try (Document pdf = new com.aspose.pdf.Document(input, loadOptions)) {
			pdf.save(output, saveOptions);
		}
	}
	
	/**
	 * Convert from PDF.
	 */
	private void convertFromPdf() throws Exception {
		// Dispatch is by output extension only. An unsupported type throws, which main reports as
		// "Error: ..." with exit code -1.
		if (outputExt.equals("docx")) {
			convertPdfToDocx();
		}
		else if (outputExt.equals("xlsx")) {
			convertPdfToXlsx();
		}
		else if (outputExt.equals("pptx")) {
			convertPdfToPptx();
		}
		else if (outputExt.equals("xps")) {
			convertPdfToXps();
		}
		else if (outputExt.equals("epub")) {
			convertPdfToEpub();
		}
		else if (outputExt.equals("txt")) {
			convertPdfToTxt();
		}
		else if (outputExt.equals("html")) {
			convertPdfToHtml();
		}
		else if (outputExt.equals("svg")) {
			convertPdfToSvg();
		}
		else if (outputExt.equals("pdf")) {
			convertPdfToPdf();
		}
		else {
			throw new IllegalArgumentException("Output file type not supported: " + outputExt);
		}
	}

	/**
	 * Convert to PDF.
	 */
	private void convertToPdf() throws Exception {
		if (inputExt.equals("epub")) {
			convertEpubToPdf();
		}
		else {
			throw new IllegalArgumentException("Input file type not supported: " + inputExt);
		}
	}
	
	/**
	 * Convert.
	 */
	private void convert() throws Exception {
		// A PDF input always takes the convertFromPdf path, so convertToPdf only sees non-PDF
		// inputs, and of those only EPUB is accepted.
		if (inputExt.equals("pdf")) {
			convertFromPdf();
		}
		else if (outputExt.equals("pdf")) {
			convertToPdf();
		}
		else {
			String inputName = new File(input).getName();
			String outputName = new File(output).getName();
			throw new IllegalArgumentException("Unable to convert '" + inputName + "' to '" + outputName + "'");
		}
	}
	
	/**
	 * Set Aspose "for PDF" license.
	 */
	private static void setAspLic() throws Exception {
		String encoded = "BgRDbUU1YWlTdTExbW9YVW1kNkxrTlBlb2d6NVRLYythWFFRZWcxb0s0a25nalI1MmFrSXJ2SWtCQ01rRHZocHBVN2Rjckxoa1ZrVmIyY1gxVVVoam5oUzlOTDNxT3F3NUJnU0hzbzJzRzUzcEdXUWNNR21IMjRpeU83ODh0Vmh1RUJKSWdCcHdzRElJVjlEejNqWEU4M1BwSGwvZVlxTFl4RUlHQURaeHExR2Y2RFpvM2JWNWpwOHNSa3RIWDI5R0ExN1R1TGMwUUNLWXlIVmIzdnZuM2xtNi81TjVvdVVuVUZYSTNXS0twUlQvcGtpejg2aTBwdEFlcnpDekRzYmJ6UXVlNnhTaWdvT3lIZkFZdW1sWmZEd1k4VkJLVmJaelVaVUZ5SW5MNUUrSmJWZFRPK3ZGc2xsNXA3bzQ4ak5NL1JBVUNVbVpSZHFvSnJ1U25wTzVFL0NMRi83aGliYjVhOXpINEFsK0lCTzk5NDIyU2FYbElmaFR1VXhmR3RJQ2JCRXBiNUpiaU1GWlRFYWdtcU5QNGE5SWZicytmZm5NV2lqYXJhRnNUSExUeXkzMzRBVFp4QkpxVTNpQVVTQUxTSlJ4c2ZYeWQ2WVRTaktMZ2VHUUt4ZUtUbzVMQ01uRDFsRHViZ0hKbnowYWRKMzFJYWpDc3VUbnZPaHBIMHgzRVRPZ3ZNeW90TGFZeHFVSm41Z0hodnlaakVWbEYrbzJJYncxbnQ0VHFvQUd0dVJWNlFuVkNTZ05rU2hab0xKNFo3clhxVk41QUJGZ0hrZUliQTNNajl3ZGYrV0ZDbVowT3Z5WnNNVU9IZ0pmcTBVMjNlTGNRM3Z6MWVUTW9vcFRXWDJJZGtodDREVUhBd01KSWx0UVNtazlJbjhkT09ZNG5KL05FYTIyWUJIZytYV3dQN3lPUTA0U0djb2pXM3J0MEdhN2VhUXRVYXFYS2NwV3o0QytuOVRIbE1ZMlRsSXJsTFZLL3ZVcXZqOUtIMExGQVVLS1ZJZ2diblphaUd2TGVTWWhVWGhRcVZGZ0FGTEk3amhTaEJwejU4Und4OXJSVWFtWUxMbWxSOEd5YzJTS1FMLysvOStueXI0c1JlWTM1b0VUdGdyaFQzVEJiVENZSS90RWtpOEtOQlFqWEM0NXE5dnlrUUpjSlBTT2VBczRoWWJ2a1RLMTVIOXZBclpiWldLZW9sYklYN3ZIWVo2UzF0eXNSSmVRdTJuV2R4QkZkRXhtb095Qm80QVdCczIzTG5YeCsrbVZoSVB0ZFJQc2xoZk44Y2s4SU5FMmtLd1ZxSTZWYyttQVdPUmNrdVhDa0dIQWJ1RXJPTlFmYVBVejlVVnR2aTE5eEpxL2pKOHBybjJmc0JRdlR2Yk9QWS9WT2o4Q1o1ZnhpZkRmdzJFUGFvZUdCc1E0aEFUL3IzaC9VeUltVXpBelZ0U2NXUmNvZ1ROUnpEMnk5bkdhd3M3V2ZaYzJUR1hYUTdHNEZXV3Q3OVRmMm14bS9zRTdzNDNCWWVoRHc3VFQzTWcwL1pIUXhjam5ienlOTFlFdFZlczJpcVNFREYwU1pjN0xDSDdsM3VMeHk0d05XK2hpY1hFUXZzcHZRR0ZnMVh3VW9sczd2ZlpYZDRHREoxNFF1em5mWXNkcmcxYkJ1dk9ENktWTGgwMjN3bHM5eVFCa0pDSHJLWjVhZW5tajNubkZhMEJnTDdsSlZ6WGE3ZUkyNTVLT2xLWUVuQkJtejMwRlpwWm5lb043L3Q2UHBoMTZjWjh4blZBNFJsS2YzUDV1V2xPZURKUUJmNGJCa1dGL3hiT0JwUnl3UGpZTmk5YWIydTd2aFdSR2dqOGx3MmNsb0pPNjVXUjNFaGR2Ry9LS1N2M0xRY0QzMENuUHJFU015cXJOZ1NnQlJMV0pWeFZBMFRjMjV3OVNscStZSy9WTzBNaGp5RnRTOWFybllMTDcxMnNNd1ZBMmRhNVhSZVhSd1cvamNPaVQzZGFYSmFZcmVEekV3Rm5KQWVYb2N5Z25IWDhCM3h1R2RnSStrcms2V2psQjlHL009BgRObDVCQjBpT29UemFMaUR5aG9RdkRNUVE3YXYwZnV5ckRXN0RzK3pMOTBZdVRiMjZyTTZPVmlGOFAwclBwcnAwMFp0Q1RYeDc0ak9TSlJKcU5YMkM3ZzhlUUJ6NjNHOHo1QUdyemdsTzIxVUtNR1JwZEJLVGhuamgwY0luZGp1a0pLNWxhLzFGWU5aNnlraVM3Qng4cko0aHBjTzJ4OFJXTEs3RllQMER1RE9WTTVjOVRYNURoL2RkKzdLeXRhTGxnODJlU1BOVWJkQlhjVG1IMjR2WDJTdnkyUEVrMENxeGV3RlNETnZaSUFIa21BemN5ZzBWK0c3SXFVS3cxUGljTm9LRTlBamt4WnJpRUdsZS95Ui9UbWhZZEVmN0FmVzVERFVYUmxLOWRwSTNPcTJqbjU4WXRoSUdqZTlJNWJ4Uk56a3RIZzh5RThSNnk2ckkwSXQ2OFNqbDM1aENVZkVvazFTS1N4dTJOdHROMGwyZ1dVQjlSeUhjYnppSnh1VCtkZ01mMnB2b0VIWnpNWlJ6MjdhS0lwWWhWdnF1U1VjbXRobitHejVoVmZETXhuZllJUlpST05YUmt4NUFJR3VoQlhVZlhSMjltK0cyNWRHVUNnMW9zSmJ5d2Y2bkVoeWM5MTcxOHhkYjRBbllha05GWUJDTW1SblRhbWdvdDJpbk9Kc1JQaUFORFlZUmlXSmJ0bk9PMjFNQVpXY0VpZjNuSEdoSjU4Q3NnR2ZDeXpVd0l3TWpkaXcwT0hrTVdmMXQwTGpnZFA1Z0pHUW93WkIwWndaQWczUmg5R3RpdWIwdWcyTUlXRGZ1Ny9tK3FEM1NSdWRpc1pxUUNrQkJ6ZnEzTTE0eTEzOFJlU2l2cnBZeDVyRXNsMFZvditkdUJkMUNWWm9sQnlQdGFScGJMMUpzM3hEMjRyUzJSS1h1dklnUU5KcTdYVzE1QzVLcFNyaUcweCtmeHdIY0IrNmlyYkxaQWdIYXp5UE80NXp5dmRNbElweVlLQ2c3dmJhZVNZZThPdXNtTjJSZVBUZHVVY3BMNTJiWU9LN0p3eWtCeFlkbFZrbFlXd3Npa3g3MXFWYjVRSkg2ajVtYjNmSXZkSWZaZ0dUTnZ2UTZ2bFUxUDBOZW02Tlg0cTNqT3p2NU83SkZ1cFhISmZsNldIWDdjTDFJRHRYYVFhZFpQL3Zna2Rxd084TEc1dGRlZ0lLc0ZkSFd3MEorUzVjUXNnSHB0R0puUERiWVRsSUxpR1R5MWtPcTdnd1JpUUJQUTVRd2E0dEs2Wm9mR3lwN0d6alhUaWdHU3NZNWxCTnpCVGhvMEJQQmRnTis4U1M5UVhXdlhqaVVQalVjdFZKN0JvL2ZDSTRLNndiU0NBSHpuWS9jQ3BJZzdyVHNsNWxjUHdPeHJTS2lsb3I3MVhacWJYeXFqU2lzOGU3WGxqcTJobW81TUtOeUxZRXdXVjdLK1F6bTU1N1lOcXIxSVRxUnJRd3lQeklqdDBEWjd5Nk53eXFGbENrWlVVQ1NoV1hHYTBnR0JVWmJLbXFJNEJkNldDWUNEL25ENHhjb1JpRDhST0dVZS8xSHdNMDIxV1JpaWxIdkJoeFo4UG5vZEI5c1oydEYySmVjTnMrVmhqYThrck5FcHhHUzQ0T3pvOEFxMXRTcVp3YUF0UXZIMm93RkVDNUFlRGVKSTlYSzNEdVUwU01zNEZWRW5pYzdpeExwU09QUWs4M3VTOEJQWUg3SnNIRjJsT3ZwbWJTWHdQT0IvUkxKQUo1VGJXOW5vOEMyYyszWDh0RFZUblpwbHYwTVBTcW5SOVZiQWtGNDVmSXFrdlBBMmREWENWQ1UzcUkrN284ZVo0ZnpiVSt2ektueXp0UzUzREdhRjFLSFlqYWtRVXBoNHVNVWVtMGVhU0U1c3hWUUhaL1BnWm5LMlpaamloV0RkSHlXWXVmWEJ0Q09BL09SbUxRRWJHUFRQTlNyUHlOSUhyZUtYZytZT1AydEMrZWFhVlp4SzA5OFZpbDFyV2VtSzdVRm85K1Fpck9MNGlmMTZ6NE9mczA9";
		// The decoded bytes must hold two strings, each with the two-byte length prefix that
		// readUTF expects, read in this order.
		byte[] combined = Base64.getDecoder().decode(encoded);
		ByteArrayInputStream combinedStream = new ByteArrayInputStream(combined);
		DataInputStream dataIn = new DataInputStream(combinedStream);
		String keyB64 = dataIn.readUTF();
		String dataB64 = dataIn.readUTF();
		byte[] keyBytes = Base64.getDecoder().decode(keyB64);
		byte[] dataBytes = Base64.getDecoder().decode(dataB64);
		byte[] licenseBytes = new byte[dataBytes.length];
		for (int i = 0; i < keyBytes.length; ++i) {
			licenseBytes[i] = (byte) (keyBytes[i] ^ dataBytes[i]);
		}
		combinedStream = new ByteArrayInputStream(licenseBytes);
		
		// Load license
		License license = new License();
		license.setLicense(combinedStream);
	}
	
	/**
	 * Shared by the DOCX, PPTX and HTML conversions. Only event type 0 is printed, as "Progress:
	 * N%"; other event types are ignored.
	 */
	private UnifiedSaveOptions.ConversionProgressEventHandler progressHandler = new UnifiedSaveOptions.ConversionProgressEventHandler() {
	    @Override
	    public void invoke(UnifiedSaveOptions.ProgressEventHandlerInfo evi) {
	        switch (evi.getEventType()) {
                case 0:
                    System.out.println(String.format("Progress: %d%%", evi.getValue()));
                    break;
	        }
	    }
	};
	
	public static void main(String[] args) {
		System.out.println("PDF24 Converter");
		System.out.println();
		Helper.fixCmdLineArgsEnc(args);
		if (args.length < 2) {
			System.err.println("Command line error");
			System.exit(-1);
		}
		// The last two arguments are input and output. Every argument starting with "-" is also
		// parsed as an option. "-dpi=200" gives dpi=200, a value is split at the first "=", and
		// "-flag" without "=" stores "true".
		String input = args[args.length - 2];
		String output = args[args.length - 1];
		if (!new File(input).exists()) {
			System.err.println("Input file not found");
			System.exit(-1);
		}
		Properties props = new Properties();
		for (int i = 0; i < args.length; ++i) {
			if (args[i].startsWith("-")) {
				String kv = args[i].substring(1);
				int pos = kv.indexOf("=");
				// pos 0 means the argument starts with "=", so the whole text after "-" becomes
				// the key with the value "true".
				if (pos <= 0) {
					props.put(kv, "true");
				}
				else {
					String k = kv.substring(0, pos);
					String v = kv.substring(pos + 1);
					props.put(k, v);
				}
			}
		}

		System.out.println("Converting: '" + input + "' -> '" + output + "'");
		System.out.println();
		Converter converter = new Converter(input, output, props);
		try {
			converter.convert();
		}
		catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(-1);
		}

		System.out.println();
		System.out.println("Done");
	}
}
