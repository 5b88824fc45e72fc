/*
 * Chooses and loads a PDF font for a document from command options read in the constructor.
 * loadFont registers the configured directories with a fresh FontManager and then tries the
 * explicit file, then the named font, then the family. It drops to a standard default font when
 * nothing fits. setText should be called before loadFont when the font must cover particular
 * characters, because the name fallback and the family search use the text.
 */
package org.brarilio.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.brarilio.commons.tools.FontManager;

/**
 * Loads fonts into a PDF document.
 *
 */
public class PdfFontLoader {

    private PDDocument doc;

    private String text;

    private String fontWeight;
    private String fontStyle;
    private String fontFamily;
    private String fontFile;
    private String fontName;
    private List<String> fontFilesDirs;
    private List<String> fontsDirs;

    /**
     * Options absent from the command get defaults: weight and style "normal", family "sans", and
     * no file or name. Each directory list accepts both a single-string key and an array key.
     */
    public PdfFontLoader(PDDocument doc, JsonObjectEx cmdObjEx) {
        this.doc = doc;

        fontWeight = cmdObjEx.getString("fontWeight", "normal");
        fontStyle = cmdObjEx.getString("fontStyle", "normal");
        fontFamily = cmdObjEx.getString("fontFamily", "sans");
        fontFile = cmdObjEx.getString("fontFile", null);
        fontName = cmdObjEx.getString("fontName", null);

        fontFilesDirs = new ArrayList<>();
        fontFilesDirs.addAll(cmdObjEx.getMultiple("fontFilesDir", "fontFilesDirs", e -> e.getAsString()));

        fontsDirs = new ArrayList<>();
        fontsDirs.addAll(cmdObjEx.getMultiple("fontsDir", "fontsDirs", e -> e.getAsString()));
    }

    /**
     * @param text The text that should be supported by this font.
     */
    public void setText(String text) {
        this.text = text;
    }

    public PDFont loadFont() throws IOException {
        // Only the words bold, italic or oblique, ignoring case, set these flags, so a weight of
        // "700" loads the regular face.
        boolean isBold = fontWeight.equalsIgnoreCase("bold");
        boolean isItalic = fontStyle.equalsIgnoreCase("italic") || fontStyle.equalsIgnoreCase("oblique");

        FontManager fontManager = new FontManager();

        for (String e : fontsDirs) {
            fontManager.addFontsDir(new File(e));
        }

        for (String e : fontFilesDirs) {
            fontManager.addFontFilesDir(new File(e));
        }

        // An empty fontFile counts as absent, but fontName is checked only for null. An empty name
        // still enters the name branch and skips the family search.
        if (fontFile != null && !fontFile.isEmpty()) {
            // Use the provided font file.
            return FontManager.loadFont(doc, new File (fontFile));
        }

        if (fontName != null) {
            // Use the provided font by name.
            FontManager.FontInfo fontInfo = fontManager.getFontInfo(fontName);
            if (fontInfo != null) {
                // Font found.
                return FontManager.loadFont(doc, fontInfo.getFile());
            }

            PDFont stdFont = FontManager.getStdFont(fontName);
            if (stdFont != null) {
                // Standard font found.
                return stdFont;
            }

            // No font found. Fall back to default sans font.
            FontManager.FontFamilyInfo fontFamInfo =
                    fontManager.getSupportedFontFamilyInfo(FontManager.FontType.SANS, text, false);
            if (fontFamInfo != null) {
                return fontFamInfo.loadFont(doc, isBold, isItalic);
            } else {
                return FontManager.getDefaultStdFont(isBold, isItalic);
            }
        }

        // Find a suitable font from the provided family.
        FontManager.FontFamilyInfo fontInfo = fontManager.getFontFamilyInfo(fontFamily);
        // A family that is not registered by name is mapped to a font type, with SANS as the
        // fallback. With non-empty text the search asks for a family that supports that text;
        // otherwise any family of that type or of SANS is taken.
        if (fontInfo == null) {
            FontManager.FontType ft = FontManager.FontType.forName(fontFamily, FontManager.FontType.SANS);
            if (text != null && !text.isEmpty()) {
                fontInfo = fontManager.getSupportedFontFamilyInfo(ft, text, true);
            } else {
                fontInfo = fontManager.getOneFontFamilyInfo(new FontManager.FontType[]{ft, FontManager.FontType.SANS});
            }
        }

        if (fontInfo == null) {
            return FontManager.getDefaultStdFont(isBold, isItalic);
        }

        return fontInfo.loadFont(doc, isBold, isItalic);
    }

}
