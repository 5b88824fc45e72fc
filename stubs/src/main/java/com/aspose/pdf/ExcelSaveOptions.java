// Stand-in for Aspose.PDF for Java, which no registry here serves: only the members that
// org.brarilio.Converter calls. It converts nothing: License.setLicense always refuses, so every
// conversion through it ends at the licence check.
package com.aspose.pdf;

public class ExcelSaveOptions extends UnifiedSaveOptions {

    public void setFormat(int format) {
    }
}
