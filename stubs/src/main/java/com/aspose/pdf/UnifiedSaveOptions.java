// Stand-in for Aspose.PDF for Java, which no registry here serves: only the members that
// org.brarilio.Converter calls. It converts nothing: License.setLicense always refuses, so every
// conversion through it ends at the licence check.
package com.aspose.pdf;

public abstract class UnifiedSaveOptions extends SaveOptions {

    public static abstract class ConversionProgressEventHandler {
        public abstract void invoke(ProgressEventHandlerInfo info);
    }

    public static class ProgressEventHandlerInfo {
        private int eventType;
        private int value;

        public int getEventType() {
            return eventType;
        }

        public int getValue() {
            return value;
        }
    }

    public void setCustomProgressHandler(ConversionProgressEventHandler handler) {
    }
}
