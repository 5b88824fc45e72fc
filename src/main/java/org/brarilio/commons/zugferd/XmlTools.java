/*
 * Formats values for the invoice XML and tidies XML text. nDigitFormat rounds a BigDecimal to a
 * fixed scale and prints it without an exponent. prettify parses an XML string with namespaces
 * kept and writes it out again, indented. The two methods share no state.
 */
package org.brarilio.commons.zugferd;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlTools {

    /**
     * Formats the value with n decimal places, rounded half up.
     */
    public static String nDigitFormat(BigDecimal value, int n) {
        // Half up rounds a tie away from zero, so 1.005 at n=2 gives "1.01" and -1.005 gives
        // "-1.01". toPlainString keeps trailing zeros and never uses an exponent, so 384.8 at n=2
        // prints as "384.80".
        return value.setScale(n, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Indents the XML, two spaces a level.
     */
    public static String prettify(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            doc.setXmlStandalone(true);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // INDENT alone does not set a width, so this key from the Xalan output namespace sets
            // it to two spaces per level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Any parse or transform failure, checked or not, is rethrown unchecked with its cause
            // kept. Malformed input therefore ends here instead of coming back unchanged.
            throw new RuntimeException("XML error: " + e.getMessage(), e);
        }
    }
}
