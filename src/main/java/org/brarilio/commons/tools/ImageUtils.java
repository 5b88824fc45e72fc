/*
 * Pixel-level helpers on BufferedImage: a brightness and contrast curve, two ways of whitening a
 * scan's background, an all-gray check, two gray conversions and an Otsu thresholder. One
 * background method uses fixed black and white cut-offs after the curve; the other uses the Otsu
 * threshold on luminance. Each helper reads pixels through getRGB and writes them into a new
 * image, leaving the input unmodified. The Otsu variant of removeBackground chains
 * OtsuThresholder's luminance image with the threshold it computes.
 */
package org.brarilio.commons.tools;

import java.awt.image.BufferedImage;

public class ImageUtils {
	
	/**
     * @param rgb the input color
     * @param brightness brightness shift
     * @param contrast contrast shift
     * @return 24 bit RGB value with the brightness/contrast adjusted
     */
    public static int applyBrightnessAndContrast(int rgb, int brightness, int contrast) {
	    
	    // Contrast 0 gives a factor of 1 (259·255 / 255·259). Contrast 128 gives about 2.97, so a
	    // channel of 200 becomes 2.97·72 + 128 ≈ 342 and is then clamped to 255.
	    float factor = (259f * (contrast + 255f)) / (255f * (259f - contrast));
	    int r = (rgb >> 16) & 0xff;
	    int g = (rgb >> 8) & 0xff;
	    int b = (rgb >> 0) & 0xff;

	    r = Math.round (factor * (r - 128) + 128f) + brightness;
	    g = Math.round (factor * (g - 128) + 128f) + brightness;
	    b = Math.round (factor * (b - 128) + 128f) + brightness;

	    r = Math.min (255, Math.max (0, r));
	    g = Math.min (255, Math.max (0, g));
	    b = Math.min (255, Math.max (0, b));

	    // The result has no alpha bits; only the 24 RGB bits are rebuilt.
	    return (r << 16) | (g << 8) | (b << 0);
    }
	
	public static BufferedImage removeBackground(BufferedImage bim, int brightness, int contrast, int t_black, int t_white) {
		
		// Gray input stays gray, and anything else becomes opaque RGB, so alpha is dropped.
		int type = bim.getType() == BufferedImage.TYPE_BYTE_GRAY ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
		BufferedImage dest = new BufferedImage(bim.getWidth(), bim.getHeight(), type);
		
		for (int y=0, h=bim.getHeight(); y<h; y++) {
			for (int x=0, w=bim.getWidth(); x<w; x++) {
				int rgb = bim.getRGB(x, y);
				rgb = applyBrightnessAndContrast(rgb, brightness, contrast);
			    int r = (rgb >> 16) & 0xff;
			    int g = (rgb >> 8) & 0xff;
			    int b = (rgb >> 0) & 0xff;
				// A pixel snaps to black or white only when all three channels pass the cut-off;
				// otherwise it keeps its adjusted color.
				if (r < t_black && g < t_black && b < t_black) {
					dest.setRGB(x, y, 0x000000);
				} else if (r > t_white && g > t_white && b > t_white) {
					dest.setRGB(x, y, 0xffffff);
				} else {
					dest.setRGB(x, y, (r << 16) | (g << 8) | (b << 0));
				}				
			}
		}
		return dest;
	}
	
	public static BufferedImage removeBackground(BufferedImage bim) {
		// Calculate otsu threshold
		OtsuThresholder ot = new OtsuThresholder(bim);
		// calcThreshold must run before the gray image is used here, because it also fills the
		// histogram that the threshold is derived from.
		int th = ot.calcThreshold();
		BufferedImage grey = ot.getGrayImage();
		
		int type = bim.getType() == BufferedImage.TYPE_BYTE_GRAY ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
		BufferedImage dest = new BufferedImage(bim.getWidth(), bim.getHeight(), type);
		
		for (int y=0, h=bim.getHeight(); y<h; y++) {
			for (int x=0, w=bim.getWidth(); x<w; x++) {
				// Masking keeps the blue byte, which in a gray image equals the gray level.
				int rgb = grey.getRGB(x, y) & 0xff; 
				// Pixels brighter than the threshold become white, and all others keep their
				// original color, alpha included.
				if (rgb > th) {
					dest.setRGB(x, y,0xffffff);
				} else {
					dest.setRGB(x, y, bim.getRGB(x, y));
				}
			}
		}
		return dest;
	}	
	
	/**
	 * Checks if all pixels of the image are gray
	 */
	public static boolean isAllGray(BufferedImage bim) {
		for (int y=0, h=bim.getHeight(); y<h; y++) {
			for (int x=0, w=bim.getWidth(); x<w; x++) {
				int rgb = bim.getRGB(x, y);
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				// Returns false at the first pixel whose channels differ; an empty image returns
				// true.
				if (r == g && r == b) {
				} else {
					return false;
				}
			}
		}
		return true;
	}
	
	public static BufferedImage toGray(BufferedImage bim) {
		
		BufferedImage grayImg = new BufferedImage(bim.getWidth(), bim.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		for (int y=0, h=bim.getHeight(); y<h; y++) {
			for (int x=0, w=bim.getWidth(); x<w; x++) {
				int rgb = bim.getRGB(x, y);
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				// Unweighted average, so pure red (255,0,0) becomes 85.
				int grayLevel = (r + g + b) / 3;
				int gray = (grayLevel << 16) + (grayLevel << 8) + grayLevel;
				grayImg.setRGB(x, y, gray);
			}
		}
		return grayImg;
	}
	
	public static BufferedImage toGrayWithLuminance(BufferedImage bim) {
		
		BufferedImage grayImg = new BufferedImage(bim.getWidth(), bim.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

		for (int y=0, h=bim.getHeight(); y<h; y++) {
			for (int x=0, w=bim.getWidth(); x<w; x++) {
				int rgb = bim.getRGB(x, y);
				int r = (rgb >> 16) & 0xff;
				int g = (rgb >> 8) & 0xff;
				int b = rgb & 0xff;
				// Rec. 601 luma weights, so pure red becomes 76 and pure green 149.
				int grayLevel = (int)(0.299*r + 0.587*g + 0.114*b);
				grayLevel = Math.min(grayLevel, 255);
				int gray = (grayLevel << 16) + (grayLevel << 8) + grayLevel;
				grayImg.setRGB(x, y, gray);
			}
		}
		return grayImg;
	}
		
	/**
	 * Create it, call calcThreshold, then read the threshold, histogram or mono image; before that
	 * call the threshold is 0 and the histogram is all zeros.
	 */
	public static class OtsuThresholder {
		
	    private int[] histData;
	    private int maxLevelValue;
	    private int threshold;
	    private BufferedImage bimGray;
	    /**
	     * One histogram bin per 8-bit gray level.
	     */
	    private static int MAX_VALUE = 256;
	    
	    public OtsuThresholder(BufferedImage bim) {
	    	bimGray = toGrayWithLuminance(bim);
	    	histData = new int[MAX_VALUE];
	    }

	    /**
	     * Returns the internal array, not a copy.
	     */
	    public int[] getHistData() {
	        return histData;
	    }

	    public int getMaxLevelValue() {
	        return maxLevelValue;
	    }

	    public int getThreshold() {
	        return threshold;
	    }
	    
	    public BufferedImage getGrayImage() {
	    	return bimGray;
	    }
	 
	    /**
	     * Rebuilds the histogram on each call, then picks the level that maximises Otsu's
	     * between-class variance. If half the pixels are 50 and half are 200, every t from 50 to
	     * 199 gives the same variance, and only the first counts as a new maximum, so the
	     * threshold is 50.
	     */
	    public int calcThreshold() {

	    	int ptr = 0;
	        while (ptr < histData.length) {
	        	histData[ptr++] = 0;
	        }

	    	ptr = 0;
	        maxLevelValue = 0;
	        for (int x=0, w=bimGray.getWidth(); x<w; x++) {
	        	for (int y=0, h=bimGray.getHeight(); y<h; y++) {
			        int v = 0xff & bimGray.getRGB(x, y);
			        histData[v]++;
			        if (histData[v] > maxLevelValue) {
			            maxLevelValue = histData[v];
			        }
	        	}
	        }
	 
	        //Total number of pixels
	        int total = bimGray.getWidth() * bimGray.getHeight();
	 
	        float sum = 0;
	        for (int t=0; t<MAX_VALUE; t++) sum += t * histData[t];
	 
	        float sumB = 0;
	        int wB = 0;
	        int wF = 0;
	 
	        float varMax = 0;
	        threshold = 0;
	 
	        // Each t splits the levels into background (≤ t) and foreground (> t); a later t
	        // replaces the threshold only with a strictly larger variance.
	        for (int t=0; t<MAX_VALUE ; t++) {
	            wB += histData[t];               // Weight Background
	            if (wB != 0) {
		            wF = total - wB;                 // Weight Foreground
		            // Stops once every pixel is in the background, since no split remains.
		            if (wF == 0) break;              // Check if there was no foreground pixels at this level
		            sumB += (t * histData[t]);
		            float mB = sumB / wB;            // Mean Background
		            float mF = (sum - sumB) / wF;    // Mean Foreground
		            // Calculate Between Class Variance
		            float varBetween = (float)wB * (float)wF * (mB - mF) * (mB - mF);
		            // Check if new maximum found
		            if (varBetween > varMax) {
		                varMax = varBetween;
		                threshold = t;
		            }
	            }
	        }
	        return threshold;
	    }
	    
	    /**
	     * Levels above the threshold become white and the rest black, in a 1-bit image.
	     */
	    public BufferedImage createMonoImage() {
	    	
	    	BufferedImage mono = new BufferedImage(bimGray.getWidth(), bimGray.getHeight(), BufferedImage.TYPE_BYTE_BINARY);

	        for (int x=0, w=bimGray.getWidth(); x<w; x++) {
	        	for (int y=0, h=bimGray.getHeight(); y<h; y++) {
	        			        int v = 0xff & bimGray.getRGB(x, y);	        	
	        			        v = v > threshold ? 255 : 0;
	        			        mono.setRGB(x, y, (v << 16) + (v << 8) + v);
	        	}
	        }	    	
	    	
	    	return mono;
	    }
	}	
}
