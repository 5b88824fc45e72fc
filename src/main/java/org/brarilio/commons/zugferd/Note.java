package org.brarilio.commons.zugferd;

/**
 * A note of the invoice, with an optional subject code like "GEN" or "AAI".
 */
public class Note {
    /**
     * Both fields may stay null: the no-argument constructor sets neither, and Note(String) sets
     * only the content.
     */
    protected String content;
    protected String subjectCode;

    public Note() {
    }

    public Note(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }
}
