/*
 * Holds static helpers: one re-decodes command-line arguments as UTF-8 when the JVM's platform
 * encoding and the Windows code page property disagree, and one converts a Gson object into a
 * json-simple object.
 */
package org.brarilio;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Helper {

	public static void fixCmdLineArgsEnc(String[] args) {
		
		if (args == null || args.length == 0) {
			return;
		}

		String jnu = System.getProperty("sun.jnu.encoding");
		String acp = System.getProperty("windows.acp");

		// Both properties must be present; if either is missing, the arguments are left unchanged.
		if (jnu == null || acp == null) {
			return;
		}

		// Re-encoding happens only when windows.acp is "65001" and sun.jnu.encoding is not already
		// UTF-8 under either spelling.
		if (!acp.equals("65001") || jnu.equalsIgnoreCase("UTF-8")
				|| jnu.equalsIgnoreCase("UTF8")) {
			return;
		}

		System.err.println("Reencode args, jnu=" + jnu + ", acp=" + acp);

		// Each argument is turned back into bytes with the JVM's encoding and decoded as UTF-8, in
		// place in the caller's array. An argument whose encoding name is unsupported keeps its
		// old value, and the loop continues.
		for (int i = 0; i < args.length; i++) {
			try {
				byte[] bstr = args[i].getBytes(jnu);
				String ustr = new String(bstr, "UTF-8");
				args[i] = ustr;
			} catch (UnsupportedEncodingException e) {
				System.err.println("Failed reencoding arg; " + args[i]);
			}
		}
	}

	/**
	 * Serializes the object to JSON text and parses it again with json-simple; the cast assumes
	 * the input is an object, which a JsonObject always is.
	 */
	public static JSONObject toSimpleJson(JsonObject obj) {

		Gson gson = new Gson();

		String json = gson.toJson(obj);
		return (JSONObject) JSONValue.parse(json);
	}
}
