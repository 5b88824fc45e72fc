// Stand-in for Aspose.PDF for Java, which no registry here serves: only the members that
// org.brarilio.Converter calls. It converts nothing: License.setLicense always refuses, so every
// conversion through it ends at the licence check.
package com.aspose.pdf;

public class Document implements AutoCloseable {

    public Document(String fileName) {
    }

    public Document(String fileName, LoadOptions options) {
    }

    public void save(String outputFileName, SaveOptions options) {
        throw new UnsupportedOperationException("Aspose.PDF stand-in: no conversion without the licence");
    }

    @Override
    public void close() {
    }
}
