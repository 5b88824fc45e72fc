package org.brarilio.commons.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;

/**
 * Various helper functions
 */
public class FileHelper {

	/**
	 * @param file File path or name.
	 * @return Returns the extension (without dot)
	 * in lower case or empty string, if none.
	 */
	public static String getExtension(String file) {
		file = file.toLowerCase();
		int dotPos = file.lastIndexOf('.');
		// Returns empty when there is no dot, when the dot is the last char ("a." gives ""), or
		// when the last dot lies in a directory part ("dir.x/file" gives ""). Input is lowercased
		// first, so "A.TXT" gives "txt".
		if (dotPos == -1 || dotPos >= file.length() - 1 || dotPos < Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'))) {
			return "";
		}
		return file.substring(dotPos+1);
	}

	/**
	 * @param file File path or name.
	 * @param extension The extension WITHOUT DOT.
	 * @return True if the file has the given extension in case-insensitive way.
	 */
	public static boolean hasExtension(String file, String extension) {
		String ext = getExtension(file);
		return ext.equalsIgnoreCase(extension);
	}

	/**
	 * @param file File path or name.
	 * @return The file part without extension (and no dot)
	 */
	public static String removeExtension(String file) {
		int dot = file.lastIndexOf('.');
		// A dot counts only after the last '/' or '\\', so "dir.x/file" is returned unchanged. A
		// trailing dot is cut ("a." becomes "a"), and a name starting with a dot such as ".bashrc"
		// becomes empty.
		if (dot != -1 && dot > Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'))) {
			file = file.substring(0, dot);
		}
		return file;
	}

	/**
	 * Removes old extension, if any, and sets given new extension. Can be null to have no extension at all.
	 * @param file
	 * @param extension
	 * @return
	 */
	public static String setExtension(String file, String extension) {
		file = removeExtension(file);
		if (extension != null && !extension.isEmpty()) {
			// A leading dot in the extension is kept as given, so "txt" and ".txt" both yield
			// "name.txt".
			if (extension.charAt(0) == '.') {
				return file + extension;
			}
			return file + "." + extension;
		}
		return file;
	}

	/**
	 * Ensures that fileName has the same extension (case insensitive) as file.
	 * If not, the extension will be added.
	 *
	 * @param file
	 * @param fileName
	 * @return
	 */
	public static String ensureExtension(String file, String fileName) {
		String extFile = getExtension(file);
		String extName = getExtension(fileName);
		// When fileName lacks file's extension it is appended even if fileName has another one:
		// ("a.pdf", "b.txt") gives "b.txt.pdf". If file has no extension, fileName comes back
		// unchanged.
		if (extName == null || extName.isEmpty() || !extName.equalsIgnoreCase(extFile)) {
			return extFile.isEmpty() ? fileName : fileName + "." + extFile;
		}
		return fileName;
	}

	/**
	 * Saves data of file part to file
	 * @param file
	 * @param is input stream to read from
	 * @return True if successful.
	 */
	public static boolean saveStream(String file, InputStream is)
	{
		boolean ret = false;

		byte[] buffer 			= new byte[4096];
		FileOutputStream 		out 		= null;
		InputStream 			partStream 	= null;

		// The input stream is read to its end but not closed; the caller keeps ownership of it. On
		// failure the partly written file is deleted and false is returned.
		try {
			out = new FileOutputStream(file);

			partStream = is;
			int read  = 0;

			while ((read = partStream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			ret = true;
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();

			if (out != null) {
				try {
					out.close();
					new File(file).delete();
				}
				catch (Exception e1) {
				}
			}
		}

		return ret;
	}

	/**
	 * Saves data to file with UTF-8 with BOM.
	 *
	 * @param file
	 * @param str Text to save
	 * @return True if successful
	 */
	public static boolean saveStringUTF8(String file, String str)
	{
		byte[] 				bom 		= {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
		boolean 			ret 		= false;
		OutputStreamWriter 	ow 			= null;

		try {
			// Any exception, including a missing directory, yields false instead of being thrown.
			FileOutputStream fo = new FileOutputStream(file);
			ow = new OutputStreamWriter(fo, "UTF-8");
			// The BOM goes straight to the file stream before any text reaches the writer, which
			// buffers until close, so the BOM lands first.
			fo.write(bom);

			ow.write(str);
			ret = true;
		}
		catch (Exception e) {
			// ignored
		}
		finally {
			try {
				if (ow != null) {
					ow.close();
				}
			}
			catch (IOException e) {
				// the text may not be all written
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Compare content of 2 files.
	 *
	 * @param f1 Must exist
	 * @param f2 Must exist
	 * @return true if content is equal
	 * @throws IOException
	 */
	public static boolean contentEquals(File f1, File f2)  throws IOException
	{
		// Different lengths settle the answer without opening either file.
		if (f1.length() != f2.length()) return false;

		byte[] fi1Buf = new byte[4096];
		byte[] fi2Buf = new byte[4096];

		FileInputStream fi1 = null;
		FileInputStream fi2 = null;

		try
		{
			fi1 		= new FileInputStream(f1);
			fi2 		= new FileInputStream(f2);

			while (true) {

				int read1 = fi1.read(fi1Buf);
				int read2 = fi2.read(fi2Buf);

				if (read1 != read2) return false;

				// Both streams at end at once means every byte matched.
				if (read1 < 0) break;

				for (int i = 0; i < read1; i++) {
					if (fi1Buf[i] != fi2Buf[i]) return false;
				}
			}
		}
		finally {
			if (fi1 != null) {
				fi1.close();
			}

			if (fi2 != null) {
				fi2.close();
			}
		}

		return true;
	}


	/**
	 * Copies the content of in to out.
	 *
	 * @param in File must exist
	 * @param out Target file
	 */
	public static void copyFile(File in, File out) throws IOException
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			// The target is created or truncated; on failure both streams are closed and whatever
			// was written so far stays in out.
			fis = new FileInputStream(in);
			fos = new FileOutputStream(out);
			byte[] buf = new byte[4096];
			int i = 0;
			while((i=fis.read(buf))!=-1) {
				fos.write(buf, 0, i);
			}
			fis.close();
			fos.close();
		}
		catch (Exception e) {
			if (fis != null) {
				try { fis.close(); }
				catch (IOException f) {
					// ignored
				}
			}
			if (fos != null) {
				try { fos.close(); }
				catch (IOException f) {
					// ignored
				}
			}
			// Precise rethrow: the try block throws only IOException, so rethrowing the caught
			// Exception fits the throws clause.
			throw e;
		}
	}

	public static void copyFile(String in, String out) throws IOException
	{
		copyFile(new File(in), new File(out));
	}


	/**
	 * Gets file content as string. Interprets the systems default encoding.
	 *
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static String getContent(File file)
		throws IOException
	{
		return getContent(file, null);
	}

	/**
	 * Gets file content as string.
	 *
	 * @param file Input file
	 * @param charset Charset to interpret the file. If null, the systems default charset is used. @see InputStreamReader() for details.
	 * @return
	 * @throws IOException
	 */
	public static String getContent(File file, String charset)
		throws IOException
	{
		int read 				= 0;
		char buffer[] 			= new char[4096];
		StringBuffer 	content = new StringBuffer();

		FileInputStream in = new FileInputStream(file);

		Reader isr;
		try {
			// A null charset means the platform default. An unknown charset name throws, so the
			// file stream is closed here before rethrowing.
			isr = (charset == null) ? new InputStreamReader(in) : new InputStreamReader(in, charset);
		}
		catch (IOException e) {
			in.close();
			throw e;
		}

		try {

			while ((read = isr.read(buffer)) != -1) {
				content.append(buffer, 0, read);
			}

			isr.close();
		}
		finally {
			try {
				isr.close();
			}
			catch (IOException e) {
				// ignored
			}
		}

		return content.toString();
	}

	/**
	 * Gets file content as string without any recoding (using each byte as char).
	 * WARNING: Do not use for Unicode files.
	 *
	 * @param file Input file
	 * @return
	 * @throws IOException
	 */
	public static String getContentBytes(File file)
		throws IOException
	{
		int read 				= 0;
		StringBuffer 	content = new StringBuffer();
		BufferedInputStream ir = null;

		try {
			// Each byte becomes one char in 0..255, so saveContentBytes writes the same bytes
			// back.
			ir = new BufferedInputStream(new FileInputStream(file));

			while ((read = ir.read()) != -1) {
				content.append((char) read);
			}

			ir.close();
		}
		catch (IOException e) {
			if (ir != null) {
				try {
					ir.close();
				}
				catch (IOException e1) {
					// ignored
				}
			}
			throw e;
		}

		return content.toString();
	}

	/**
	 * Saves file content.
	 *
	 * @param file
	 * @param content Each char represents one byte in the file.
	 * @throws IOException
	 */
	public static void saveContentBytes(String file, String content)
		throws IOException
	{
		BufferedOutputStream f = null;

		try {
			f = new BufferedOutputStream(new FileOutputStream(file));
			char[] c = content.toCharArray();

			for (int i = 0; i < c.length; i++) {
				// The cast keeps only the low 8 bits: 'é' (0xE9) writes 0xE9, while chars above
				// 0xFF lose their high byte.
				f.write((byte) c[i]);
			}

			f.close();
		}
		catch (IOException e) {
			if (f != null) {
				try {
					f.close();
				}
				catch (IOException e1) {
					// ignored
				}
			}
			throw e;
		}
	}

	/**
	 * Writes full file contents as output into output stream.
	 * Does not close the output.
	 *
	 * @param file
	 * @param out
	 * @throws IOException
	 */
	public static void writeFile(File file, OutputStream out)
		throws IOException
	{
		FileInputStream in = null;
		try
		{
	    	in = new FileInputStream(file);

	        byte[] buf = new byte[1024];
	        int count;

	        while ( (count = in.read(buf)) > 0) {
	        	out.write(buf, 0, count);
	        }
	    }
	    finally
	    {
	    	// Only the file stream is closed here, also when writing to out fails.
	    	if (in != null) {
	    		in.close();
	    	}
    	}
	}

	/**
	 * Ensures, that given file name is unique in the given set with names.
	 * Adds (1), (2), ... till the name is unique.
	 * The names set will be extended by the unique name.
	 *
	 * @param name File name
	 * @param names Known names
	 * @return Unique name
	 */
	public static String makeFileNameUnique(String name, HashSet<String> names)
	{
		String temp = name;
		int i = 1;
		// The suffix is always built from the original name, never stacked: with "a.txt" taken,
		// the result is "a (1).txt", then "a (2).txt". The extension comes back lowercased from
		// getExtension, so "A.TXT" becomes "A (1).txt".
		while (names.contains(temp))
		{
			String ext = FileHelper.getExtension(name);
			temp = FileHelper.removeExtension(name);

			temp += " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext);
			i++;
		}

		// Recording the result makes the next call with the same name pick the next free number.
		names.add(temp);

		return temp;
	}

	/**
	 * Returns the relative path between the current working directory and the given file.
	 * The path separators are returned as '/' for best cross-platform compatibility,
	 * like in URIs.
	 *
	 * @param file
	 * @return Relative path (with normalized path and file separators)
	 */
	public static String relativize(String file) {
		return relativize(new File(file));
	}

	/**
	 * Returns the relative path between the current working directory and the given file.
	 * The path separators are returned as '/' for best cross-platform compatibility,
	 * like in URIs.
	 *
	 * @param file
	 * @return Relative path (with normalized path and file separators)
	 */
	public static String relativize(File file) {
		file = file.getAbsoluteFile();
		// The parent of an absolute path built from a relative name is the current working
		// directory.
		Path pathBase = new File("xxx").getAbsoluteFile().getParentFile().toPath();
		Path pathRelative = pathBase.relativize(file.toPath());
		// Backslashes become '/', so a Windows result reads like "sub/file.txt"; a file outside
		// the working directory gives ".." segments.
		return pathRelative.toString().replace('\\', '/');
	}

	/**
	 * Sets the permissions rw-r--r-- on the file. Ignored on non-POSIX file systems.
	 *
	 * @param file
	 * @throws IOException
	 */
	public static void setFilePersissions(File file) throws IOException {
		try {
			// Gives rw-r--r-- (octal 644). The set replaces all existing permissions, so any
			// execute bits are cleared.
			HashSet<PosixFilePermission> perms = new HashSet<>();
			//add owners permission
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_WRITE);
			//add group permissions
			perms.add(PosixFilePermission.GROUP_READ);
			//add others permissions
			perms.add(PosixFilePermission.OTHERS_READ);
			//set permission
			Files.setPosixFilePermissions(file.toPath(), perms);
		}
		catch (UnsupportedOperationException e) {
			// ignored, probably not posix, e.g. Windows filesystem
		}
	}

	/**
	 * Reads fully the content of the file without locking.
	 *
	 * @see #readFileFullyLocked(File)
	 * @param file Must exists
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFileFully(File file)
		throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[16*2048];

		FileInputStream fi = new FileInputStream(file);
		try {
			for (;;) {
				int len = fi.read(buffer);
				if (len < 0) break;
				bout.write(buffer, 0, len);
			}
		}
		finally {
			fi.close();
		}

		return bout.toByteArray();
	}

	/**
	 * Reads fully the file with a shared lock.
	 *
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFileFullyLocked(File file)
		throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[16*2048];

		FileInputStream fi = new FileInputStream(file);
		try {
			FileChannel fc = fi.getChannel();
			// Shared lock over the whole range 0 to Long.MAX_VALUE admits other readers but blocks
			// while an exclusive lock, such as the one in writeFileLocked, is held. Such locks
			// coordinate only with code that locks as well.
			FileLock fl = fc.lock(0, Long.MAX_VALUE, true); // shared lock
			try {
				for (;;) {
					int len = fi.read(buffer);
					if (len < 0) break;
					bout.write(buffer, 0, len);
				}
			}
			finally {
				// Closing the channel also closes fi, so the outer close does nothing more.
				fl.release();
				fc.close();
			}
		}
		finally {
			fi.close();
		}

		return bout.toByteArray();
	}

	public static void writeFileLocked(File file, byte[] data)
		throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			FileChannel fc = raf.getChannel();
			// The exclusive lock is taken before truncating, so locked readers never see the
			// emptied file.
			FileLock fl = fc.lock();
			raf.setLength(0);
			try {
				raf.write(data);
				// Forces the bytes to the device before the lock is released.
				raf.getFD().sync();
			}
			finally {
				fl.release();
				fc.close();
			}
		}
		finally {
			raf.close();
		}
	}

	/**
	 * Checks whether file exists and prints error and terminates application otherwise.
	 * @param file
	 */
	public void ensureFileExistsExit(String file) {
		ensureFileExistsExit(new File(file));
	}

	public static void ensureFileExistsExit(File file) {
		if (file.exists()) {
			return;
		}
		// Standard output is flushed first so pending output appears before the error text. The
		// two properties print as "null" where the JVM does not set them.
		System.out.flush();
		System.err.println("File does not exist: " + file);
		System.err.println("sun.jnu.encoding=" + System.getProperty("sun.jnu.encoding"));
		System.err.println("windows.acp=" + System.getProperty("windows.acp"));
		System.exit(-1);
	}
}
