/*
 * Draws one line of text onto an existing PDF page as a semi-transparent stamp, placed at one of
 * nine anchor points of a 3×3 grid, with optional rotation and millimetre margins. Callers set the
 * font, size, color, alpha, angle, position and text through the setters, then call processPage
 * for each page. processPage first replaces characters the font cannot encode and keeps the result
 * in internalText. It then appends a content stream whose text matrix comes from getTextMatrix,
 * which measures internalText and the page box to place and rotate the origin. The static helpers
 * convert units, map position names to codes and pick default angles.
 */
package org.brarilio.commons.tools;

import java.awt.Color;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

public class PdfPageTextStamper {
    /**
     * Position codes run through the left column as 0–2, the center column as 3–5 and the right
     * column as 6–8, bottom to top within each column; getTextMatrix compares against these
     * values.
     */
    public static final int POS_BOTTOM_LEFT = 0;
    public static final int POS_MIDDLE_LEFT = 1;
    public static final int POS_TOP_LEFT = 2;

    public static final int POS_BOTTOM_CENTER = 3;
    public static final int POS_MIDDLE_CENTER = 4;
    public static final int POS_TOP_CENTER = 5;

    public static final int POS_BOTTOM_RIGHT = 6;
    public static final int POS_MIDDLE_RIGHT = 7;
    public static final int POS_TOP_RIGHT = 8;

    protected PDFont font = PDType1Font.HELVETICA_BOLD; // font used to create text, can be changed
    protected int position = POS_MIDDLE_CENTER;
    /**
     * Rotation in degrees, applied through Matrix.rotate; NaN selects defaultAngleByPosition, so
     * middle-left and middle-right stamps run vertically unless an angle is set.
     */
    protected double angle = Double.NaN;
    protected String text = "PLEASE CHANGE";
    /**
     * Font-safe copy of text built by processPage; getTextMatrix measures this value, so it only
     * holds the current text once processPage has started.
     */
    protected String internalText;
    protected double fontSize = 20; // in pt
    /**
     * Fill opacity from 0 (invisible) to 1 (opaque); setAlpha clamps it, and setColor may
     * overwrite it from the alpha part of a color string.
     */
    protected double alpha = 0.5;

    protected Color color = Color.RED;

    /**
     * Margins from the page edge in millimetres, converted with mmToPt; each is applied only on an
     * axis where the stamp is aligned to an edge, not where it is centered.
     */
    protected double spaceX = 0; //mm
    protected double spaceY = 0; //mm

    public PDFont getFont() {
        return font;
    }

    public void setFont(PDFont font) {
        // A null font is ignored and the previous font stays in use.
        if (font != null) {
            this.font = font;
        }
    }

    public int getPos() {
        return position;
    }

    public void setPos(int pos) {
        this.position = pos;
    }

    /**
     * Equivalent to
     * <code>
     * setPos(positionByName(name));
     * </code>
     * @param name position by name, e.g. "top-right" or 2
     */
    public void setPos(String name) {
        // Unknown names fall back to middle-center; a null name makes positionByName throw.
        position = positionByName(name);
    }

    public double getAngle() {
        return angle;
    }

    /**
     * When NaN, the default angle is used.
     */
    public void setAngle(double angle) {
        this.angle = angle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = fontSize;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        // Clamps to [0, 1]: e.g. 1.7 becomes 1 and -0.2 becomes 0.
        if (alpha > 1) {
            alpha = 1;
        }
        if (alpha < 0) {
            alpha = 0;
        }
        this.alpha = alpha;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Set color from string.
     * <ul>
     *     <li>#RRGGBB or #RRGGBBAA
     *     <li>rgba(220, 0, 0, 0.5)
     *     <li>rgb(220, 0, 0)
     * </ul>
     */
    public void setColor(String str) {
        // Each branch assigns color and alpha only after all components have parsed. Malformed
        // input, such as short hex, missing tokens, non-numbers or components over 255 that Color
        // rejects, is swallowed by the catch and leaves both unchanged. Strings that match no
        // prefix are ignored as well.
        if (str == null) {
            return;
        }
        int r = 0;
        int g = 0;
        int b = 0;
        int a = -1;
        try {
            if (str.startsWith("#")) {
                r = Integer.parseInt(str.substring(1, 3), 16);
                g = Integer.parseInt(str.substring(3, 5), 16);
                b = Integer.parseInt(str.substring(5, 7), 16);
                if (str.length() > 7) {
                    // Eight hex digits carry alpha: "#FF000080" gives 128/255 ≈ 0.50. Any length
                    // over 7 takes this path, so an 8-character string fails in substring and
                    // changes nothing.
                    a = Integer.parseInt(str.substring(7, 9), 16);
                }
                color = new Color(r, g, b);
                if (a >= 0) {
                    alpha = (double) a / 255;
                }
            } else if (str.startsWith("rgba")) {
                str = str.replace("rgba", "");
                str = str.replace("(", "");
                str = str.replace(")", "");
                StringTokenizer tok = new StringTokenizer(str.trim(), ",");
                r = Integer.parseInt(tok.nextToken().trim());
                g = Integer.parseInt(tok.nextToken().trim());
                b = Integer.parseInt(tok.nextToken().trim());
                // Fractional alpha is rounded to a byte: 0.5 × 255 + 0.5 = 128.0, so alpha becomes
                // 128/255 ≈ 0.502 rather than exactly 0.5.
                a = (int)(Double.parseDouble(tok.nextToken().trim()) * 255 + 0.5);
                color = new Color(r, g, b);
                alpha = (double) a / 255;
            } else if (str.startsWith("rgb")) {
                str = str.replace("rgb", "");
                str = str.replace("(", "");
                str = str.replace(")", "");
                StringTokenizer tok = new StringTokenizer(str.trim(), ",");
                r = Integer.parseInt(tok.nextToken().trim());
                g = Integer.parseInt(tok.nextToken().trim());
                b = Integer.parseInt(tok.nextToken().trim());
                color = new Color(r, g, b);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replace each character not supported by the font with '?'.
     */
    public static String transformText(PDFont font, String str) {
        // Walks by code point rather than by char, so a surrogate pair is tested and replaced as
        // one character. The font signals a code point it cannot encode by throwing from
        // getStringWidth, which turns that code point into a single '?'. A null str throws.
        int i = 0;
        StringBuilder sb = new StringBuilder();
        StringBuilder sbc = new StringBuilder();
        while (i < str.length()) {
            sbc.setLength(0);
            int c = str.codePointAt(i);
            sbc.appendCodePoint(c);
            try {
                font.getStringWidth(sbc.toString());
                sb.appendCodePoint(c);
            } catch (Exception e) {
                sb.append("?");
            }
            i += Character.charCount(c);
        }

        return sb.toString();
    }

    /**
     * Add stamper to page.
     * @param doc document
     * @param page page
     */
    public void processPage(PDDocument doc, PDPage page) throws IOException {
        // internalText must be set before getTextMatrix below, which measures it.
        internalText = transformText(font, text);
        // APPEND keeps the existing page content and draws on top of it; the middle true
        // compresses the new stream, and the last true wraps the existing content in save/restore
        // so transforms or colors it leaves set do not leak into the stamp.
        PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true);

        // Opacity goes through an extended graphics state; the non-stroking constant applies to
        // fills, which is how showText paints glyphs by default.
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        gs.setNonStrokingAlphaConstant((float)alpha);
        cs.setGraphicsStateParameters(gs);

        cs.setNonStrokingColor(color);

        cs.beginText();
        cs.setFont(font, (float)fontSize);
        cs.setTextMatrix(getTextMatrix(page));
        cs.showText(internalText);
        cs.endText();
        cs.close();
    }

    public double getSpaceX() {
        return spaceX;
    }

    public void setSpaceX(double spaceX) {
        this.spaceX = spaceX;
    }

    public double getSpaceY() {
        return spaceY;
    }

    public void setSpaceY(double spaceY) {
        this.spaceY = spaceY;
    }

    protected Matrix getTextMatrix(PDPage page) throws IOException {
        Matrix m = Matrix.getTranslateInstance(0, 0);

        // For example, middle-left with a NaN angle yields 90°, which is π/2 radians.
        double angle = Double.isNaN(this.angle) ? defaultAngleByPosition(position) : this.angle;
        double angleRad = angle * Math.PI / 180;

        // measure text size
        double tw = font.getStringWidth(internalText) / 1000 * fontSize;
        // getStringWidth returns 1/1000 text-space units, so 5000 units at 20 pt is 100 pt wide.
        // The height is the font descriptor's cap height, so descenders are not counted.
        double th = font.getFontDescriptor().getCapHeight() / 1000 * fontSize;
        double twh = tw / 2;
        double thh = th / 2;
        double pw = page.getBBox().getWidth();
        double ph = page.getBBox().getHeight();
        double pwh = pw / 2;
        double phh = ph / 2;

        // Half-extents turned by the angle give the offset of the text's center from its origin
        // after rotation, used to center on an axis. At 0° they reduce to tw/2 and th/2; at 90°,
        // twha = -th/2 and thha = tw/2.
        double twha = twh * Math.cos(angleRad) - thh * Math.sin(angleRad);
        double thha = thh * Math.cos(angleRad) + twh * Math.sin(angleRad);

        double ix; // in pt, text origin, absolute PDF coordinates
        double iy;

        double sx = mmToPt(spaceX);
        double sy = mmToPt(spaceY);

        // position by alignment, including margins
        if (position == POS_BOTTOM_LEFT) {
            // Edge alignments shift the origin by the parts of the rotated box that would stick
            // out past the edge; halfSin clamps to zero so only sides reaching beyond the origin
            // count. At 0° bottom-left gives ix = sx and iy = sy. At 90°, ix = th + sx, because
            // the upturned glyphs extend left of the baseline by the cap height.
            ix = 0
                    + tw * halfSin(angleRad, -1)
                    + th * halfSin(angleRad, 0)
                    + sx;
            iy = 0
                    + th * halfSin(angleRad, -1)
                    + tw * halfSin(angleRad, -2)
                    + sy;
        } else if (position == POS_MIDDLE_LEFT) {
            ix = 0
                    + tw * halfSin(angleRad, -1)
                    + th * halfSin(angleRad, 0)
                    + sx;
            // Vertically centered: at the default middle-left angle of 90°, thha = tw/2, so iy =
            // ph/2 − tw/2 and the upward-running text is centered on the page height; no sy margin
            // applies.
            iy = phh - thha;
        } else if (position == POS_TOP_LEFT) {
            ix = 0
                    + tw * halfSin(angleRad, -1)
                    + th * halfSin(angleRad, 0)
                    + sx;
            // Top alignment lowers the origin by the rotated box's height above it; at 0° this is
            // iy = ph − th − sy, which puts the cap tops at the margin.
            iy = ph
                    - th * halfSin(angleRad, 1)
                    - tw * halfSin(angleRad, 0)
                    - sy;
        } else if (position == POS_BOTTOM_CENTER) {
            ix = pwh - twha;
            iy = 0
                    + th * halfSin(angleRad, -1)
                    + tw * halfSin(angleRad, -2)
                    + sy;
        } else if (position == POS_MIDDLE_CENTER) {
            ix = pwh - twha;
            iy = phh - thha;
        } else if (position == POS_TOP_CENTER) {
            ix = pwh - twha;
            iy = ph
                    - th * halfSin(angleRad, 1)
                    - tw * halfSin(angleRad, 0)
                    - sy;
        } else if (position == POS_BOTTOM_RIGHT) {
            // At 0°, ix = pw − tw − sx. At the middle-right default of −90°, ix = pw − th − sx,
            // since downward-running glyphs extend right of the baseline by the cap height.
            ix = pw
                    - tw * halfSin(angleRad, 1)
                    - th * halfSin(angleRad, -2)
                    - sx;
            iy = 0
                    + th * halfSin(angleRad, -1)
                    + tw * halfSin(angleRad, -2)
                    + sy;
        } else if (position == POS_MIDDLE_RIGHT) {
            ix = pw
                    - tw * halfSin(angleRad, 1)
                    - th * halfSin(angleRad, -2)
                    - sx;
            iy = phh - thha;
        } else if (position == POS_TOP_RIGHT) {
            ix = pw
                    - tw * halfSin(angleRad, 1)
                    - th * halfSin(angleRad, -2)
                    - sx;
            iy = ph
                    - th * halfSin(angleRad, 1)
                    - tw * halfSin(angleRad, 0)
                    - sy;
        } else {
            // Any other code is placed like middle-center.
            ix = pwh - twha;
            iy = phh - thha;
        }

        // Translating first and then rotating turns the text about its own origin at (ix, iy)
        // instead of about the page corner.
        m.translate((float)ix, (float)iy);
        m.rotate(angleRad);
        return m;
    }

    /**
     * Returns max(0, sin(rad + shift·π/2)): shift 0 gives the positive part of sin, 1 of cos, −1
     * of −cos and −2 of −sin. E.g. halfSin(π/2, 0) = 1 and halfSin(0, −1) = 0.
     */
    public static double halfSin(double rad, int shift) {
        double val = Math.sin(rad + shift * Math.PI / 2);
        if (val < 0) {
            val = 0;
        }
        return val;
    }

    /**
     * Case-insensitive. Numeric names count across rows from top-left "0" to bottom-right "8", an
     * order unlike the POS_ values, e.g. "2" gives POS_TOP_RIGHT, whose value is 8. A null name
     * throws, and anything unmatched gives middle-center.
     */
    public static int positionByName(String name) {
        name = name.toLowerCase();
        if (
                name.equals("top-left") ||
                name.equals("0")
                ) {
            return POS_TOP_LEFT;
        } else if (
                name.equals("middle-left") ||
                name.equals("3")
                ) {
            return POS_MIDDLE_LEFT;
        } else if (
                name.equals("bottom-left") ||
                name.equals("6")
                ) {
            return POS_BOTTOM_LEFT;
        } else if (
                name.equals("top-center") ||
                name.equals("1")
                ) {
            return POS_TOP_CENTER;
        } else if (
                name.equals("middle-center") ||
                name.equals("4")
                ) {
            return POS_MIDDLE_CENTER;
        } else if (
                name.equals("bottom-center") ||
                name.equals("7")
                ) {
            return POS_BOTTOM_CENTER;
        } else if (
                name.equals("top-right") ||
                name.equals("2")
                ) {
            return POS_TOP_RIGHT;
        } else if (
                name.equals("middle-right") ||
                name.equals("5")
                ) {
            return POS_MIDDLE_RIGHT;
        } else if (
                name.equals("bottom-right") ||
                name.equals("8")
                ) {
            return POS_BOTTOM_RIGHT;
        }
        return POS_MIDDLE_CENTER;
    }

    /**
     * One millimetre is 72/25.4 ≈ 2.83465 pt, so a 10 mm margin becomes 28.35 pt.
     */
    public static double mmToPt(double mm) {
        return mm * 2.83465;
    }

    public static double ptToMm(double pt) {
        return pt / 2.83465;
    }

    /**
     * Middle-left text reads upward along the left edge and middle-right text downward along the
     * right edge; every other position stays horizontal.
     */
    public static double defaultAngleByPosition(int position) {
        if (position == POS_MIDDLE_LEFT) {
            return 90;
        } else if (position == POS_MIDDLE_RIGHT) {
            return -90;
        } else {
            return 0;
        }
    }

}
