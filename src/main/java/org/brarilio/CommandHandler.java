/*
 * Runs one JSON command that is read from a file, or from standard input when the argument is "-".
 * The command's "action" string picks a handler class from a static registry, and a fresh instance
 * is made by reflection. setCommand stores the command, and then run calls the subclass's doRun.
 * Every failure path prints a message and ends the JVM with status -1. Handlers share the command
 * object and the createTempFile helpers, which read "tempFileDir" from it, so setCommand must come
 * before run or createTempFile.
 */
package org.brarilio;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.brarilio.commandhandlers.AddPageNumbersToPdfHandler;
import org.brarilio.commandhandlers.AddWatermarkToPdfHandler;
import org.brarilio.commandhandlers.ApplyBlackenSecurityHandler;
import org.brarilio.commandhandlers.ChangePdfPageSizeHandler;
import org.brarilio.commandhandlers.CreateElectronicInvoiceHandler;
import org.brarilio.commandhandlers.CreateInvoiceHandler;
import org.brarilio.commandhandlers.CreatePdfOutlineHandler;
import org.brarilio.commandhandlers.ImagesToPdfHandler;
import org.brarilio.commandhandlers.JoinPdfsHandler;
import org.brarilio.commandhandlers.ListTrueTypeFontFamiliesHandler;
import org.brarilio.commandhandlers.ListTrueTypeFontsHandler;
import org.brarilio.commandhandlers.MergePdfsHandler;
import org.brarilio.commandhandlers.NupPdfHandler;
import org.brarilio.commandhandlers.OverlayPdfHandler;
import org.brarilio.commandhandlers.SetPdfMetadataHandler;
import org.brarilio.commandhandlers.SplitPdfHandler;
import org.brarilio.commons.tools.FileHelper;
import org.brarilio.misc.JsonObjectEx;

public abstract class CommandHandler implements Runnable {

	/**
	 * Maps action names to handler classes; "imageToPdf" and "imagesToPdf" both map to the same
	 * class, so either name works.
	 */
	protected static HashMap<String, Class<? extends CommandHandler>> cmdHandlerReg = new HashMap<String, Class<? extends CommandHandler>>();
	static {
		cmdHandlerReg.put("joinPdfs", JoinPdfsHandler.class);
		cmdHandlerReg.put("createPdfOutline", CreatePdfOutlineHandler.class);
		cmdHandlerReg.put("setPdfMetadata", SetPdfMetadataHandler.class);
		cmdHandlerReg.put("imageToPdf", ImagesToPdfHandler.class);
		cmdHandlerReg.put("imagesToPdf", ImagesToPdfHandler.class);
		cmdHandlerReg.put("listTrueTypeFontFamilies", ListTrueTypeFontFamiliesHandler.class);
		cmdHandlerReg.put("listTrueTypeFonts", ListTrueTypeFontsHandler.class);
		cmdHandlerReg.put("addWatermarkToPdf", AddWatermarkToPdfHandler.class);
		cmdHandlerReg.put("addPageNumbersToPdf", AddPageNumbersToPdfHandler.class);
		cmdHandlerReg.put("overlayPdf", OverlayPdfHandler.class);
		cmdHandlerReg.put("splitPdf", SplitPdfHandler.class);
		cmdHandlerReg.put("nupPdf", NupPdfHandler.class);
		cmdHandlerReg.put("applyBlackenSecurity", ApplyBlackenSecurityHandler.class);
		cmdHandlerReg.put("changePdfPageSize", ChangePdfPageSizeHandler.class);
		cmdHandlerReg.put("mergePdfs", MergePdfsHandler.class);
		cmdHandlerReg.put("createInvoice", CreateInvoiceHandler.class);
		cmdHandlerReg.put("createElectronicInvoice", CreateElectronicInvoiceHandler.class);
	}

	/**
	 * Raw command as parsed; null until setCommand is called.
	 */
	protected JsonObject cmdObj;

	/**
	 * Wrapper over cmdObj that subclasses use for typed reads with defaults; rebuilt on each
	 * setCommand.
	 */
	protected JsonObjectEx cmdObjEx;

	protected void setCommand(JsonObject cmdObj) {
		this.cmdObj = cmdObj;
		cmdObjEx = new JsonObjectEx(cmdObj);
	}

	protected void doInputError(String msg) {
		System.err.println(msg);
		System.exit(-1);
	}

	protected void doError(Throwable e) {
		e.printStackTrace();
		System.exit(-1);
	}

	protected File createTempFile(String suffix) throws IOException {
		return createTempFile("pdf24_", suffix);
	}

	/**
	 * With no "tempFileDir" key, dir stays null and File.createTempFile uses the platform default
	 * temp directory. Each file is marked deleteOnExit, so it lives only as long as the JVM and
	 * callers must copy out anything they want to keep.
	 */
	protected File createTempFile(String prefix, String suffix) throws IOException {
		File dir = null;
		
		if (cmdObj.has("tempFileDir")) {
			dir = new File(cmdObj.get("tempFileDir").getAsString());
		}
		
		File file = File.createTempFile(prefix, suffix, dir);
		file.deleteOnExit();
		return file;
	}

	protected abstract void doRun() throws Exception;

	/**
	 * Only Exception is caught; an Error thrown by doRun passes through without the exit call in
	 * doError.
	 */
	@Override
	public void run() {
		try {
			doRun();
		} catch (Exception e) {
			doError(e);
		}
	}

	/**
	 * Returns a new instance on every call, or null for an unknown action. Reflection failures,
	 * such as a missing no-arg constructor, are rethrown as RuntimeException.
	 */
	public static CommandHandler getHandlerForAction(String action) {
		Class<? extends CommandHandler> cls = cmdHandlerReg.get(action);
		if (cls == null) {
			return null;
		}

		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing or empty "action" and an unknown action both end the process before any handler
	 * runs.
	 */
	public static void handleCommand(JsonObject cmdObj) {

		String action = JsonObjectEx.getString(cmdObj, "action", null);
		if (action == null || action.isEmpty()) {
			System.err.println("Command action can't be empty");
			System.exit(-1);
		}

		System.out.println("Handle command with action: " + action);

		CommandHandler handler = getHandlerForAction(action);
		if (handler == null) {
			System.err.println("Command handler not found");
			System.exit(-1);
		}

		// setCommand must come first because doRun and createTempFile read cmdObj.
		handler.setCommand(cmdObj);
		handler.run();
	}

	public static void handleCommand(File cmdFile) throws IOException {
		// The helper's name suggests it ends the process when the file is missing, rather than
		// letting the read below fail.
		FileHelper.ensureFileExistsExit(cmdFile);

		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cmdFile), "UTF-8"))) {
			Gson gson = new Gson();
			JsonObject cmdObj = gson.fromJson(br, JsonObject.class);
			handleCommand(cmdObj);
		}
	}

	/**
	 * "Done" is printed only when the handler returns normally, because handler errors end the JVM
	 * inside doError.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("PDF24 Command Handler");

		// Runs before the argument count check, so a command file path with non-ASCII characters
		// is already re-decoded when it is used.
		Helper.fixCmdLineArgsEnc(args);

		if (args.length != 1) {
			System.err.println("Exactly one argument is required");
			System.exit(-1);
		}

		final String commandFilePath = args[0];

		if (commandFilePath.equals("-")) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
				Gson gson = new Gson();
				JsonObject cmdObj = gson.fromJson(br, JsonObject.class);
				handleCommand(cmdObj);
			}
		} else {

			File cmdFile = new File(commandFilePath);
			handleCommand(cmdFile);
		}

		System.out.println("Done");
	}

}
