package org.brarilio.commons.misc;

import java.util.HashSet;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * A page can have a parent or other links pointing to other pages. Those are
 * Illegal links pointing to pages not part of the current document anymore!
 * It should only point to itself.
 * <p>
 * Several tasks like moving pages etc. require links into other documents or
 * other pages to be removed.
 */
public class OtherRefedPagesKiller {

	private PDDocument doc;
	private PDPage page;
	private HashSet<COSBase> objects = new HashSet<COSBase>();

	/**
	 * Create a object referencer killer for the whole document.
	 *
	 * @param doc The document to work on.
	 */
	public OtherRefedPagesKiller(PDDocument doc) {
		this(doc, null);
	}

	/**
	 * Create a object referencer killer for the given page in the given
	 * document.
	 *
	 * @param doc The document to work on.
	 * @param page The page to work on.
	 */
	public OtherRefedPagesKiller(PDDocument doc, PDPage page) {
		this.doc = doc;
		this.page = page;
	}

	/**
	 * Kill other-doc pages and other-page links.
	 */
	public void process() {
		// start with document or page object
		COSBase root = doc.getDocumentCatalog().getCOSObject();
		// With a page, only objects reachable from that page are cleaned; otherwise traversal
		// starts at the catalog.
		if ( page != null ) {
			root = page.getCOSObject();
		}
		// start processing
		killOtherRefedPages(root);
	}



	/**
	 * Kill references linking to other pages or other documents.
	 *
	 * @param base Current PDF object.
	 */
	private void killOtherRefedPages(COSBase base) {

		// prevent circle reference problems
		if ( objects.contains(base) ) {
			// The visited set belongs to the instance and is never cleared, so a second process()
			// call on the same instance does nothing; kill() uses a fresh instance.
			return;
		}
		objects.add(base);

		// Leaf values such as names, numbers and strings have no children and are not descended
		// into.
		if ( base instanceof COSDictionary ) {
			killOtherRefedPages((COSDictionary)base);
		}
		else if ( base instanceof COSArray ) {
			killOtherRefedPages((COSArray)base);
		}
		else if ( base instanceof COSObject ) {
			killOtherRefedPages((COSObject)base);
		}
	}

	/**
	 * Kill references linking to other pages or other documents.
	 *
	 * @param dict Current dictionary PDF object.
	 */
	private void killOtherRefedPages(COSDictionary dict) {

		// iterate on all entries inside
		Set<COSName> keys = dict.keySet();
		for ( COSName name : keys ) {
			COSBase item = dict.getItem(name);
			// we found a refed page? kill that!
			if ( isOtherRefedPage(item) ) {
				dict.removeItem(name);
			}
			// recurse
			else {
				killOtherRefedPages(item);
			}
		}
	}

	/**
	 * Kill references linking to other pages or other documents.
	 *
	 * @param arr Current array PDF object.
	 */
	private void killOtherRefedPages(COSArray arr) {
		// no *foreach*, we need to set values
		for ( int i = 0; i < arr.size(); i++ ) {
			// we found a refed page? kill that!
			if ( isOtherRefedPage(arr.get(i)) ) {
				// The slot is set to COSNull instead of being removed so the indexes of the
				// remaining entries, and the loop counter, stay valid.
				arr.set(i, COSNull.NULL);
			}
			else {
				killOtherRefedPages(arr.get(i));
			}
		}
	}

	/**
	 * Kill references linking to other pages or other documents.
	 *
	 * @param obj Current object PDF object.
	 */
	private void killOtherRefedPages(COSObject obj) {
		killOtherRefedPages(obj.getObject());
	}

	/**
	 * Check if current object is pointing to another page in the same doc
	 * or another page of a different doc.
	 *
	 * @param obj The object to check.
	 * @return True, if object is not part of the current document.
	 */
	private boolean isOtherRefedPage(COSBase obj) {

		// deref
		if ( obj instanceof COSObject ) {
			// Indirect references are resolved so a page reached through a reference is still
			// recognized.
			obj = ((COSObject)obj).getObject();
		}

		// check if we are pointing to a page
		if ( obj instanceof COSDictionary ) {
			COSDictionary dict = (COSDictionary)obj;
			COSName type = dict.getCOSName(COSName.TYPE);
			if ( type != null && COSName.PAGE.equals(type) ) {
				// we have a page object, resolve page index
				PDPage page = new PDPage(dict);
				// Membership is decided by doc's page tree, so a page dictionary that is not one
				// of doc's pages is removed even if it is reachable from this document.
				if ( doc.getPages().indexOf(page) < 0 ) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Kill page links of the given page pointing to other documents or other
	 * pages.
	 *
	 * @param doc The document to work on.
	 * @param page The page to kill links of.
	 */
	public static void kill(PDDocument doc, PDPage page) {
		new OtherRefedPagesKiller(doc, page).process();
	}

}
