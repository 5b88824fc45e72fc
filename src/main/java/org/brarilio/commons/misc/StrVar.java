/*
 * Holds one mutable, possibly null string and converts it on demand to int, int array, long,
 * double, float, boolean, milliseconds or AWT color. Each converter treats a null or empty value
 * as absent and returns the caller's default. Parse failures are caught and also give the default,
 * so the converters never throw for bad text. The static parseBool, parseDuration and parseColor
 * do the work for the instance methods and also accept raw strings.
 */
package org.brarilio.commons.misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class StrVar {

    private String value;

    public StrVar() {
        this(null);
    }

    public StrVar(String value) {
        this.value = value;
    }

    public boolean isNull() {
        return get() == null;
    }

    /**
     * Only null and zero length count as empty, so a string of spaces is not empty and get(String)
     * returns it unchanged.
     */
    public boolean isEmpty() {
        String v = get();
        return v == null || v.isEmpty();
    }

    public void set(String value) {
        this.value = value;
    }

    public String get() {
        return value;
    }

    public String get(String defaultVal) {
        if (isEmpty()) {
            return defaultVal;
        }
        return get();
    }

    public String toString(String defaultValue) {
        return get(defaultValue);
    }

    public int toInt(int defaultValue) {
        if (isEmpty()) {
            return defaultValue;
        }
        try {
            String value = get();
            // Integer.decode honours sign and radix prefixes: "0x1F" and "#1F" give 31, and "010"
            // gives 8 as octal. Surrounding spaces make it fail, which returns the default.
            return Integer.decode(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Parses string with multiple integer values separated by space, comma, semicolon or colon.
     */
    public int[] toIntList(int[] defaultValue) {
        // One bad token throws away the whole list: "1, 2;0x3" gives {1, 2, 3}, but "1,x" gives
        // defaultValue. A value made only of separators gives an empty array, not the default.
        if (isEmpty()) {
            return defaultValue;
        }
        try {
            String value = get();
            ArrayList<Integer> list=new ArrayList<>();
            StringTokenizer tokenizer = new StringTokenizer(value, ",;: ");
            while(tokenizer.hasMoreTokens()) {
                String  str = tokenizer.nextToken().trim();
                if( str.length()>0 ) {
                    list.add(Integer.decode(str));
                }
            }
            return list.stream().mapToInt(Integer::intValue).toArray();
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public long toLong(long defaultValue) {
        if (isEmpty()) {
            return defaultValue;
        }
        try {
            String value = get();
            return Long.decode(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public double toDouble(double defaultValue) {
        if (isEmpty()) {
            return defaultValue;
        }
        try {
            String value = get();
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public float toFloat(float defaultValue) {
        return (float) toDouble(defaultValue);
    }

    public boolean toBool(boolean defaultValue) {
        if (isEmpty()) {
            return defaultValue;
        }
        String value = get();
        return parseBool(value,defaultValue);
    }

    public static boolean parseBool(String str,boolean defaultValue) {
        if(str==null||str.isEmpty()) {
            return defaultValue;
        }
        str=str.trim();
        if(str.isEmpty()) {
            return defaultValue;
        }
        str=str.toLowerCase();
        // Any other non-empty text is true, so "off" or "2" yields true.
        return !(str.equals("false")||str.equals("0")||str.equals("no"));
    }

    public long toDuration(long defaultValue) {
        if (isEmpty()) {
            return defaultValue;
        }
        String value = get();
        return parseDuration(value,defaultValue);
    }

    public static long parseDuration(String str,long defaultValue) {
        if(str==null||str.isEmpty()) {
            return defaultValue;
        }
        try {
            char suffix = str.charAt(str.length() - 1);
            // A trailing digit means the whole string is plain milliseconds, so "1500" gives 1500.
            if (suffix >= '0' && suffix <= '9') {
                return Long.parseLong(str);
            }
            // Otherwise the last char is the unit: "90s" gives 90000 and "2h" gives 7200000. An
            // unknown unit such as "5x" falls out of the switch to the default, and so does a bare
            // "s", which fails to parse. There is no trimming, so "5s " gives the default.
            long val = Long.parseLong(str.substring(0, str.length() - 1));
            switch (suffix) {
                case 's':
                    return val * 1000L;
                case 'm':
                    return val * 60L * 1000L;
                case 'h':
                    return val * 3600L * 1000L;
                case 'd':
                    return val * 24L * 3600L * 1000L;
            }
        }
        catch (Exception ignored) {
        }
        return defaultValue;
    }

    public Color toColor(Color defaultValue) {
        if (isEmpty()) {
            return defaultValue;
        }
        String value = get();
        return parseColor(value,defaultValue);
    }

    public static Color parseColor(String str,Color defaultValue) {
        if(str==null||str.isEmpty()) {
            return defaultValue;
        }

        try {
            // defaults to opaque black
            int r = 0;
            int g = 0;
            int b = 0;
            int a = 255;
            // "#ff8000" gives (255,128,0,255), and "#ff800080" also sets alpha to 128.
            if( str.startsWith("#")) {
                r = Integer.parseInt( str.substring( 1,3 ),16 );
                g = Integer.parseInt( str.substring( 3,5 ),16 );
                b = Integer.parseInt( str.substring( 5,7 ),16 );
                // if available: parse alpha
                if( str.length()>7 ) {
                    a = Integer.parseInt( str.substring( 7,9 ),16 );
                }
            }
            else if( str.startsWith("rgba")) {
                // rgba has to be tested before rgb, because "rgba(" also starts with "rgb". Alpha
                // is a 0..1 fraction that is scaled and rounded: 0.5 gives (int)(127.5+0.5) = 128.
                str=str.replace( "rgba","" );
                str=str.replace( "(","" );
                str=str.replace( ")","" );
                StringTokenizer tokenizer=new StringTokenizer( str.trim(),"," );
                r=Integer.parseInt( tokenizer.nextToken().trim() );
                g=Integer.parseInt( tokenizer.nextToken().trim() );
                b=Integer.parseInt( tokenizer.nextToken().trim() );
                double da=Double.parseDouble( tokenizer.nextToken().trim() );
                a=(int)( da*255+0.5 );
            }
            else if( str.startsWith("rgb")) {
                str=str.replace( "rgb","" );
                str=str.replace( "(","" );
                str=str.replace( ")","" );
                StringTokenizer tokenizer=new StringTokenizer( str.trim(),"," );
                r=Integer.parseInt( tokenizer.nextToken().trim() );
                g=Integer.parseInt( tokenizer.nextToken().trim() );
                b=Integer.parseInt( tokenizer.nextToken().trim() );
                a = 255;
            }
            // Text with none of the prefixes arrives here as black. A component outside 0..255
            // makes the Color constructor throw, and the catch turns that into the default.
            return new Color( r,g,b,a );
        }
        catch(Exception ignored) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        // Concatenation renders a null value as "null" instead of throwing.
        return "" + get();
    }

}
