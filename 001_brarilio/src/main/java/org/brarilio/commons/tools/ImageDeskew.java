package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;

import net.sourceforge.tess4j.util.ImageHelper;

/**
 * Determines the skew angle of a scanned image and rotates images.
 * Hands on to Tess4J's jdeskew and ImageHelper.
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
     * Rotates the image by the given angle in degrees.
     */
    public static BufferedImage rotateImage(BufferedImage image, double angle) {
        return ImageHelper.rotateImage(image, angle);
    }
}
