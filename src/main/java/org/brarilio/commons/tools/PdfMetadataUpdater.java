/*
 * Overwrites a PDF's document information fields with the values that were set, then copies the
 * resulting values into the catalog's XMP stream if there is one. Unset fields keep the document's
 * values, and creator and producer fall back to a fixed default string when still empty.
 * update(File, File) loads, updates and saves, while update(PDDocument) changes the document in
 * memory only.
 */
package org.brarilio.commons.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.DomXmpParser;
import org.apache.xmpbox.xml.XmpParsingException;
import org.apache.xmpbox.xml.XmpSerializer;

public class PdfMetadataUpdater {
    /**
     * Each field stays null until its setter is called, and null means the document's value is
     * kept.
     */
    private String title;
    private String author;
    private String subject;
    private String keywords;
    private String creator;
    private String producer;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void update(File input, File output) throws IOException {
        try (PDDocument document = PDDocument.load(input)) {
            update(document);
            document.save(output);
        }
    }

    protected void handleXmpUpdateError(Exception ex) {
        ex.printStackTrace();
    }

    public void update(PDDocument doc) {
        PDDocumentInformation info = doc.getDocumentInformation();
        // A document without an info dictionary gets a new one; any creator or producer that was
        // set overwrites these defaults below.
        if (info == null) {
            info = new PDDocumentInformation();
            info.setCreator("PDF24");
            info.setProducer("PDF24");
            doc.setDocumentInformation(info);
        }

        //update document info
        if (title != null)
            info.setTitle(title);
        if (author != null)
            info.setAuthor(author);
        if (subject != null)
            info.setSubject(subject);
        if (keywords != null)
            info.setKeywords(keywords);
        if (creator != null)
            info.setCreator(creator);
        if (producer != null)
            info.setProducer(producer);

        // The default applies only when neither the document nor a setter supplied a value.
        if (info.getCreator() == null)
            info.setCreator("PDF24");
        if (info.getProducer() == null)
            info.setProducer("PDF24");

        try {
            updateXmp(doc, info);
        } catch (Exception ex) {
            handleXmpUpdateError(ex);
            doc.getDocumentCatalog().setMetadata(null);
        }
    }

    /**
     * Only schemas already present get the info values; missing schemas are not added, so XMP
     * without a Dublin Core schema gets no title.
     */
    private void updateXmp(PDDocument document, PDDocumentInformation info) throws XmpParsingException, IOException, TransformerException {
        PDMetadata metadataStream = document.getDocumentCatalog().getMetadata(); //RDF/XMP
        if (metadataStream == null) {
            //no metadata stream, ignore
            return;
        }

        //update xmp
        DomXmpParser parser = new DomXmpParser();
        XMPMetadata metadata = parser.parse(metadataStream.exportXMPMetadata());

        AdobePDFSchema pdfSchema = metadata.getAdobePDFSchema();
        if (pdfSchema != null) {
            pdfSchema.setKeywords(info.getKeywords());
            pdfSchema.setProducer(info.getProducer());
        }

        XMPBasicSchema basicSchema = metadata.getXMPBasicSchema();
        if (basicSchema != null) {
            // Dates are passed on as the info dictionary holds them, null when unset; only the
            // metadata date is set to now.
            basicSchema.setModifyDate(info.getModificationDate());
            basicSchema.setCreateDate(info.getCreationDate());
            basicSchema.setCreatorTool(info.getCreator());
            basicSchema.setMetadataDate(new GregorianCalendar());
        }

        DublinCoreSchema dcSchema = metadata.getDublinCoreSchema();
        if (dcSchema != null) {
            dcSchema.setTitle(info.getTitle());
            dcSchema.setDescription(info.getSubject());

            //replace existing creators with the document author
            List<String> creators = dcSchema.getCreators();
            if (creators != null) {
                for (String creator : creators) {
                    dcSchema.removeCreator(creator);
                }
            }
            dcSchema.addCreator(info.getAuthor());
        }

        XmpSerializer serializer = new XmpSerializer();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Serialized without an xpacket wrapper, and the bytes then replace the stream's content.
        serializer.serialize(metadata, baos, false);
        metadataStream.importXMPMetadata(baos.toByteArray());
    }
}
