// Stand-in for Aspose.PDF for Java, which no registry here serves: only the members that
// org.brarilio.Converter calls. It converts nothing: License.setLicense always refuses, so every
// conversion through it ends at the licence check.
package com.aspose.pdf;

import java.io.InputStream;

public class HtmlSaveOptions extends UnifiedSaveOptions {

    public interface HtmlPageMarkupSavingStrategy {
        void invoke(HtmlPageMarkupSavingInfo info);
    }

    public static class HtmlPageMarkupSavingInfo {
        private InputStream contentStream;

        public InputStream getContentStream() {
            return contentStream;
        }
    }

    public void setPartsEmbeddingMode(int mode) {
    }

    public void setRasterImagesSavingMode(int mode) {
    }

    public void setSplitCssIntoPages(boolean split) {
    }

    public void setHtmlMarkupGenerationMode(int mode) {
    }

    public void setFontSavingMode(int mode) {
    }

    public void setSplitIntoPages(boolean split) {
    }

    public void setCustomHtmlSavingStrategy(HtmlPageMarkupSavingStrategy strategy) {
    }
}
