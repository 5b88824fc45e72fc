package org.brarilio;

import java.io.UnsupportedEncodingException;

/**
 * Helper class providing some utility methods.
 */
public class Helper {

    /**
     * Re-encode the provided command line parameters (args) when the Windows
     * code page is UTF-8 but the "sun.jnu.encoding" system property is not.
     *
     * @param args Command line parameters.
     */
    public static void fixCmdLineArgsEnc(String[] args) {
        if ((args == null) || (args.length == 0)) {
            return;
        }

        // Both properties must be set; if either is missing, the arguments are left as they are.
        String jnu = System.getProperty("sun.jnu.encoding");
        String acp = System.getProperty("windows.acp");
        if ((jnu == null) || (acp == null)) {
            return;
        }

        // only do something when the "sun.jnu.encoding" system property is not
        // UTF-8, but the windows code page is UTF-8 (65001).
        if (acp.equals("65001") && !jnu.equalsIgnoreCase("UTF-8") && !jnu.equalsIgnoreCase("UTF8")) {
            System.err.println("Reencode args, jnu=" + jnu + ", acp=" + acp);

            // The caller's array is rewritten in place. If the encoding is not supported, that
            // element is logged and kept, and the loop goes on.
            for (int i = 0; i < args.length; i++) {
                try {
                    // get the bytes of the current args[i] in the "sun.jnu.encoding"
                    byte[] bstr = args[i].getBytes(jnu);

                    // convert the bytes from the "sun.jnu.encoding" into a UTF-8 string
                    String ustr = new String(bstr, "UTF-8");

                    // override the original value of args[i] with the new UTF-8 value
                    args[i] = ustr;

                } catch (UnsupportedEncodingException e) {
                    System.err.println("Failed reencoding arg; " + args[i]);
                }
            }
        }

    }

}
