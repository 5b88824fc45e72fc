/*
 * Holds a page width, height and landscape flag, read from and printed as text such as 210x297
 * portrait. The flag does not swap width and height.
 */
package org.brarilio.commons.misc;

public class PageFormat {

    private int width;
    private int height;
    boolean landscape;

    public static final PageFormat DEFAULT_PAGE_FORMAT = new PageFormat(210, 297, false);

    public PageFormat(int width, int height, boolean landscape) {
        this.width = width;
        this.height = height;
        this.landscape = landscape;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isLandscape() {
        return landscape;
    }

    /**
     * Expects a width, x, a height, a space, then an orientation: 210x297 landscape gives 210,
     * 297, true, and any word other than landscape means portrait. Null, a missing space or a
     * missing x gives the default, while non-numeric sizes throw NumberFormatException.
     */
    public static PageFormat parseString(String format) {
        if (format != null) {
            var space = format.indexOf(' ');
            if (space != -1) {
                var sizePart = format.substring(0, space);
                var x = sizePart.indexOf('x');
                if (x != -1) {
                    var width = Integer.parseInt(sizePart.substring(0, x));
                    var height = Integer.parseInt(sizePart.substring(x + 1));
                    var orientationPart = format.substring(space + 1).trim();
                    var landscape = orientationPart.equalsIgnoreCase("landscape");
                    return new PageFormat(width, height, landscape);
                }
            }
        }
        return DEFAULT_PAGE_FORMAT;
    }

    @Override
    public String toString() {
        // The output has the form parseString accepts, so parsing it gives back the same values.
        return width + "x" + height + " " + (landscape ? "landscape" : "portrait");
    }

}
