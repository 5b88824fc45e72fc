package org.brarilio.commons.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a page sub-range of a range string.
 */
public class PageRange {

	public int startPage;
	public int endPage;

	public PageRange(int startPage, int endPage) {
		this.startPage = startPage;
		this.endPage = endPage;
	}

	protected PageRange(String startPage, String endPage) {
		// A missing bound becomes -1, e.g. "5-" gives (5, -1) and "-3" gives (-1, 3).
		this.startPage = (startPage != null && ! startPage.isEmpty()) ? Integer.parseInt(startPage) : -1;
		this.endPage = (endPage != null && ! endPage.isEmpty()) ? Integer.parseInt(endPage) : -1;
	}

	/**
	 * Parse the given string into a range of page ranges.
	 *
	 * @param str A range string like "1-2, 4, 5-".
	 * @return List of PageRange objects resembling the range.
	 */
	public static List<PageRange> parse(String str) {
		List<PageRange> ranges = new ArrayList<PageRange>();
		// init loop ranges
		StringBuilder sb = new StringBuilder();
		// str must not be null.
		int length = str.length();
		String start = null;
		String end = null;
		boolean dashSeens = false;
		for ( int i = 0; i < length; i++ ) {
			char c = str.charAt(i);
			if ( c == ' ' ) {
				// skip whitespace
			}
			// numeric value
			else if ( c >= '0' && c <= '9' ) {
				sb.append(c);
			}
			// range separator
			else if ( c == '-' ) {
				dashSeens = true;
				end = null;
				start = sb.toString();
				sb.setLength(0);
			}
			// list separator
			else if ( c == ',' || c ==';') {
				// end of range, dash separator used
				if ( dashSeens ) {
					end = sb.toString();
					ranges.add(new PageRange(start, end));
				}
				// single element, no separator used
				else {
					// An empty entry such as the middle of "1,,2" also lands here and adds a range
					// of (-1, -1).
					start = sb.toString();
					end = null;
					ranges.add(new PageRange(start, start));
				}
				// reset to prepare for next range
				sb.setLength(0);
				start = null;
				end = null;
				dashSeens = false;
			}
			else {
				// Tabs and other whitespace besides the space character are rejected too.
				throw new RuntimeException("Invalid character in range: " + c);
			}
		}
		// anything left in buffer? add as range!
		if ( dashSeens ) {
			end = sb.toString();
		}
		else {
			start = sb.toString();
		}
		// Trailing separators or an empty string add nothing here.
		if ( (start != null && ! start.isEmpty()) || (end != null && ! end.isEmpty()) ) {
			ranges.add(new PageRange(start, dashSeens ? end : start));
		}
		return ranges;
	}

}
