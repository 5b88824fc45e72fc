/*
 * Wraps text as an angle-bracketed PDF hex string through PDFBox's COSString; null becomes empty.
 */
package org.brarilio.commons.misc;

import org.apache.pdfbox.cos.COSString;

public class PdfHelper {

    public static String toHexStream(String str) {
        str = (str == null) ? "" : str;
        return "<" + new COSString(str).toHexString() + ">";
    }

}
