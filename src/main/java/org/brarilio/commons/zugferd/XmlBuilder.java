/*
 * Builds markup into one StringBuilder: text elements are escaped, nested elements are built in a
 * child builder and wrapped in their tags once complete, and raw strings pass through unchanged.
 * Each method returns this for chaining.
 */
package org.brarilio.commons.zugferd;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Fluent builder of XML (and HTML) text. Tags are given as "&lt;name&gt;"; text and attribute
 * values are escaped; a text element whose text is null is left out.
 */
public class XmlBuilder {

    private StringBuilder sb = new StringBuilder();

    public static class Attrib {
        private String name;
        private String value;

        public Attrib(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class Element {
        private String name;
        private List<Attrib> attribs = new ArrayList<>();

        private Element(String tag) {
            // Accepts "<name>" or a bare name: "<ram:ID>" becomes "ram:ID".
            this.name = tag.replace("<", "").replace(">", "").trim();
        }

        public void setAttrib(String name, String value) {
            // Setting an attribute twice keeps only the latest value, moved to the end.
            attribs.removeIf(a -> a.name.equals(name));
            attribs.add(new Attrib(name, value));
        }

        private String open() {
            StringBuilder open = new StringBuilder("<").append(name);
            for (Attrib a : attribs) {
                // Attributes with a null value are left out of the open tag.
                if (a.value != null) {
                    open.append(' ').append(a.name).append("=\"").append(escape(a.value)).append('"');
                }
            }
            return open.append('>').toString();
        }

        private String close() {
            return "</" + name + ">";
        }
    }

    public static String escape(String s) {
        // The ampersand goes first so the entities added next are not escaped again; "a<b" becomes
        // "a&lt;b". A null string throws NullPointerException.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public XmlBuilder add(String s) {
        sb.append(s);
        return this;
    }

    public XmlBuilder addAttr(String name, String value) {
        // Written straight after the current text, so it only belongs to a tag opened with add and
        // not yet closed.
        sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        return this;
    }

    public XmlBuilder addElem(String tag, Consumer<XmlBuilder> content) {
        return addElem(tag, (xb, elem) -> content.accept(xb));
    }

    public XmlBuilder addElem(String tag, BiConsumer<XmlBuilder, Element> content) {
        Element elem = new Element(tag);
        // Content goes to a child builder first, so attributes it sets on elem are known when the
        // open tag is written.
        XmlBuilder inner = new XmlBuilder();
        content.accept(inner, elem);
        sb.append(elem.open()).append(inner.sb).append(elem.close());
        return this;
    }

    public XmlBuilder addTextElem(String tag, String text) {
        return addTextElem(tag, text, (Attrib) null);
    }

    public XmlBuilder addTextElem(String tag, String text, String attrName, String attrValue) {
        return addTextElem(tag, text, new Attrib(attrName, attrValue));
    }

    public XmlBuilder addTextElem(String tag, String text, Attrib attrib) {
        // A null text writes nothing, not even an empty element.
        if (text == null) {
            return this;
        }
        Element elem = new Element(tag);
        if (attrib != null) {
            elem.setAttrib(attrib.name, attrib.value);
        }
        sb.append(elem.open()).append(escape(text)).append(elem.close());
        return this;
    }

    public XmlBuilder addXmlElem(String tag, String xml) {
        Element elem = new Element(tag);
        // The xml string is inserted without escaping, so it must already be well-formed markup.
        sb.append(elem.open()).append(xml).append(elem.close());
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
