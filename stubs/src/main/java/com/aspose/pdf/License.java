// Stand-in for Aspose.PDF for Java, which no registry here serves: only the members that
// org.brarilio.Converter calls. It converts nothing: License.setLicense always refuses, so every
// conversion through it ends at the licence check.
package com.aspose.pdf;

import java.io.InputStream;

public class License {

    public void setLicense(InputStream licenseStream) throws Exception {
        throw new IllegalStateException("Aspose.PDF licence refused: this build holds only a stand-in for Aspose.PDF");
    }
}
