package org.brarilio.commons.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Determines the skew angle of a scanned image and rotates images.
 * Hands on to Tess4J's jdeskew.
 */
public class ImageDeskew {

    private com.recognition.software.jdeskew.ImageDeskew deskew;

    public ImageDeskew(BufferedImage image) {
        this.deskew = new com.recognition.software.jdeskew.ImageDeskew(image);
    }

    /**
     * @return The skew angle of the image in degrees.
     */
    public double getSkewAngle() {
        return deskew.getSkewAngle();
    }

    /**
     * Rotates the image by the given angle in degrees about its centre.
     * The result keeps the size and type of the image; what the rotation uncovers is white.
     */
    public static BufferedImage rotateImage(BufferedImage image, double angle) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The new image shares the source's colour model and a raster of the same size, so the
        // result keeps its pixel layout and type.
        BufferedImage rotated = new BufferedImage(image.getColorModel(),
                image.getRaster().createCompatibleWritableRaster(width, height), image.isAlphaPremultiplied(), null);
        Graphics2D g = rotated.createGraphics();
        g.setColor(Color.WHITE);
        // Filling first makes the corners that the rotation leaves uncovered white instead of
        // zero-valued pixels.
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Turns about the centre; because the canvas keeps its size, anything rotated past the
        // edges is clipped.
        g.rotate(Math.toRadians(angle), width / 2.0, height / 2.0);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rotated;
    }
}
