/*
 * Rescales each page of a PDF onto one fixed target size, keeping the content's aspect ratio and
 * centring it. For each page, processPdf calls processPage, which gets a target box, scale and
 * offsets from transformMediaBox, replaces the media box, prepends a matching transform to the
 * page content, then passes the same numbers to updateBox for the crop, trim, art and bleed boxes.
 * An exception on one page is logged and the loop moves on to the next page. Target size and
 * orientation mode are fixed at construction; only the logger can be swapped later.
 */
package org.brarilio.commons.tools;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;
import org.brarilio.commons.logger.Logger;
import org.brarilio.commons.logger.StreamLogger;

/**
 * Changes pages size of a pdf document. The pdf page's content is fit onto the target size
 * (similar to a 'shrink to fit' option)
 */
public class PdfPageSizeChanger
{
	private PDRectangle pageSize;
	private boolean autoOrientation;
	private Logger logger = new StreamLogger();

	public PdfPageSizeChanger( PDRectangle pageSize )
	{
		this( pageSize, true );
	}

	public PdfPageSizeChanger( PDRectangle pageSize, boolean autoOrientation )
	{
		this.pageSize = pageSize;
		this.autoOrientation = autoOrientation;
	}

	public PdfPageSizeChanger( PDRectangle pageSize, String pageOrientation )
	{
		this.pageSize = pageSize;

		// "portrait" and "landscape" reorder the sides so the shorter or the longer one is the
		// width, and turn off per-page swapping.
		if( "auto".equals( pageOrientation ))
		{
			autoOrientation = true;
		}
		else if( "portrait".equals( pageOrientation ))
		{
			float w = pageSize.getWidth();
			float h = pageSize.getHeight();
			this.pageSize = new PDRectangle( Math.min( w, h ), Math.max( w, h ));
			autoOrientation = false;
		}
		else if( "landscape".equals( pageOrientation ))
		{
			float w = pageSize.getWidth();
			float h = pageSize.getHeight();
			this.pageSize = new PDRectangle( Math.max( w, h ), Math.min( w, h ));
			autoOrientation = false;
		}
		else
		{
			// The logger field initializer has already run, so this warning goes to the default
			// StreamLogger. pageSize stays as given and autoOrientation keeps its default false,
			// so no per-page swapping happens.
			logger.logWarn( "Unknown orientation value: " + pageOrientation );
		}
	}

	public void setLogger( Logger logger )
	{
		this.logger = logger;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public void processPdf( File inputPdf, File outputPdf ) throws IOException
	{
		try( PDDocument doc = PDDocument.load( inputPdf ))
		{
			processPdf( doc );
			doc.save( outputPdf );
		}
	}

	/**
	 * Changes the document in place; the caller must save it. The page count is read once before
	 * the loop.
	 */
	public void processPdf( PDDocument doc ) throws IOException
	{
		int numPages = doc.getNumberOfPages();
		for( int pi = 0; pi < numPages; pi++ )
		{
			try
			{
				processPage( doc, doc.getPage( pi ));
			}
			catch( Exception e )
			{
				logger.logErr( e );
			}
		}
	}

	/**
	 * Scales both corners about the origin, e.g. (10,20)-(110,220) at 0.5 becomes (5,10)-(55,110).
	 */
	protected PDRectangle scaleRect( PDRectangle rect, double scale )
	{
		PDRectangle newRect = new PDRectangle();
		newRect.setLowerLeftX(( float )( rect.getLowerLeftX() * scale ));
		newRect.setLowerLeftY(( float )( rect.getLowerLeftY() * scale ));
		newRect.setUpperRightX(( float )( rect.getUpperRightX() * scale ));
		newRect.setUpperRightY(( float )( rect.getUpperRightY() * scale ));
		return newRect;
	}

	protected void updateBox( PDPage page, COSName boxName,
		PDRectangle oldMediaBox, TransformResult t )
	{
		COSDictionary pageDict = page.getCOSObject();
		// The box may come from the page or be inherited from a parent node in the page tree; if
		// it is absent, nothing is written.
		COSBase base = PDPageTree.getInheritableAttribute( pageDict, boxName );

		if( base instanceof COSArray )
		{
			PDRectangle rect = new PDRectangle(( COSArray )base );
			// A box equal to the old media box (within 0.001) becomes exactly the new media box
			// rather than a scaled copy.
			if( equals( rect, oldMediaBox, 0.001f ))
			{
				rect = t.box;
			}
			else
			{
				// a box inside the media box is scaled and moved with the content
				rect = new PDRectangle( rect.getLowerLeftX() * t.scale + t.translateX, rect.getLowerLeftY() * t.scale + t.translateY,
					rect.getWidth() * t.scale, rect.getHeight() * t.scale );
			}
			// Written on the page's own dictionary, so an inherited value is now overridden for
			// this page only.
			pageDict.setItem( boxName, rect );
		}
	}

	/**
	 * Example: a 612x792 media box onto 595x842 gives scaleX 0.972 and scaleY 1.063, so scale is
	 * 0.972. translateX is (595 - 595)/2 = 0 and translateY is (842 - 770)/2 = 36, which centres
	 * the content vertically.
	 */
	protected TransformResult transformMediaBox( PDRectangle mediaBox )
	{
		float w1, w2, h1, h2, scale;

		w1 = mediaBox.getWidth();
		w2 = pageSize.getWidth();
		h1 = mediaBox.getHeight();
		h2 = pageSize.getHeight();

		// A square box counts as portrait, because the comparison is strict.
		boolean mediaBoxIsLandscape = mediaBox.getWidth() > mediaBox.getHeight();
		boolean pageSizeIsLandscape = pageSize.getWidth() > pageSize.getHeight();

		if( mediaBoxIsLandscape != pageSizeIsLandscape && autoOrientation )
		{
			w2 = pageSize.getHeight();
			h2 = pageSize.getWidth();
		}

		// Scale
		float scaleX = w2 / w1;
		float scaleY = h2 / h1;
		scale = Math.min( scaleX, scaleY );

		TransformResult result = new TransformResult();
		result.box = new PDRectangle( w2, h2 );
		result.scale = scale;
		// The lower-left corner is subtracted first, so content whose origin is not at 0,0 still
		// lands inside the new box.
		result.translateX = -mediaBox.getLowerLeftX();
		result.translateX *= scale;
		result.translateX += ( w2 - w1 * scale ) / 2.0f;
		result.translateY = -mediaBox.getLowerLeftY();
		result.translateY *= scale;
		result.translateY += ( h2 - h1 * scale ) / 2.0f;

		return result;
	}

	protected boolean equals( PDRectangle r1, PDRectangle r2, float tolerance )
	{
		float dllx = Math.abs( r1.getLowerLeftX() - r2.getLowerLeftX() );
		float dlly = Math.abs( r1.getLowerLeftY() - r2.getLowerLeftY() );
		float durx = Math.abs( r1.getUpperRightX() - r2.getUpperRightX() );
		float dury = Math.abs( r1.getUpperRightY() - r2.getUpperRightY() );
		return dllx <= tolerance && dlly <= tolerance &&
			durx <= tolerance && dury <= tolerance;
	}

	protected void processPage( PDDocument doc, PDPage page ) throws IOException
	{
		PDRectangle mediaBox = page.getMediaBox();
		TransformResult transformResult = transformMediaBox( mediaBox );
		// A page already at the target size is left completely untouched, including its other
		// boxes.
		if( equals( mediaBox, transformResult.box, 0.001f ))
		{
			return;
		}

		page.setMediaBox( transformResult.box );

		// The translation is applied after scaling, so a point x ends up at x*scale + translateX,
		// which is the same mapping updateBox uses.
		Matrix m = new Matrix();
		m.translate( transformResult.translateX, transformResult.translateY );
		m.scale( transformResult.scale, transformResult.scale );
		// PREPEND puts the transform before the existing content, so all of that content is scaled
		// and moved.
		PDPageContentStream contentStream = new PDPageContentStream(
			doc, page, PDPageContentStream.AppendMode.PREPEND, true );
		contentStream.transform( m );
		contentStream.close();

		// The old media box is passed in because page.getMediaBox() now returns the new one.
		updateBox( page, COSName.CROP_BOX, mediaBox, transformResult );
		updateBox( page, COSName.TRIM_BOX, mediaBox, transformResult );
		updateBox( page, COSName.ART_BOX, mediaBox, transformResult );
		updateBox( page, COSName.BLEED_BOX, mediaBox, transformResult );
	}

	protected static class TransformResult
	{
		/**
		 * Its lower-left corner is always 0,0.
		 */
		PDRectangle box;
		float scale;
		float translateX; // after scale
		float translateY; // after scale
	}
}
