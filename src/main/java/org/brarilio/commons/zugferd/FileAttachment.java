/*
 * An attached file held in memory: name, MIME type and content are fixed at construction, while
 * id, description and relationship are set afterwards.
 */
package org.brarilio.commons.zugferd;

/**
 * A file added to the invoice, like a time sheet.
 */
public class FileAttachment {
    protected String id;
    protected String filename;
    protected String mimetype;
    protected String description;
    protected String relationship;
    /**
     * The byte array is stored and handed back as the same instance, so changes the caller makes
     * to it show through.
     */
    protected byte[] data;

    public FileAttachment(String filename, String mimetype, byte[] data) {
        this.filename = filename;
        this.mimetype = mimetype;
        this.data = data;
    }

    /**
     * An id set through setId wins; without one the filename serves, so an attachment named
     * "hours.pdf" with no id answers "hours.pdf".
     */
    public String getIdOrFilename() {
        return id != null ? id : filename;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public byte[] getData() {
        return data;
    }
}
