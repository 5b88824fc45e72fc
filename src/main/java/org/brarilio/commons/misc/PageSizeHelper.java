package org.brarilio.commons.misc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Helper class to resolve/parse various page sizes.
 */
public class PageSizeHelper {

	/**
	 * Pattern used to parse custom page sizes.
	 */
	public static Pattern pageSizePattern = Pattern.compile(
			"([0-9.]+)(mm|inch|pt)?x([0-9.]+)(mm|inch|pt)?", Pattern.CASE_INSENSITIVE);

	public final static float POINTS_PER_INCH = 72f;
	/**
	 * Equals 72 / 25.4, since one inch is 25.4 mm.
	 */
	public final static float POINTS_PER_MM = 2.8346457f;

	/**
	 * Convert given value to pt value.
	 *
	 * @param num The value measured in given unit.
	 * @param unit The unit of the value: mm, inch, pt.
	 * @return Given value in pt.
	 */
	public static float numToPt( float num, String unit ) {
		if ( unit == null || unit.isEmpty() ) {
			// A missing unit means millimetres, e.g. "100x200" gives about 283.46 x 566.93 pt.
			return num * POINTS_PER_MM;
		}
		else if ( unit.equalsIgnoreCase("pt") ) {
			return num;
		}
		else if ( unit.equalsIgnoreCase("mm") ) {
			return num * POINTS_PER_MM;
		}
		else if ( unit.equalsIgnoreCase("inch") ) {
			return num * POINTS_PER_INCH;
		}
		// Only reachable by direct callers; units from the pattern are always one of the three
		// handled.
		throw new RuntimeException("Unsupported unit: "+unit);
	}

	/**
	 * Given a human-readable page size specification, the corresponding
	 * rectangle is returned.
	 * @param pageSize The human-readable string describing a page size:
	 *   <ul>
	 *     <li>A3</li>
	 *     <li>100mmx200mm</li>
	 *     <li>100x200mm</li>
	 *     <li>100x200</li>
	 *   </ul>
	 * @return A matching page rectangle or NULL if the string was unparsable.
	 */
	public static PDRectangle pageSizeToRect(String pageSize) {
		if ( pageSize == null || pageSize.isEmpty() ) {
			return null;
		}
		else if ( "letter".equalsIgnoreCase(pageSize) ) {
			return PDRectangle.LETTER;
		}
		else if ( "legal".equalsIgnoreCase(pageSize) ) {
			return PDRectangle.LEGAL;
		}
		else if ( "A0".equalsIgnoreCase(pageSize) ) {
			return PDRectangle.A0;
		}
		else if ( "A1".equalsIgnoreCase(pageSize) ) {
			return PDRectangle.A1;
		}
		else if ( "A2".equalsIgnoreCase(pageSize) ) {
			return PDRectangle.A2;
		}
		else if ( "A3".equalsIgnoreCase(pageSize) ) {
			return PDRectangle.A3;
		}
		else if ( "A4".equalsIgnoreCase(pageSize) ) {
			return PDRectangle.A4;
		}
		else if ( "A5".equalsIgnoreCase(pageSize) ) {
			return PDRectangle.A5;
		}
		else if ( "A6".equalsIgnoreCase(pageSize) ) {
			return PDRectangle.A6;
		}
		// remove white-space
		pageSize = pageSize.toLowerCase().replaceAll(" ", "");
		// custom size?
		Matcher matcher = pageSizePattern.matcher(pageSize);
		if ( matcher.matches() ) {
			String w = matcher.group(1);
			String wUnit = matcher.group(2);
			String h = matcher.group(3);
			String hUnit = matcher.group(4);
			// A unit given on only one side applies to both, e.g. "4x6inch" gives 288 x 432 pt.
			float wpt = numToPt(Float.parseFloat(w), (wUnit == null) ? hUnit : wUnit);
			// The pattern accepts strings such as "1..2", so Float.parseFloat can still throw
			// NumberFormatException here.
			float hpt = numToPt(Float.parseFloat(h), (hUnit == null) ? wUnit : hUnit);
			return new PDRectangle(wpt, hpt);
		}
		else {
			return null;
		}
	}

	/**
	 * Given a human-readable page size specification, the corresponding
	 * rectangle is returned. This function does not throw an exception.
	 * @param pageSize The human-readable string describing a page size:
	 *   <ul>
	 *     <li>A3</li>
	 *     <li>100mmx200mm</li>
	 *     <li>100x200mm</li>
	 *     <li>100x200</li>
	 *   </ul>
	 * @return A matching page rectangle or the default value if the string was unparsable.
	 */
	public static PDRectangle pageSizeToRect(String pageSize, PDRectangle defaultValue) {
		try {
			PDRectangle rect = pageSizeToRect(pageSize);
			return (rect == null) ? defaultValue : rect;
		}
		catch ( Exception e ) {
			// Catches the NumberFormatException that number strings such as "1..2" raise, which
			// the pattern lets through.
			return defaultValue;
		}
	}

}
