/*
 * Copies chosen pages from one or more PDF files into a new document, in the order they were
 * added, and saves it. merge loads each source file once through a path-keyed cache and imports
 * each page. It then drops XObjects the page content never draws, detaches the page's annotations
 * and cuts references to other pages, and finally applies the item's crop box and extra rotation.
 * Source documents stay cached and open after merge returns, so close() is needed once all merges
 * are done. The static XObject helpers also work on their own, without a merger.
 */
package org.brarilio.commons.tools;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

public class PdfPageMerger implements Closeable {
    /**
     * One output page: pageNum counts from 1, rotate is added to the page's existing rotation, and
     * a non-null cropBox replaces the copied one.
     */
    public static class PageItem {
        public File file;
        public int pageNum;
        public int destPageNum; //for output
        public int rotate = 0;
        public PDRectangle cropBox;

        public PageItem(File file, int pageNum, int rotate) {
            this.file = file; this.pageNum = pageNum;
            this.rotate = rotate;
        }

        public PageItem(File file, int pageNum) {
            this(file, pageNum, 0);
        }
    }

	private ArrayList<PageItem> pageItems = new ArrayList<>();
	/**
	 * Loaded sources keyed by File.getPath(), so one file given as two different path strings is
	 * loaded twice.
	 */
	private HashMap<String, PDDocument> fileSet = new HashMap<>();

	public void add(PageItem item) {
		pageItems.add(item);
	}

	/**
	 * Maps any angle into 0..359, negatives included: -90 gives (-90 + 360) % 360 = 270, and 450
	 * gives (90 + 360) % 360 = 90.
	 */
	public static int normRot(int rot) {
        return (rot % 360 + 360) % 360;
    }

	public void merge(File destFile) throws IOException {
		//the document we save
		try (PDDocument destDoc = new PDDocument()) {
            // Raised to the highest source version, e.g. sources at 1.4 and 1.7 give a 1.7 output.
            float highestVersion = destDoc.getVersion();

			for (int i = 0; i < pageItems.size(); i++) {
				PageItem pi = pageItems.get(i);
				PDDocument srcDoc = getDocForFile(pi.file);

				//do not downgrade version:
				float srcVersion = srcDoc.getVersion();
				highestVersion = Math.max(highestVersion, srcVersion);

				PDPage srcPage = srcDoc.getPage(pi.pageNum - 1); //pi.pageNum offset from 1

				PDPage destPage = destDoc.importPage(srcPage);

				// Boxes and rotation are set explicitly because the getters also resolve values
				// inherited from the source page tree, which the imported page no longer sits in.
				destPage.setMediaBox(srcPage.getMediaBox());
				destPage.setCropBox(srcPage.getCropBox());

				destPage.setRotation(srcPage.getRotation());

                destPage.setResources(srcPage.getResources());

                // importPage appended the page, so the page count is its 1-based position: the
                // third item gets 3.
                pi.destPageNum = destDoc.getNumberOfPages();

				//remove the "thumb" entry
                destPage.getCOSObject().removeItem(COSName.THUMB);

                // Unused XObjects are dropped before the reference walk below, so the walk only
                // visits resources the page still uses. The user's crop and rotation come last so
                // they override the values copied from the source.
                optimizePage(destPage);

				//detach annotations from their source pages
				processAnnotations(destPage);

                // Cuts indirect references from anything reachable on this page to any other page
                // dictionary.
                new OtherRefedPagesKiller(destPage).process();

				//crop and rotate output page:
				if (pi.cropBox != null) {
                    destPage.setCropBox(pi.cropBox);
                }
				if (pi.rotate != 0) {
					// e.g. a source rotation of 270 plus rotate 180 gives 450, which normRot turns
					// into 90.
					int rot = destPage.getRotation();
					//the rot will >= 0, and normally a multiple of 90
					rot = normRot(rot + pi.rotate);

                    destPage.setRotation(rot);
				}
			}

            destDoc.setVersion(highestVersion);
			destDoc.save(destFile);
		}
	}

	/**
	 * Several items from the same path share one loaded document, which stays open until close().
	 */
	private PDDocument getDocForFile(File file) throws InvalidPasswordException, IOException {
		String path = file.getPath();
		PDDocument doc = fileSet.get(path);
		if (doc == null) {
			doc = PDDocument.load(file);
			fileSet.put(path, doc);
		}

		return doc;
	}

	/**
	 * /Parent is dropped from every annotation. A link's page destination, taken from /Dest or
	 * else from a GoTo action, loses its page, and any other annotation loses its page entry.
	 * Named destinations are not PDPageDestination and are kept as they are.
	 */
	private void processAnnotations(PDPage destPage) throws IOException {
		List<PDAnnotation> annotations = destPage.getAnnotations();
		for (PDAnnotation annotation : annotations) {
            annotation.getCOSObject().removeItem(COSName.PARENT);

			if (annotation instanceof PDAnnotationLink) {
				PDAnnotationLink link = (PDAnnotationLink) annotation;
				PDDestination destination = link.getDestination();
				if (destination == null && link.getAction() != null)
				{
					PDAction action = link.getAction();
					if (action instanceof PDActionGoTo)
					{
						destination = ((PDActionGoTo) action).getDestination();
					}
				}
				if (destination instanceof PDPageDestination)
				{
                    ((PDPageDestination) destination).setPage(null); //to-be-set later
				}
			} else {
                annotation.setPage(null); //remove other type annotation's page
            }
		}
	}

	@Override
	public void close() throws IOException {
		for (Map.Entry<String, PDDocument> entry : fileSet.entrySet()) {
			try {
				entry.getValue().close();
			} catch (IOException ex) {
			}
		}
	}

    /**
     * Depth-first walk over one page's COS graph. It removes dictionary entries, and nulls array
     * slots, that hold an indirect reference to a /Type /Page dictionary other than this page. The
     * objects set makes shared and cyclic parts, such as the /Parent chain, get walked once.
     */
    private static class OtherRefedPagesKiller {
        private PDPage page;
        private HashSet<COSBase> objects = new HashSet<COSBase>();

        public OtherRefedPagesKiller(PDPage page) {
            super();
            this.page = page;
        }

        public void process() {
            killOtherRefedPages(this.page.getCOSObject());
        }

        private void killOtherRefedPages(COSBase base) {
            if (objects.contains(base)) {
                return;
            }
            objects.add(base);

            if (base instanceof COSDictionary) {
                killOtherRefedPages((COSDictionary)base);
            } else if (base instanceof COSArray) {
                killOtherRefedPages((COSArray)base);
            } else if (base instanceof COSObject) {
                killOtherRefedPages((COSObject)base);
            }
        }

        private void killOtherRefedPages(COSDictionary dict) {
            COSName type = dict.getCOSName(COSName.TYPE);
            // A page dictionary reached directly, not through a reference, is another page, so it
            // is neither walked nor changed.
            if (type != null && COSName.PAGE.equals(type) && dict != page.getCOSObject()) {
                return;
            }

            for (COSName name : new ArrayList<>(dict.keySet())) {
                COSBase item = dict.getItem(name);
                //avoid page referencing
                if (isRefedOtherPage(item)) {
                    dict.removeItem(name);
                } else {
                    killOtherRefedPages(item);
                }
            }
        }

        private void killOtherRefedPages(COSArray arr) {
            for (int i = 0; i < arr.size(); i++) {
                if (isRefedOtherPage(arr.get(i))) {
                    // The slot is nulled rather than removed so the array keeps its length and the
                    // positions of its other items.
                    arr.set(i, COSNull.NULL); //no remove
                } else {
                    killOtherRefedPages((COSBase)arr.get(i));
                }
            }
        }

        private void killOtherRefedPages(COSObject obj) {
            killOtherRefedPages(obj.getObject());
        }

        private boolean isRefedOtherPage(COSBase base) {
            if (base instanceof COSObject) {
                COSBase obj = ((COSObject) base).getObject();
                if (obj instanceof COSDictionary) {
                    COSDictionary dict = (COSDictionary)obj;
                    COSName type = dict.getCOSName(COSName.TYPE);
                    if (type != null && COSName.PAGE.equals(type) && dict != page.getCOSObject()) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

	/**
	 * Any failure is printed and the page keeps the resources it had, since setResources is the
	 * last step of optimizeXObjects.
	 */
	public static void optimizePage(PDPage page) {
        try {
            optimizeXObjects(page);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * remove unused XObject resources for this page
     */
    public static void optimizeXObjects(PDPage page) throws IOException {
        // Names drawn with Do in the page's own content; names used only inside form XObjects
        // belong to those forms' resources.
        final ArrayList<COSName> referencedXObjects = new ArrayList<COSName>();
        PDFStreamEngine engine = new PDFStreamEngine() {
            {
                // Only Do is registered, so the engine parses the content without running other
                // operators, and this override records the name instead of drawing.
                this.addOperator(new DrawObject() {
                    @Override
                    public void process(Operator operator, List<COSBase> arguments) throws IOException {
                        //Operator(Do): {Im0}
                        referencedXObjects.add((COSName) arguments.get(0));
                    }
                });
            }
        };
        engine.processPage(page);

        COSDictionary resources = page.getResources().getCOSObject();
        if (resources != null) {
            // Filters a copy so a resources dictionary shared with the source page or other pages
            // is left intact.
            resources = new COSDictionary(resources); //copy
            COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
            if (xobjects != null) {
                COSDictionary filteredXobjects = new COSDictionary();
                for (COSName name : xobjects.keySet()) {
                    if (referencedXObjects.contains(name)) {
                        filteredXobjects.setItem(name, xobjects.getItem(name));
                    }
                }
                // e.g. /Im0 and /Im1 present but the content only does "/Im0 Do": /Im0 is kept and
                // the filtered dictionary installed. If both are drawn, nothing is replaced.
                if (filteredXobjects.size() != xobjects.size()) {
                    resources.setItem(COSName.XOBJECT, filteredXobjects);
                    page.setResources(new PDResources(resources));
                }
            }
        }
    }

    public static File optimizePdf(File in, File out) throws IOException {
        PDDocument doc = PDDocument.load(in);
        // Makes save write the output without the source's encryption.
        doc.setAllSecurityToBeRemoved(true);
        try {
            int numPages = doc.getNumberOfPages();
            for (int pi = 0; pi < numPages; pi++) {
                PDPage page = doc.getPage(pi);
                optimizeXObjects(page);
            }

            doc.save(out);
            return out;
        } finally {
            doc.close();
        }
    }
}
