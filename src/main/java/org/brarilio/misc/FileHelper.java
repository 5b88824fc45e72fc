package org.brarilio.misc;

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
 * Static file helpers.
 */
public class FileHelper {

    /**
     * Get file extension.
     * @param file File name.
     * @return Extension in lower case without dot.
     */
    public static String getExtension(String file) {
        file = file.toLowerCase();

        int dotPos = file.lastIndexOf('.');

        // A dot before the last slash or backslash belongs to a directory. "dir.v2/readme" and
        // "file." both give "".
        if (dotPos == -1 || dotPos >= file.length() - 1 || dotPos < Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'))) {
            return "";
        }

        return file.substring(dotPos + 1);
    }

    /**
     * Check file extension.
     * @param file File name.
     * @param extension Extension without dot.
     * @return True if the file has the given extension, ignoring case.
     */
    public static boolean hasExtension(String file, String extension) {
        String ext = getExtension(file);
        return ext.equalsIgnoreCase(extension);
    }

    /**
     * Remove extension from file name.
     * @param file File name.
     * @return File name without extension.
     */
    public static String removeExtension(String file) {
        int dot = file.lastIndexOf('.');
        // "archive.tar.gz" becomes "archive.tar", while "dir.v2/readme" is returned unchanged.
        if (dot != -1 && dot > Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'))) {
            file = file.substring(0, dot);
        }

        return file;
    }

    /**
     * Set extension to file name.
     * @param file File name.
     * @param extension File extension with or without dot.
     * @return File name ended with given extension.
     */
    public static String setExtension(String file, String extension) {
        file = removeExtension(file);

        if (extension == null || extension.isEmpty()) {
            return file;
        }

        if (extension.charAt(0) == '.') {
            return file + extension;
        } else {
            return file + "." + extension;
        }
    }

    /**
     * Use extension of the first file name for the second file name.
     * @param file File name with extension.
     * @param fileName File name.
     * @return File name ended with given extension.
     */
    public static String ensureExtension(String file, String fileName) {
        String extFile = getExtension(file);
        String extName = getExtension(fileName);

        // Only an extension already present and equal, ignoring case, is kept as is. Otherwise the
        // first file's lowercase extension is appended: "a.PDF" with "report.txt" gives
        // "report.txt.pdf".
        if (extName == null || extName.isEmpty()) {
            // We have no extension
        } else if (extName.equalsIgnoreCase(extFile)) {
            // We have same extension as supposed to be
            return fileName;
        }

        // Use given extension
        return extFile.isEmpty() ? fileName : fileName + "." + extFile;
    }

    /**
     * Save stream in a file.
     * @param file Which file will be saved to.
     * @param is Input stream to save in a file.
     * @return true if success, false otherwise.
     */
    public static boolean saveStream(String file, InputStream is) {
        boolean ret = false;

        byte[] buffer = new byte[4096];
        FileOutputStream out = null;
        InputStream partStream = null;
        try {
            out = new FileOutputStream(file);
            partStream = is;
            int read = 0;

            // The input stream is never closed here. That is left to the caller.
            while ((read = partStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            ret = true;
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the partly written file is deleted and false is returned, without
            // rethrowing.
            if (out != null) {
                try {
                    out.close();
                    new File(file).delete();
                } catch (Exception e2) {
                }
            }
        }

        return ret;
    }

    /**
     * Save String to file in UFT-8 encoding.
     * @param file Which file should be overwritten.
     * @param content Content to save.
     * @return true if success, false otherwise.
     */
    public static boolean saveStringUTF8(String file, String content) {
        byte[] bom = new byte[]{(byte) 0XEF, (byte) 0XBB, (byte) 0XBF};

        boolean ret = false;

        OutputStreamWriter ow = null;

        try {
            FileOutputStream fo = new FileOutputStream(file);
            ow = new OutputStreamWriter(fo, "UTF-8");
            // The BOM goes straight to the file stream before the writer has written anything, so
            // it always comes first.
            fo.write(bom);
            ow.write(content);

            ret = true;
        } catch (Exception e) {
            // Success set to false
        } finally {
            try {
                if (ow != null) {
                    ow.close();
                }
            } catch (IOException e) {
                // the content may not be all written
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Test two files are same.
     * @param f1 File1.
     * @param f2 File2.
     * @return True if same.
     */
    public static boolean contentEquals(File f1, File f2) throws IOException {
        // Files of different length can't match, so neither is opened.
        if (f1.length() != f2.length()) {
            // Obviously not equal - do not waist time to open it
            return false;
        }

        byte[] fi1Buf = new byte[4096];
        byte[] fi2Buf = new byte[4096];

        FileInputStream fi1 = null;
        FileInputStream fi2 = null;
        try {
            fi1 = new FileInputStream(f1);
            fi2 = new FileInputStream(f2);
            while (true) {
                int read1 = fi1.read(fi1Buf);
                int read2 = fi2.read(fi2Buf);
                if (read1 != read2) {
                    return false;
                }
                if (read1 < 0) {
                    // end of both files
                    break;
                }

                for (int i = 0; i < read1; i++) {
                    if (fi1Buf[i] != fi2Buf[i]) {
                        return false;
                    }
                }
            }
        } finally {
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
     * Copy file.
     * @param in Input file.
     * @param out Output file.
     */
    public static void copyFile(File in, File out) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            byte[] buf = new byte[4096];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
            fis.close();
            fos.close();
        } catch (Exception e) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
            throw e;
        }
    }

    /**
     * Copy file.
     * @param in Input file.
     * @param out Output file.
     */
    public static void copyFile(String in, String out) throws IOException {
        File fi = new File(in);
        File fo = new File(out);
        copyFile(fi, fo);
    }

    /**
     * Read a whole file and return its content.
     * @param file File to read.
     * @return String with file content.
     * @throws IOException .
     */
    public static String getContent(File file) throws IOException {
        return getContent(file, null);
    }

    /**
     * Read a whole file and return its content.
     * @param file File to read.
     * @param charset The name of a supported charset.
     * @return String with file content.
     * @throws IOException .
     */
    public static String getContent(File file, String charset) throws IOException {
        int read = 0;
        char[] buffer = new char[4096];
        StringBuffer content = new StringBuffer();
        FileInputStream in = new FileInputStream(file);
        Reader isr;
        try {
            // A null charset uses the platform default encoding.
            isr = (charset == null) ? new InputStreamReader(in) : new InputStreamReader(in, charset);
        } catch (IOException e) {
            in.close();
            throw e;
        }

        try {
            while ((read = isr.read(buffer)) != -1) {
                content.append(buffer, 0, read);
            }
            isr.close();
        } finally {
            try {
                isr.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return content.toString();
    }

    /**
     * Read a whole file and return byte content as chars.
     * @param file File to read.
     * @return String with file content.
     * @throws IOException .
     */
    public static String getContentBytes(File file) throws IOException {
        StringBuffer content = new StringBuffer();

        BufferedInputStream ir = null;

        try {
            ir = new BufferedInputStream(new FileInputStream(file));
            int read;

            while ((read = ir.read()) != -1) {
                // Each byte becomes one char from 0 to 255. saveContentBytes writes only the low 8
                // bits back, so the pair round-trips arbitrary bytes.
                content.append((char) read);
            }
            ir.close();
        } catch (IOException e) {
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
            throw e;
        }

        return content.toString();
    }

    /**
     * Save byte content of chars to file.
     * @param file File to write.
     * @param content String with file content.
     * @throws IOException .
     */
    public static void saveContentBytes(String file, String content) throws IOException {
        BufferedOutputStream f = null;

        try {
            f = new BufferedOutputStream(new FileOutputStream(file));

            char[] c = content.toCharArray();

            for (int i = 0; i < c.length; i++) {
                // Chars above 255 lose their high byte.
                f.write((byte) c[i]);
            }

            f.close();
        } catch (IOException e) {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
            throw e;
        }
    }

    /**
     * Write file into an output stream.
     * Will not close output stream, but will close input stream.
     * @param file File to write into an output stream.
     * @param out Stream to write to.
     * @throws IOException
     */
    public static void writeFile(File file, OutputStream out) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int count;
            // The loop stops on 0 as well as -1. The output stream stays open for the caller.
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Generate a unique (within the given set) file name.
     * @param name Input file name.
     * @param names Set of existing names.
     * @return Unique file name, added to the set.
     */
    public static String makeFileNameUnique(String name, HashSet<String> names) {
        String temp = name;
        int i = 1;
        while (names.contains(temp)) {
            // The suffix is always built from the original name, so "A.TXT" yields "A (1).txt",
            // then "A (2).txt", never "A (1) (2).txt". The extension is lowercased by
            // getExtension.
            String ext = FileHelper.getExtension(name);
            temp = FileHelper.removeExtension(name);
            temp = temp + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext);
            i++;
        }
        names.add(temp);
        return temp;
    }

    /**
     * Make a relative path against working directory.
     * @param file File to process.
     * @return Relative file name.
     */
    public static String relativize(String file) {
        return relativize(new File(file));
    }

    /**
     * Make a relative path against working directory.
     * @param file File to process.
     * @return Relative file name with Linux-like slashes.
     */
    public static String relativize(File file) {
        file = file.getAbsoluteFile();
        // The parent of a relative dummy file's absolute path is the working directory.
        // Backslashes are turned into slashes so the result looks the same on every OS.
        Path pathBase = new File("xxx").getAbsoluteFile().getParentFile().toPath();
        Path pathRelative = pathBase.relativize(file.toPath());
        return pathRelative.toString().replace('\\', '/');
    }

    /**
     * Set standard persissions for a resource file.
     * Owner read and write, group and others read.
     * @param file resource file.
     */
    public static void setFilePersissions(File file) throws IOException {
        try {
            HashSet<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.OTHERS_READ);

            // Mode 644. On a non-POSIX file system the call throws UnsupportedOperationException,
            // and the file keeps its default access.
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (UnsupportedOperationException ex) {
            // We must allow default acl if we running non-posix OS
        }
    }

    /**
     * Read a whole file fully, return it as byte array.
     * @param file File to read.
     * @return Byte array with file content.
     * @throws IOException .
     */
    public static byte[] readFileFully(File file) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        FileInputStream fi = new FileInputStream(file);
        try {
            for (;;) {
                int len = fi.read(buffer);
                if (len < 0) {
                    break;
                }
                bout.write(buffer, 0, len);
            }

        } finally {
            fi.close();
        }

        return bout.toByteArray();
    }

    /**
     * Read a whole file fully, return it as byte array.
     * Read locks whole file.
     * @param file File to read.
     * @return Byte array with file content.
     * @throws IOException .
     */
    public static byte[] readFileFullyLocked(File file) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        FileInputStream fi = new FileInputStream(file);
        try {
            FileChannel fc = fi.getChannel();
            // Shared lock over the whole possible range, so it also covers bytes appended while
            // reading. A shared lock needs a readable channel, which FileInputStream gives.
            FileLock fl = fc.lock(0L, Long.MAX_VALUE, true);
            try {
                for (;;) {
                    int len = fi.read(buffer);
                    if (len < 0) {
                        break;
                    }
                    bout.write(buffer, 0, len);
                }
            } finally {
                // The lock is released before its channel is closed.
                fl.release();
                fc.close();
            }
        } finally {
            fi.close();
        }

        return bout.toByteArray();
    }

    /**
     * Write a whole file fully, from a byte array.
     * Allows creation of file.
     * Write locks whole file.
     * @param file File to write.
     * @param data Data to save to a file.
     * @throws IOException .
     */
    public static void writeFileLocked (File file, byte[] data) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            FileChannel fc = raf.getChannel();
            // Truncation happens only after the exclusive lock is held. Opening with "rw" creates
            // a missing file and keeps existing bytes until setLength(0).
            FileLock fl = fc.lock();
            raf.setLength(0);
            try {
                raf.write(data);
                // Forces the data to disk before the lock is released, so a locked reader doesn't
                // see a partly flushed file.
                raf.getFD().sync();
            } finally {
                fl.release();
                fc.close();
            }
        } finally {
            raf.close();
        }
    }
}
