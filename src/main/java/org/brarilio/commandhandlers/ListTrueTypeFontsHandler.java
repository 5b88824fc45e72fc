/*
 * Lists the fonts that FontManager finds in the command's directories. For each font it writes the
 * name, family, style and absolute file path to outputFile. The extension picks the format,
 * ignoring case: .json gives a pretty-printed array of objects, .csv gives tab-separated lines.
 * Any other extension writes nothing and only prints a message to stderr.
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

public class ListTrueTypeFontsHandler extends CommandHandler {

    @Override
    protected void doRun() throws Exception {
        File outputFile = new File(cmdObjEx.getString("outputFile"));

        ArrayList<String> fontFilesDirs = new ArrayList<>();
        // Directories are gathered from both the fontFilesDir and fontFilesDirs keys; each element
        // is read as a string.
        fontFilesDirs.addAll(cmdObjEx.getMultiple("fontFilesDir", "fontFilesDirs",
            e -> e.getAsString()));

        FontManager fontHelper = new FontManager();
        for (String fontFilesDir : fontFilesDirs)
            fontHelper.addFontFilesDir(new File(fontFilesDir));

        List<FontManager.FontInfo> fontInfos = fontHelper.getAllFontInfos(true);

        if (outputFile.getPath().toLowerCase().endsWith(".json")) {
            JsonArray array = new JsonArray();
            for (FontManager.FontInfo fi : fontInfos) {
                JsonObject o = new JsonObject();
                o.addProperty("name", fi.getName());
                o.addProperty("family", fi.getFamily());
                o.addProperty("style", fi.getStyle());
                // Backslashes become forward slashes, so paths take one form in the output on
                // every platform.
                o.addProperty("file", fi.getFile().getAbsolutePath().replace('\\', '/'));
                array.add(o);
            }

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String json = gson.toJson(array);

            FileUtils.writeStringToFile(outputFile, json, "UTF-8", false);
        } else if (outputFile.getPath().toLowerCase().endsWith(".csv")) {
            // Despite the .csv extension, fields are tab-separated. A newline goes only between
            // records, so the file has no trailing newline.
            StringBuilder sb = new StringBuilder();
            for (FontManager.FontInfo fi : fontInfos) {
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(fi.getName()).append("\t");
                sb.append(fi.getFamily()).append("\t");
                sb.append(fi.getStyle()).append("\t");
                sb.append(fi.getFile().getAbsolutePath().replace('\\', '/'));
            }
            // The false argument means overwrite rather than append; the JSON branch does the
            // same.
            FileUtils.writeStringToFile(outputFile, sb.toString(), "UTF-8", false);
        } else {
            System.err.println("Output file type not supported");
        }
    }
}
