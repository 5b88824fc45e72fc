/*
 * Lists the font families found in the configured directories and writes them, sorted by family
 * name, to a JSON or tab-separated text file picked by the output extension. Two directory lists
 * are registered with one FontManager, one through addFontsDir and one through addFontFilesDir.
 * The manager then returns family entries, each with a type and flags for regular, bold, italic
 * and bold italic.
 */
package org.brarilio.commandhandlers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.brarilio.CommandHandler;
import org.brarilio.commons.tools.FontManager;

public class ListTrueTypeFontFamiliesHandler extends CommandHandler {

    @Override
    protected void doRun() throws Exception {
        final File outputFile = new File(cmdObjEx.getString("outputFile"));

        ArrayList<String> fontsDirs = new ArrayList<>();
        // Each directory list is taken from a singular and a plural key via getMultiple, with each
        // element read as a string.
        fontsDirs.addAll(cmdObjEx.getMultiple("fontsDir", "fontsDirs", e -> e.getAsString()));

        ArrayList<String> fontFilesDirs = new ArrayList<>();
        fontFilesDirs.addAll(cmdObjEx.getMultiple("fontFilesDir", "fontFilesDirs", e -> e.getAsString()));

        FontManager fontHelper = new FontManager();

        for (String fontsDir : fontsDirs) {
            fontHelper.addFontsDir(new File(fontsDir));
        }

        for (String fontFilesDir : fontFilesDirs) {
            fontHelper.addFontFilesDir(new File(fontFilesDir));
        }

        List<FontManager.FontFamilyInfo> fontInfos = fontHelper.getAllFontFamilyInfos();
        // Case-sensitive compareTo ordering puts uppercase family names before lowercase ones, so
        // "Zapf" precedes "arial".
        fontInfos.sort((a,b)->a.getFamilyName().compareTo(b.getFamilyName()));

        if (outputFile.getPath().toLowerCase().endsWith(".json")) {
            JsonArray array = new JsonArray();
            for (FontManager.FontFamilyInfo fi : fontInfos) {
                JsonObject o = new JsonObject();
                o.addProperty("family", fi.getFamilyName());
                // The type is stored as its toString text, while the four style flags stay JSON
                // booleans.
                o.addProperty("type", fi.getType().toString());
                o.addProperty("regular", fi.hasRegular());
                o.addProperty("bold", fi.hasBold());
                o.addProperty("italic", fi.hasItalic());
                o.addProperty("boldItalic", fi.hasBoldItalic());
                array.add(o);
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String json = gson.toJson(array);
            FileUtils.writeStringToFile(outputFile, json, "UTF-8", false);
        } else if (outputFile.getPath().toLowerCase().endsWith(".csv")) {
            StringBuilder sb = new StringBuilder();
            for (FontManager.FontFamilyInfo fi : fontInfos) {
                // A newline precedes every row except the first. Columns are tab-separated, and
                // the flags print as the text true or false.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(fi.getFamilyName()).append("\t");
                sb.append(fi.getType()).append("\t");
                sb.append(fi.hasRegular()).append("\t");
                sb.append(fi.hasBold()).append("\t");
                sb.append(fi.hasItalic()).append("\t");
                sb.append(fi.hasBoldItalic());
            }
            FileUtils.writeStringToFile(outputFile, sb.toString(), "UTF-8", false);
        } else {
            // Other extensions write nothing and only report on standard error.
            System.err.println("Output file type not supported");
        }

    }

}
