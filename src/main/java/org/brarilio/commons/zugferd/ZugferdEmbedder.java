/*
 * Adds an invoice's generated XML, plus any attachments, to a loaded PDF as embedded files and
 * rewrites its XMP for the ZUGFeRD or Factur-X schema. The setters configure the profile, invoice,
 * producer and creator. load must run before embed, save or close, since all of them use the doc
 * field. embed picks a generator by the profile's ZUGFeRD version and builds file specifications.
 * It merges those into the catalog's embedded-file tree and AF array, updates the info dictionary,
 * and finally calls writeXmp.
 */
package org.brarilio.commons.zugferd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Embeds the ZUGFeRD / Factur-X XML of an invoice into a PDF/A-3 and writes the XMP that
 * ZUGFeRD requires.
 */
public class ZugferdEmbedder {

    /**
     * This profile is used when setProfile is never called. It decides the generator, the embedded
     * file name, and the XMP prefix and namespace.
     */
    private Profile profile = Profile.ZF2_EN16931;
    /**
     * Must be set before embed, which reads the attachment list from it directly.
     */
    private Invoice invoice;
    private String producer;
    private String creator;
    /**
     * Stays null until load is called.
     */
    private PDDocument doc;

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void load(File pdfFile) throws IOException {
        doc = PDDocument.load(pdfFile);
    }

    public void save(File pdfFile) throws IOException {
        doc.save(pdfFile);
    }

    public void close() throws IOException {
        doc.close();
    }

    private String getXmlFileName() {
        // The embedded file name is also written as the DocumentFileName XMP property. Every
        // version 1 profile gives ZUGFeRD-invoice.xml, the XRechnung profile gives xrechnung.xml,
        // and any other profile gives factur-x.xml.
        if (profile.getZugferdVersion() == 1) {
            return "ZUGFeRD-invoice.xml";
        }
        return profile == Profile.ZF2_XRECHNUNG ? "xrechnung.xml" : "factur-x.xml";
    }

    public void embed() throws Exception {
        ZugferdGenerator generator = profile.getZugferdVersion() == 1 ? new Zugferd1Generator() : new Zugferd2Generator();
        generator.setProfile(profile);
        generator.setInvoice(invoice);
        byte[] xml = generator.getZugferdXml().getBytes(StandardCharsets.UTF_8);

        List<PDComplexFileSpecification> fileSpecs = new ArrayList<>();
        // The invoice XML is always the first spec, with relationship Alternative.
        fileSpecs.add(createFileSpec(getXmlFileName(), "text/xml", "Invoice", "Alternative", xml));

        AdditionalFileEmbedMode fileEmbedMode = generator.determineApplicableFileEmbedMode();
        // Attachments are embedded only when the applicable mode is PDF or BOTH. With the XML
        // mode, or a null list, only the invoice XML goes in.
        if (invoice.getAdditionalReferencedFiles() != null
                && fileEmbedMode.isOneOf(AdditionalFileEmbedMode.PDF, AdditionalFileEmbedMode.BOTH)) {
            for (FileAttachment fa : invoice.getAdditionalReferencedFiles()) {
                // An attachment without its own relationship is marked Supplement.
                String relationship = fa.getRelationship() != null ? fa.getRelationship() : "Supplement";
                fileSpecs.add(createFileSpec(fa.getFilename(), fa.getMimetype(), fa.getDescription(), relationship, fa.getData()));
            }
        }

        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDDocumentNameDictionary names = catalog.getNames();
        if (names == null) {
            names = new PDDocumentNameDictionary(catalog);
            catalog.setNames(names);
        }
        // Names already held in the tree's root are copied first, so earlier attachments survive.
        // A new spec with the same file name replaces the old entry, because put runs after
        // putAll.
        Map<String, PDComplexFileSpecification> files = new HashMap<>();
        PDEmbeddedFilesNameTreeNode efTree = names.getEmbeddedFiles();
        if (efTree == null) {
            efTree = new PDEmbeddedFilesNameTreeNode();
        } else if (efTree.getNames() != null) {
            files.putAll(efTree.getNames());
        }
        // The AF array lists only this call's specs, and setItem replaces any AF array the catalog
        // already had.
        COSArray af = new COSArray();
        for (PDComplexFileSpecification fs : fileSpecs) {
            // Map keys are file names, so two specs with one name leave only the later one in the
            // tree, while AF still lists both.
            files.put(fs.getFilename(), fs);
            af.add(fs);
        }
        efTree.setNames(files);
        names.setEmbeddedFiles(efTree);
        catalog.getCOSObject().setItem(COSName.getPDFName("AF"), af);

        // A null producer or creator leaves the info dictionary value as it is. writeXmp applies
        // the same checks, so the info dictionary and the XMP change together.
        if (producer != null) {
            doc.getDocumentInformation().setProducer(producer);
        }
        if (creator != null) {
            doc.getDocumentInformation().setCreator(creator);
        }
        writeXmp(catalog);
    }

    private PDComplexFileSpecification createFileSpec(String filename, String mimetype, String description, String relationship, byte[] data)
            throws IOException {
        // The bytes become an embedded stream whose subtype is the MIME type. The spec gives both
        // its plain and Unicode entries the same name and the same stream. AFRelationship is
        // stored as a PDF name, for example /Alternative.
        PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(data));
        ef.setSubtype(mimetype);
        ef.setSize(data.length);
        ef.setCreationDate(Calendar.getInstance());
        // The two getInstance calls are made separately, so the creation and modification times
        // can differ by a few milliseconds.
        ef.setModDate(Calendar.getInstance());

        PDComplexFileSpecification fs = new PDComplexFileSpecification();
        fs.setFile(filename);
        fs.setFileUnicode(filename);
        fs.setFileDescription(description);
        fs.setEmbeddedFile(ef);
        fs.setEmbeddedFileUnicode(ef);
        fs.getCOSObject().setName(COSName.getPDFName("AFRelationship"), relationship);
        return fs;
    }

    private void writeXmp(PDDocumentCatalog catalog) throws Exception {
        // Reads the catalog's XMP, or starts an empty packet if there is none. It makes sure the
        // Adobe PDF and XMP basic schemas exist and sets the producer and creator tool. It then
        // serializes the packet, splices the ZUGFeRD descriptions in as text, and replaces the
        // catalog's metadata stream.
        XMPMetadata xmp;
        PDMetadata metadata = catalog.getMetadata();
        if (metadata != null) {
            DomXmpParser parser = new DomXmpParser();
            // Lenient parsing lets a packet that fails xmpbox's strict checks still be read and
            // kept.
            parser.setStrictParsing(false);
            xmp = parser.parse(metadata.toByteArray());
        } else {
            xmp = XMPMetadata.createXMPMetadata();
        }

        AdobePDFSchema pdf = xmp.getAdobePDFSchema();
        if (pdf == null) {
            pdf = xmp.createAndAddAdobePDFSchema();
        }
        if (producer != null) {
            pdf.setProducer(producer);
        }
        XMPBasicSchema basic = xmp.getXMPBasicSchema();
        if (basic == null) {
            basic = xmp.createAndAddXMPBasicSchema();
        }
        if (creator != null) {
            basic.setCreatorTool(creator);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third argument asks for the xpacket header and trailer around the packet.
        new XmpSerializer().serialize(xmp, out, true);
        String xml = out.toString("UTF-8");
        int pos = xml.lastIndexOf("</rdf:RDF>");
        // The fx or zf descriptions are built as strings, so they are inserted as text before the
        // last closing RDF tag. That places them inside the RDF element, beside the serialized
        // schemas.
        xml = xml.substring(0, pos) + getZugferdXmp() + xml.substring(pos);

        // The old metadata stream is replaced by one holding the spliced text, encoded as UTF-8 to
        // match the decoding above.
        PDMetadata newMetadata = new PDMetadata(doc, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        catalog.setMetadata(newMetadata);
    }

    // The fx: (ZUGFeRD 1: zf:) schema and its PDF/A extension schema description.
    private String getZugferdXmp() {
        // Version 1 uses the zf prefix and the ferd namespace. Every later version uses fx and the
        // factur-x namespace, whatever the profile.
        boolean zf1 = profile.getZugferdVersion() == 1;
        String prefix = zf1 ? "zf" : "fx";
        String ns = zf1 ? "urn:ferd:pdfa:CrossIndustryDocument:invoice:1p0#"
                : "urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#";
        String schema = zf1 ? "ZUGFeRD PDFA Extension Schema" : "Factur-X PDFA Extension Schema";
        // Each row holds a name, a description and a value. The name becomes an element in the
        // first Description and a pdfaProperty:name in the second, so both lists always match.
        // Only the values are escaped, since the names and descriptions are fixed text.
        String[][] props = {
            {"DocumentFileName", "name of the embedded XML invoice file", getXmlFileName()},
            {"DocumentType", "INVOICE", "INVOICE"},
            {"Version", "the actual version of the standard applying to the embedded XML invoice file", "1.0"},
            {"ConformanceLevel", "the conformance level of the embedded XML invoice file", profile.getConformanceLevel()},
        };
        StringBuilder sb = new StringBuilder();
        sb.append("<rdf:Description rdf:about=\"\" xmlns:").append(prefix).append("=\"").append(ns).append("\">\n");
        for (String[] p : props) {
            sb.append("<").append(prefix).append(":").append(p[0]).append(">").append(XmlBuilder.escape(p[2]))
              .append("</").append(prefix).append(":").append(p[0]).append(">\n");
        }
        sb.append("</rdf:Description>\n");
        sb.append("<rdf:Description rdf:about=\"\" xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\"")
          .append(" xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\"")
          .append(" xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\">\n");
        sb.append("<pdfaExtension:schemas><rdf:Bag><rdf:li rdf:parseType=\"Resource\">\n");
        sb.append("<pdfaSchema:schema>").append(schema).append("</pdfaSchema:schema>\n");
        sb.append("<pdfaSchema:namespaceURI>").append(ns).append("</pdfaSchema:namespaceURI>\n");
        sb.append("<pdfaSchema:prefix>").append(prefix).append("</pdfaSchema:prefix>\n");
        sb.append("<pdfaSchema:property><rdf:Seq>\n");
        for (String[] p : props) {
            sb.append("<rdf:li rdf:parseType=\"Resource\">")
              .append("<pdfaProperty:name>").append(p[0]).append("</pdfaProperty:name>")
              .append("<pdfaProperty:valueType>Text</pdfaProperty:valueType>")
              .append("<pdfaProperty:category>external</pdfaProperty:category>")
              .append("<pdfaProperty:description>").append(p[1]).append("</pdfaProperty:description>")
              .append("</rdf:li>\n");
        }
        sb.append("</rdf:Seq></pdfaSchema:property>\n");
        sb.append("</rdf:li></rdf:Bag></pdfaExtension:schemas>\n");
        sb.append("</rdf:Description>\n");
        return sb.toString();
    }
}
