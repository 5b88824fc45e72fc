/*
 * Collects font families and single fonts for PDFBox documents from three sources: the built-in
 * standard Type 1 fonts, directories holding one subdirectory per family with an info.props file,
 * and directories scanned recursively for .ttf files whose naming tables are read. Callers
 * register directories with addFontsDir and addFontFilesDir before querying. Each query rebuilds
 * its list from those directories, except that results from scanned font-file directories are kept
 * in a static map that is shared by all instances, keyed by directory path, and never cleared.
 * FontFamilyInfo holds up to four style variants, either as files to embed or as already loaded
 * PDFont objects, and picks the nearest variant for a requested style. Lookups by name, type or
 * text coverage walk families in the order standard, info.props, scanned, and return the first
 * match.
 */
package org.brarilio.commons.tools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * An instance holds only the two registered directory lists; the readers and standard-font helpers
 * are static and can be used without one.
 */
public class FontManager
{

	public enum FontType {
		SERIF,
		SANS,
		MONO,
		UNKNOWN;

		/**
		 * Upper-cases the name and matches it to a constant. Any failure, a null name or no
		 * matching constant, yields defaultValue: "Mono" gives MONO, "cursive" gives the default.
		 */
		public static FontType forName(String name, FontType defaultValue) {
			try {
				return valueOf(name.toUpperCase());
			} catch (Exception e) {}
			return defaultValue;
		}

		@Override
		public String toString() {
			// Prints in lower case, for example "sans". Plain valueOf would not accept that text
			// back, but forName does.
			return super.toString().toLowerCase();
		}
	}


	/**
	 * Fields are package-private and filled directly by the readers below. Scanned and info.props
	 * families carry files only, while the standard families carry loaded fonts only.
	 */
	public static class FontFamilyInfo {
		String familyName;
		FontType type = FontType.UNKNOWN;
		File fileRegular;
		File fileItalic;
		File fileBold;
		File fileBoldItalic;

		PDFont fontRegular;
		PDFont fontItalic;
		PDFont fontBold;
		PDFont fontBoldItalic;

		public String getFamilyName() {
			return familyName;
		}

		public FontType getType() {
			return type;
		}

		public File getFileRegular() {
			return fileRegular;
		}

		public File getFileItalic() {
			return fileItalic;
		}

		public File getFileBold() {
			return fileBold;
		}

		public File getFileBoldItalic() {
			return fileBoldItalic;
		}

		public PDFont getFontRegular() {
			return fontRegular;
		}

		public PDFont getFontItalic() {
			return fontItalic;
		}

		public PDFont getFontBold() {
			return fontBold;
		}

		public PDFont getFontBoldItalic() {
			return fontBoldItalic;
		}


		public boolean hasOneFile() {
			return fileRegular != null || fileBold != null || fileItalic != null || fileBoldItalic != null;
		}

		public boolean hasOneFont() {
			return fontRegular != null || fontBold != null || fontItalic != null || fontBoldItalic != null;
		}

		/**
		 * A style counts as present if it exists either as a file or as a loaded font.
		 */
		public boolean hasRegular() {
			return fileRegular != null || fontRegular != null;
		}

		public boolean hasBold() {
			return fileBold != null || fontBold != null;
		}

		public boolean hasItalic() {
			return fileItalic != null || fontItalic != null;
		}

		public boolean hasBoldItalic() {
			return fileBoldItalic != null || fontBoldItalic != null;
		}

		/**
		 * Retrieves the best matching font.
		 * Use this method if you already have embedded a font.
		 * If the font may not be already embedded get the file with getFile()
		 * and load the font.
		 * @param bold bold
		 * @param italic italic
		 * @return font or null
		 */
		public PDFont getFont(boolean bold, boolean italic) {
			// Tries the exact style first, then bold, then italic, then regular. For bold and
			// italic with only fontItalic set, the first two checks fail and the italic font is
			// returned.
			if (bold && italic && fontBoldItalic != null) {
				return fontBoldItalic;
			} else if (bold && fontBold != null) {
				return fontBold;
			} else if (italic && fontItalic != null) {
				return fontItalic;
			} else if (fontRegular != null) {
				return fontRegular;
			}
			// Reached only when regular is missing and no requested variant matched; any remaining
			// variant is returned in the order bold, italic, bold-italic.
			if (fontBold != null) {
				return fontBold;
			}
			if (fontItalic != null) {
				return fontItalic;
			}
			if (fontBoldItalic != null) {
				return fontBoldItalic;
			}
			return null;
		}

		public File getFile(boolean bold, boolean italic) {
			// Same selection order as getFont, applied to the files.
			if (bold && italic && fileBoldItalic != null) {
				return fileBoldItalic;
			} else if (bold && fileBold != null) {
				return  fileBold;
			} else if (italic && fileItalic != null) {
				return fileItalic;
			} else if (fileRegular != null) {
				return fileRegular;
			}
			if (fileBold != null) {
				return fileBold;
			}
			if (fileItalic != null) {
				return fileItalic;
			}
			if (fileBoldItalic != null) {
				return fileBoldItalic;
			}
			return null;
		}

		public PDFont loadFont(PDDocument doc, boolean bold, boolean italic) throws IOException {
			// Files take precedence over loaded fonts. Each call parses and embeds a new font into
			// doc, with nothing cached between calls.
			if (bold && italic && fileBoldItalic != null) {
				return FontManager.loadFont(doc, fileBoldItalic);
			} else if (bold && fileBold != null) {
				return FontManager.loadFont(doc, fileBold);
			} else if (italic && fileItalic != null) {
				return FontManager.loadFont(doc, fileItalic);
			} else if (fileRegular != null) {
				return FontManager.loadFont(doc, fileRegular);
			}
			if (fileBold != null) {
				return FontManager.loadFont(doc, fileBold);
			}
			if (fileItalic != null) {
				return FontManager.loadFont(doc, fileItalic);
			}
			if (fileBoldItalic != null) {
				return FontManager.loadFont(doc, fileBoldItalic);
			}
			// Reached only when all four files are null, for example with a standard family; the
			// fallback then matches getFont.
			if (bold && italic && fontBoldItalic != null) {
				return fontBoldItalic;
			} else if (bold && fontBold != null) {
				return fontBold;
			} else if (italic && fontItalic != null) {
				return fontItalic;
			} else if (fontRegular != null) {
				return fontRegular;
			}
			if (fontBold != null) {
				return fontBold;
			}
			if (fontItalic != null) {
				return fontItalic;
			}
			if (fontBoldItalic != null) {
				return fontBoldItalic;
			}
			// Only a family with neither files nor fonts gets here.
			throw new RuntimeException("Could not load font");
		}

		/**
		 * Writes one semicolon-separated line with bare file names rather than paths; loaded fonts
		 * show as "true" or "null".
		 */
		void println(PrintStream out) {
			out.print(familyName);
			out.print("; ");
			out.print(type);
			out.print("; ");
			out.print(fileRegular == null ? "null" : fileRegular.getName());
			out.print("; ");
			out.print(fileItalic == null ? "null" : fileItalic.getName());
			out.print("; ");
			out.print(fileBold == null ? "null" : fileBold.getName());
			out.print("; ");
			out.print(fileBoldItalic == null ? "null" : fileBoldItalic.getName());
			out.print("; ");
			out.print(fontRegular == null ? "null" : "true");
			out.print("; ");
			out.print(fontItalic == null ? "null" : "true");
			out.print("; ");
			out.print(fontBold == null ? "null" : "true");
			out.print("; ");
			out.print(fontBoldItalic == null ? "null" : "true");
			out.println();
		}

		public void println() {
			println(System.out);
		}

		public boolean supportsAllChars(String text) {
			// Only the regular-preferred variant (false, false) is tested. Any exception from
			// measuring the string, such as one for a character the font cannot encode, yields
			// false.
			if (hasOneFont()) {
				try {
					getFont(false, false).getStringWidth(text);
					return true;
				} catch (Exception e) {}
				return false;
			}
			if (hasOneFile()) {
				// A temporary document is used, so the embedded font is discarded when
				// try-with-resources closes it. A load failure also counts as unsupported.
				try (PDDocument doc = new PDDocument()) {
					PDFont font = FontManager.loadFont(doc, getFile(false, false));
					font.getStringWidth(text);
					return true;
				} catch (Exception e) {}
				return false;
			}
			return false;
		}
	}

	/**
	 * Describes one font file by the names from its naming table.
	 */
	public static class FontInfo {
		String name;
		String family;
		String style;
		File file;

		public String getName() {
			return name;
		}

		public String getFamily() {
			return family;
		}

		public String getStyle() {
			return style;
		}

		public File getFile() {
			return file;
		}

		void println(PrintStream out) {
			out.print(name);
			out.print("; ");
			out.print(family);
			out.print("; ");
			out.print(style);
			out.print("; ");
			out.print(file.getName());
			out.println();
		}

		public void println() {
			println(System.out);
		}

		/**
		 * Loads the file into a temporary document. Any failure, including an extension loadFont
		 * rejects, gives false.
		 */
		public boolean supportsAllChars(String text) {
			try (PDDocument doc = new PDDocument()) {
				PDFont font = loadFont(doc, file);
				font.getStringWidth(text);
				return true;
			} catch (Exception e) {}
			return false;
		}
	}

	/**
	 * Static and shared by all instances and threads, and guarded by synchronizing on itself. The
	 * key prefix keeps FontInfo and FontFamilyInfo collections apart for the same path. Entries
	 * are never evicted, so fonts added to a directory after its first read stay unseen.
	 */
	private static HashMap<String, Object> cache = new HashMap<String, Object>();

	/**
	 * Parents of per-family directories read by readFontFamilyInfo; re-read on every query.
	 */
	private List<File> fontsDirs = new ArrayList<File>();
	/**
	 * Directories scanned recursively for TrueType files, with results cached per path.
	 */
	private List<File> fontFilesDirs = new ArrayList<File>();

	public FontManager() {
	}

	public void addFontsDir(File fontDir) {
		// Not checked for existence or duplicates. A directory added twice contributes its
		// families twice.
		fontsDirs.add(fontDir);
	}

	public void addFontFilesDir(File fontDir) {
		fontFilesDirs.add(fontDir);
	}

	/***
	 * Reads a known standard font and returns it.
	 * @param fontName font name.
	 * @return font or null if the font name is not known.
	 */
	public static PDFont getStdFont(String fontName) {
		// Matching ignores case, and the Arial names map to the Helvetica fonts. Unknown names
		// give null; a null name throws NullPointerException.
		if (fontName.equalsIgnoreCase("Times-Roman") || fontName.equalsIgnoreCase("Times")) {
			return PDType1Font.TIMES_ROMAN;
		} else if (fontName.equalsIgnoreCase("Times-Bold")) {
			return PDType1Font.TIMES_BOLD;
		} else if (fontName.equalsIgnoreCase("Times-Italic")) {
			return PDType1Font.TIMES_ITALIC;
		} else if (fontName.equalsIgnoreCase("Times-BoldItalic")) {
			return PDType1Font.TIMES_BOLD_ITALIC;
		} else if (fontName.equalsIgnoreCase("Helvetica") || fontName.equalsIgnoreCase("Arial")) {
			return PDType1Font.HELVETICA;
		} else if (fontName.equalsIgnoreCase("Helvetica-Bold") || fontName.equalsIgnoreCase("Arial-Bold")) {
			return PDType1Font.HELVETICA_BOLD;
		} else if (fontName.equalsIgnoreCase("Helvetica-Oblique") || fontName.equalsIgnoreCase("Arial-Oblique")) {
			return PDType1Font.HELVETICA_OBLIQUE;
		} else if (fontName.equalsIgnoreCase("Helvetica-BoldOblique") || fontName.equalsIgnoreCase("Arial-BoldOblique")) {
			return PDType1Font.HELVETICA_BOLD_OBLIQUE;
		} else if (fontName.equalsIgnoreCase("Courier")) {
			return PDType1Font.COURIER;
		} else if (fontName.equalsIgnoreCase("Courier-Bold")) {
			return PDType1Font.COURIER_BOLD;
		} else if (fontName.equalsIgnoreCase("Courier-Oblique")) {
			return PDType1Font.COURIER_OBLIQUE;
		} else if (fontName.equalsIgnoreCase("Courier-BoldOblique")) {
			return PDType1Font.COURIER_BOLD_OBLIQUE;
		} else if (fontName.equalsIgnoreCase("Symbol")) {
			return PDType1Font.SYMBOL;
		} else if (fontName.equalsIgnoreCase("ZapfDingbats")) {
			return PDType1Font.ZAPF_DINGBATS;
		}
		return null;
	}
	
	/***
	 * Get a standard font by name and style.
	 * @param fontName family name
	 * @param bold bold
	 * @param italic italic
	 * @return font
	 */
	public static PDFont getStdFont(String fontName, boolean bold, boolean italic) {
		// Accepts generic names such as serif, sans or monospace and applies the style flags.
		// Symbol and ZapfDingbats ignore the flags. Anything else goes to the single-argument
		// lookup, so "Times-Bold" still resolves and unknown names give null.
		if (fontName.equalsIgnoreCase("Times") || fontName.equalsIgnoreCase("serif")) {
			if (bold && italic) {
				return PDType1Font.TIMES_BOLD_ITALIC;
			} else if (bold) {
				return PDType1Font.TIMES_BOLD;
			} else if (italic) {
				return PDType1Font.TIMES_ITALIC;
			} else {
				return PDType1Font.TIMES_ROMAN;
			}
		} else if (fontName.equalsIgnoreCase("Helvetica") || fontName.equalsIgnoreCase("Arial") || fontName.equalsIgnoreCase("sans-serif") || fontName.equalsIgnoreCase("sans")) {
			if (bold && italic) {
				return PDType1Font.HELVETICA_BOLD_OBLIQUE;
			} else if (bold) {
				return PDType1Font.HELVETICA_BOLD;
			} else if (italic) {
				return PDType1Font.HELVETICA_OBLIQUE;
			} else {
				return PDType1Font.HELVETICA;
			}
		} else if (fontName.equalsIgnoreCase("Courier") || fontName.equalsIgnoreCase("monospace") || fontName.equalsIgnoreCase("mono")) {
			if (bold && italic) {
				return PDType1Font.COURIER_BOLD_OBLIQUE;
			} else if (bold) {
				return PDType1Font.COURIER_BOLD;
			} else if (italic) {
				return PDType1Font.COURIER_OBLIQUE;
			} else {
				return PDType1Font.COURIER;
			}
		} else if (fontName.equalsIgnoreCase("Symbol")) {
			return PDType1Font.SYMBOL;
		} else if (fontName.equalsIgnoreCase("ZapfDingbats")) {
			return PDType1Font.ZAPF_DINGBATS;
		}
		return getStdFont(fontName);
	}

	/***
	 * Get a default standard font. This is Helvetica in version as defined by strong and emphasized.
	 * @param bold strong
	 * @param italic emphasized
	 * @return font
	 */
	public static PDFont getDefaultStdFont(boolean bold, boolean italic) {
		if (bold && italic) {
			return PDType1Font.HELVETICA_BOLD_OBLIQUE;
		} else if (bold) {
			return PDType1Font.HELVETICA_BOLD;
		} else if (italic) {
			return PDType1Font.HELVETICA_OBLIQUE;
		} else {
			return PDType1Font.HELVETICA;
		}
	}
	
	/***
	 * Load (embed) a font from file.
	 * @param doc document
	 * @param fontFile font file
	 * @return font
	 * @throws IOException exception
	 */
	public static PDFont loadFont(PDDocument doc, File fontFile) throws IOException {
		// The extension, compared case-insensitively, picks the parser. Both kinds are embedded as
		// Type 0 fonts with subsetting. Registering the parsed font ties its closing to doc, so it
		// stays open until doc is closed. Other extensions, such as .ttc, throw.
		if (fontFile.getName().toLowerCase().endsWith(".otf")) {
			OTFParser otfParser = new OTFParser();
			OpenTypeFont otf = otfParser.parse(fontFile);
			PDFont font = PDType0Font.load(doc, otf, true);
			doc.registerTrueTypeFontForClosing(otf);
			return font;
		} else if (fontFile.getName().toLowerCase().endsWith(".ttf")) {
			TTFParser ttfParser = new TTFParser();
			TrueTypeFont ttf = ttfParser.parse(fontFile);
			PDFont font = PDType0Font.load(doc, ttf, true);
			doc.registerTrueTypeFontForClosing(ttf);
			return font;
		}
		throw new RuntimeException("Unsupported font file: " + fontFile);
	}

	/**
	 * Reads a font directory with font- and info.props-files as specified in our homegrown font
	 * info files.
	 * @param fontDir font directory
	 * @return font infos
	 * @throws Exception exception
	 */
	public static FontFamilyInfo readFontFamilyInfo(File fontDir)
		throws Exception
	{
		// A directory named X must contain info.props and X-Regular.<format>, and may contain the
		// Italic, Bold and BoldItalic variants. For directory "Lato" with no format, the regular
		// file is Lato-Regular.ttf.
		FontFamilyInfo fontInfo = new FontFamilyInfo();
		
		String dirName = fontDir.getName();
		
		File infoProps = new File(fontDir, "info.props");
		// Returns null when info.props is missing, when it has no type, or when the regular file
		// is absent.
		if (!infoProps.exists()) {
			return null;
		}
		Properties props = new Properties();
		try (FileReader reader = new FileReader(infoProps)) {
			props.load(reader);
		}
		String type = props.getProperty("type");
		if (type == null) {
			return null;
		}
		String format = props.getProperty("format");
		// The format is used verbatim as the file extension, so only ttf or otf values can later
		// pass loadFont.
		if (format == null) {
			format = "ttf";
		}
		// Left null when the family property is missing; such a family never matches
		// getFontFamilyInfo.
		fontInfo.familyName = props.getProperty("family");
		// Unlike forName, valueOf throws for an unknown type. readFontFamilyInfos catches that,
		// prints it, and skips the directory.
		FontType ft = FontType.valueOf(type.toUpperCase());
		fontInfo.type = ft;
		
		fontInfo.fileRegular = new File(fontDir, dirName + "-Regular." + format);
		if (!fontInfo.fileRegular.exists()) {
			return null;
		}
		fontInfo.fileItalic = new File(fontDir, dirName + "-Italic." + format);
		if (!fontInfo.fileItalic.exists()) {
			fontInfo.fileItalic = null;
		}
		fontInfo.fileBold = new File(fontDir, dirName + "-Bold." + format);
		if (!fontInfo.fileBold.exists()) {
			fontInfo.fileBold = null;
		}
		fontInfo.fileBoldItalic = new File(fontDir, dirName + "-BoldItalic." + format);
		if (!fontInfo.fileBoldItalic.exists()) {
			fontInfo.fileBoldItalic = null;
		}
		
		return fontInfo;
	}

	/***
	 * Read font infos from a font directory with font- and info.props-files 
	 * as specified in our homegrown font info files.
	 * @param fontsDir font dir
	 * @return list of font family infos
	 */
	public static List<FontFamilyInfo> readFontFamilyInfos(File fontsDir) {
		List<FontFamilyInfo> list = new ArrayList<FontFamilyInfo>();
		// A missing or null directory gives an empty list rather than an error.
		if (fontsDir == null || !fontsDir.exists()) {
			return list;
		}
		File[] fontDirs = fontsDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}});
		// Only immediate subdirectories are read. A failure in one is printed and the others
		// continue.
		for (File fontDir : fontDirs) {
			try {
				FontFamilyInfo fontInfo = readFontFamilyInfo(fontDir);
				if (fontInfo != null) {
					list.add(fontInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return list;
	}

	public static List<FontFamilyInfo> getStdFontFamilyInfos() {
		// Built fresh on each call with loaded standard fonts and no files, so hasOneFile is false
		// and supportsAllChars measures with the PDType1Font.
		List<FontFamilyInfo> list = new ArrayList<FontFamilyInfo>();
		
		FontFamilyInfo times = new FontFamilyInfo();
		times.familyName = "Times";
		times.type = FontType.SERIF;
		times.fontRegular = PDType1Font.TIMES_ROMAN;
		times.fontBold = PDType1Font.TIMES_BOLD;
		times.fontBoldItalic = PDType1Font.TIMES_BOLD_ITALIC;
		times.fontItalic = PDType1Font.TIMES_ITALIC;
		list.add(times);
		
		FontFamilyInfo helvetica = new FontFamilyInfo();
		helvetica.familyName = "Helvetica";
		helvetica.type = FontType.SANS;
		helvetica.fontRegular = PDType1Font.HELVETICA;
		helvetica.fontBold = PDType1Font.HELVETICA_BOLD;
		helvetica.fontBoldItalic = PDType1Font.HELVETICA_BOLD_OBLIQUE;
		helvetica.fontItalic = PDType1Font.HELVETICA_OBLIQUE;
		list.add(helvetica);
		
		FontFamilyInfo courier = new FontFamilyInfo();
		courier.familyName = "Courier";
		courier.type = FontType.MONO;
		courier.fontRegular = PDType1Font.COURIER;
		courier.fontBold = PDType1Font.COURIER_BOLD;
		courier.fontBoldItalic = PDType1Font.COURIER_BOLD_OBLIQUE;
		courier.fontItalic = PDType1Font.COURIER_OBLIQUE;
		list.add(courier);
		
		return list;
	}

	/***
	 * Get a list of TrueType font files. This works also if you have typical
	 * font systems whith all these many font files.
	 * @param fontDir font dir
	 * @return font files
	 */
	public static List<File> getTrueTypeFontFiles(File fontDir) {
		// Extensions are matched exactly, so ".ttf" and ".TTF" are found but ".Ttf" is not. The
		// search is recursive and a missing directory gives an empty list.
		final String[] extensions = { "ttf", "TTF" };
		ArrayList<File> files = new ArrayList<File>();
		if (fontDir.exists()) {
			files.addAll(FileUtils.listFiles(fontDir, extensions, true));
		}
		return files;
	}
	
	private static void printFont(TrueTypeFont ttf) throws IOException {
		NamingTable ttfNaming = ttf.getNaming();
		System.out.print(ttfNaming.getPostScriptName());
		System.out.print("; ");
		System.out.print(ttfNaming.getFontFamily());
		System.out.print("; ");
		System.out.print(ttfNaming.getFontSubFamily());
		System.out.println();
	}

	public static List<FontInfo> readFontInfosFromFontFilesDir(File dir) {
		List<FontInfo> fontList = new ArrayList<FontInfo>();
		List<File> ttfFiles = getTrueTypeFontFiles(dir);
		// A file that fails to parse is skipped silently. The parsed font is closed once its names
		// are copied.
		for (File ttfFile : ttfFiles) {
			try (FileInputStream fi = new FileInputStream(ttfFile);
					TrueTypeFont ttf = new TTFParser(false, true).parse(ttfFile)) {
				NamingTable ttfNaming = ttf.getNaming();
				
				FontInfo fontInfo = new FontInfo();
				fontInfo.name = ttfNaming.getPostScriptName();
				fontInfo.family = ttfNaming.getFontFamily();
				fontInfo.style = ttfNaming.getFontSubFamily();
				fontInfo.file = ttfFile;
				
				// Without a PostScript name the name is derived from family and style, for example
				// "Noto Sans" and "Bold" give "Noto Sans-Bold". With a null style it is the family
				// alone, and with a null family it stays null.
				if (fontInfo.name == null || fontInfo.name.isEmpty()) {
					fontInfo.name = fontInfo.family;
					if (fontInfo.name != null && fontInfo.style != null) {
						fontInfo.name += "-" + fontInfo.style;
					}
				}
				fontList.add(fontInfo);
			} catch (Exception e) {}
		}
		return fontList;
	}
	
	public Collection<FontInfo> getFontInfosFromFontFilesDir(File dir) {
		// The whole read runs under the lock, so concurrent callers wait even for different
		// directories. The returned collection is the cached instance shared with every later
		// caller.
		synchronized (cache) {
			final String cacheName = "fontInfosFromFontFilesDir:" + dir.getPath();
			@SuppressWarnings("unchecked")
			Collection<FontInfo> fontInfos = (Collection<FontInfo>) cache.get(cacheName);
			
			if (fontInfos == null) {
				fontInfos = readFontInfosFromFontFilesDir(dir);
				cache.put(cacheName, fontInfos);
			}
			
			return fontInfos;
		}
	}

	public List<FontInfo> getAllFontInfos() {
		// Copies each cached collection into a new list, so callers can modify or sort the result
		// without touching the cache.
		List<FontInfo> list = new ArrayList<FontInfo>();
		for (File fontFilesDir : fontFilesDirs) {
			list.addAll(getFontInfosFromFontFilesDir(fontFilesDir));
		}
		return list;
	}

	public List<FontInfo> getAllFontInfos(boolean sortByFamily) {
		List<FontInfo> list = getAllFontInfos();
		if (sortByFamily) {
			// Sorts in place by family with null families last. List.sort is stable, so fonts of
			// one family keep their scan order.
			list.sort(Comparator.comparing(FontInfo::getFamily, Comparator.nullsLast(Comparator.naturalOrder())));
		}
		return list;
	}

	public static Collection<FontFamilyInfo> readFontFamilyInfosFromFontFilesDir(File dir) {
		// Groups files by family name, a null family included, since HashMap accepts a null key.
		// When two files have the same family and style, the later one in listing order replaces
		// the earlier.
		HashMap<String, FontFamilyInfo> fontMap = new HashMap<String, FontManager.FontFamilyInfo>();
		List<File> ttfFiles = getTrueTypeFontFiles(dir);
		for (File ttfFile : ttfFiles) {
			try (FileInputStream fi = new FileInputStream(ttfFile);
					TrueTypeFont ttf = new TTFParser(false, true).parse(ttfFile)) {
				NamingTable ttfNaming = ttf.getNaming();
				
				String family = ttfNaming.getFontFamily();
				String style = ttfNaming.getFontSubFamily();
				
				FontFamilyInfo fontInfo = fontMap.get(family);
				if (fontInfo == null) {
					fontInfo = new FontFamilyInfo();
					fontInfo.familyName = family;
					fontInfo.type = FontType.UNKNOWN;
					fontMap.put(family, fontInfo);
				}
				
				// Style names are compared ignoring case, and Oblique counts as Italic. A null
				// style throws, which the catch turns into a skipped file.
				if (style.equalsIgnoreCase("Bold Oblique")) {
					fontInfo.fileBoldItalic = ttfFile;
				} else if (style.equalsIgnoreCase("Bold Italic")) {
					fontInfo.fileBoldItalic = ttfFile;
				} else if (style.equalsIgnoreCase("Regular")) {
					fontInfo.fileRegular = ttfFile;
				} else if (style.equalsIgnoreCase("Bold")) {
					fontInfo.fileBold = ttfFile;
				} else if (style.equalsIgnoreCase("Oblique")) {
					fontInfo.fileItalic = ttfFile;
				} else if (style.equalsIgnoreCase("Italic")) {
					fontInfo.fileItalic = ttfFile;
				} else if (style.isEmpty()) {
					fontInfo.fileRegular = ttfFile;
				} else {
					
					// Any other style, such as "Medium" in family "Roboto", becomes its own family
					// "Roboto Medium" with that file as regular.
					FontFamilyInfo subFontInfo = new FontFamilyInfo();
					subFontInfo.familyName = family + " " + style;
					subFontInfo.type = FontType.UNKNOWN;
					subFontInfo.fileRegular = ttfFile;
					fontMap.put(subFontInfo.familyName, subFontInfo);
					
					// The base entry was only just created for this file if it has no files, so it
					// is dropped. A later file of that family creates it again.
					if (!fontInfo.hasOneFile()) {
						fontMap.remove(family);
					}
				}
			} catch (Exception e) {}
		}
		// The map's value view is returned and cached as is.
		return fontMap.values();
	}
	
	public Collection<FontFamilyInfo> getFontFamilyInfosFromFontFilesDir(File dir) {
		synchronized (cache) {
			final String cacheName = "fontFamilyInfosFromFontFilesDir:" + dir.getPath();
			@SuppressWarnings("unchecked")
			Collection<FontFamilyInfo> fontInfos = (Collection<FontFamilyInfo>) cache.get(cacheName);
			
			if (fontInfos == null) {
				fontInfos = readFontFamilyInfosFromFontFilesDir(dir);
				cache.put(cacheName, fontInfos);
			}
			
			return fontInfos;
		}
	}
	
	public List<FontFamilyInfo> getAllFontFamilyInfos() {
		
		List<FontFamilyInfo> list = new ArrayList<FontFamilyInfo>();
		list.addAll(getStdFontFamilyInfos());
		
		for (File fontDir : fontsDirs) {
			list.addAll(readFontFamilyInfos(fontDir));
		}
		
		for (File fontFilesDir : fontFilesDirs) {
			list.addAll(getFontFamilyInfosFromFontFilesDir(fontFilesDir));
		}
		
		return list;
	}			

	public List<FontFamilyInfo> getAllFontFamilyInfos(FontType type) {
		List<FontFamilyInfo> fontInfos = getAllFontFamilyInfos();
		// A null type means no filtering; otherwise families are compared by enum identity.
		if (type == null) {
			return fontInfos;
		}
		return fontInfos.stream().filter(e -> e.type == type).collect(Collectors.toList());
	}

	public FontFamilyInfo getOneFontFamilyInfo(FontType ...types) {
		// Types are tried in the given order. Because the standard families are always listed
		// first, SERIF, SANS and MONO always return Times, Helvetica and Courier. With no types
		// given the result is null.
		for (FontType type : types) {
			List<FontFamilyInfo> infos = getAllFontFamilyInfos(type);
			if (infos.size() > 0) {
				return infos.get(0);
			}
		}
		return null;
	}

	/**
	 * Measuring the string throws for characters the font cannot handle; any exception counts as
	 * unsupported.
	 */
	public static boolean allCharsSupportedByFont(PDFont font, String text) {
		try {
			font.getStringWidth(text);
			return true;
		} catch (Exception e) {}
		return false;
	}

	public FontFamilyInfo getSupportedFontFamilyInfo(FontType fontType, String text) {
		// Families with files are loaded into a temporary document for each test, so a long list
		// can be slow. A null type tests all families.
		Collection<FontFamilyInfo> fontInfos = getAllFontFamilyInfos(fontType);
		for (FontFamilyInfo fontInfo : fontInfos) {
			if (fontInfo.supportsAllChars(text)) {
				return fontInfo;
			}
		}
		return null;
	}

	public FontFamilyInfo getSupportedFontFamilyInfo(FontType fontType, String text, boolean fallbackToSans) {
		FontFamilyInfo fi = getSupportedFontFamilyInfo(fontType, text);
		// Retries with sans only when nothing matched and the requested type was not already SANS.
		// For example, MONO text that no monospace family covers is tried again against sans
		// families.
		if (fi == null && fallbackToSans && fontType != FontType.SANS) {
			fi = getSupportedFontFamilyInfo(FontType.SANS, text);
		}
		return fi;
	}

	public FontFamilyInfo getFontFamilyInfo(String familyName) {
		List<FontFamilyInfo> infos = getAllFontFamilyInfos();
		for (FontFamilyInfo fi : infos) {
			// Case-insensitive and first match wins. A null argument throws NullPointerException.
			if (familyName.equalsIgnoreCase(fi.familyName)) {
				return fi;
			}
		}
		return null;
	}

	public FontInfo getFontInfo(String fontName) {
		List<FontInfo> infos = getAllFontInfos();
		for (FontInfo fi : infos) {
			// Matches the PostScript name or the name derived from family and style, ignoring
			// case.
			if (fontName.equalsIgnoreCase(fi.name)) {
				return fi;
			}
		}
		return null;
	}

}
