/*
 * Reads resources stored in this class's package on the classpath and copies them to files. The
 * PostScript copies read the text as UTF-8 and can pass it through a caller-supplied string filter
 * before writing it back as UTF-8, while the ICC copy moves raw bytes from stream to stream.
 */
package org.brarilio.commons.tools.resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;

public class CommonsToolsResources {

	public static String read(String name, String encoding) throws IOException
	{
		// The name is resolved relative to this class's package by Class.getResource, so "PDFA.ps"
		// names a file beside this class.
		return IOUtils.toString(CommonsToolsResources.class.getResource(name), encoding);
	}

	public static String read_PDFA_ps() throws IOException
	{
		return read("PDFA.ps", "UTF-8");
	}

	public static void copy_PDFA_ps(File file, Function<String,String> filter) throws IOException
	{
		String content = read_PDFA_ps();
		// A null filter writes the resource text unchanged.
		if (filter != null) content = filter.apply(content);

		FileOutputStream out = new FileOutputStream(file);
		try {
			IOUtils.write(content, out, "UTF-8");
		}
		finally {
			IOUtils.closeQuietly(out);
		}
	}

	public static String read_PDFX_ps() throws IOException
	{
		return read("PDFX.ps", "UTF-8");
	}

	public static void copy_PDFX_ps(File file, Function<String,String> filter) throws IOException
	{
		String content = read_PDFX_ps();
		if (filter != null) content = filter.apply(content);

		FileOutputStream out = new FileOutputStream(file);
		try {
			IOUtils.write(content, out, "UTF-8");
		}
		finally {
			IOUtils.closeQuietly(out);
		}
	}

	public static void copy_sRGB_icc(File file) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try {
			in = CommonsToolsResources.class.getResourceAsStream("sRGB.icc");
			out = new FileOutputStream(file);
			IOUtils.copy(in, out);
		}
		finally {
			// Both streams close quietly, so errors on close are not reported; a failed read or
			// write still propagates as IOException.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}
	}

}
