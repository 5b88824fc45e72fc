package org.brarilio.commons.misc;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Helper class for PDF documents providing useful functions for PDFBox
 * and generic PDF knowledge.
 */
public class PdfHelper {

	/**
	 * Encodes the given text using the PDF hex-stream encoding. Many
	 * PDF text fields are encoded this way into an escaped string representation.
	 *
	 * @param str The text to encode, null is treated as empty text.
	 * @return The hex string enclosed in angle brackets.
	 */
	public static String toHexStream(String str) {
		str = (str == null) ? "" : str;
		// COSString returns bare hex digits; the angle brackets make it a PDF hex string literal,
		// e.g. "AB" becomes "<4142>".
		return "<" + new COSString(str).toHexString() + ">";
	}

	/**
	 * Walk all objects recursively on the given document/COS model object
	 * tree and call-back the consumer for every visited object.
	 * <p>
	 * Note that a single object may be called back multiple times if it is
	 * referenced multiple times from different instances.
	 * 
	 * @param visitedObjects Internal usage: stores visited objects to prevent
	 *   loops in recursion.
	 * @param base This is the next object to process.
	 * @param consumer This is called for every visited object.
	 */
	public static void walkObjects(HashSet<COSBase> visitedObjects, COSBase base, Consumer<COSBase> consumer) {

		// prevent circle reference problems
		if ( visitedObjects.contains(base) ) {
			return;
		}
		// Marking before recursing stops cycles, such as a page's /Parent leading back to its
		// /Kids, from recursing forever.
		visitedObjects.add(base);

		// callback on next object
		consumer.accept(base);
		
		// handle dict like object as well as array/object
		if ( base instanceof COSDictionary ) {
			COSDictionary dict = (COSDictionary)base;
			Set<COSName> keys = dict.keySet();
			for ( COSName name : keys ) {
				COSBase item = dict.getItem(name);
				walkObjects(visitedObjects, item, consumer);
			}
		}
		// array
		else if ( base instanceof COSArray ) {
			COSArray arr = (COSArray)base;
			for ( int i = 0; i < arr.size(); i++ ) {
				walkObjects(visitedObjects, arr.get(i), consumer);
			}
		}
		// objects
		else if ( base instanceof COSObject) {
			COSObject obj = (COSObject)base;
			// An indirect reference reaches the consumer itself and then again through its
			// resolved target, so both the COSObject and the object it points to are reported.
			walkObjects(visitedObjects, obj.getObject(), consumer);
		}
		
		// all other objects are single entries that cannot be walked

	}
	
	/**
	 * Each call uses its own visited set, so separate walks never share state.
	 */
	public static void walkObjects(COSBase base, Consumer<COSBase> consumer) {
		// start walking - create empty visited object cache
		HashSet<COSBase> visitedObjects = new HashSet<COSBase>();
		walkObjects(visitedObjects, base, consumer);
	}

	public static void walkObjects(PDDocument doc, Consumer<COSBase> consumer) {
		// Only objects reachable from the catalog are visited; entries hanging off the trailer
		// alone, such as the info dictionary, are not.
		walkObjects(doc.getDocumentCatalog().getCOSObject(), consumer);
	}
}
