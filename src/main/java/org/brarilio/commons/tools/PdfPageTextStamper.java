/*
 * Draws one line of text as a translucent stamp on a PDF page, at one of nine anchor positions and
 * optionally rotated. Settings live in fields with setters, some of which accept strings parsed by
 * positionByName, zPositionByName or setColor. processPage first replaces characters the font
 * cannot encode, then opens a content stream before or after the page content depending on the
 * z-position, sets alpha and colour, and draws the text with the matrix from getTextMatrix.
 * getTextMatrix measures the text, picks the angle and computes the anchor point from the rotated
 * text extents plus a margin in millimetres.
 */
package org.brarilio.commons.tools;

import java.awt.Color;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * Creates text 'stamps' to overlay onto pages of a pdf document
 */
public class PdfPageTextStamper
{
	/**
	 * Each value is column*3 + row, where column is 0 left, 1 center, 2 right and row is 0 bottom,
	 * 1 middle, 2 top.
	 */
	public static final int POS_BOTTOM_LEFT = 0;
	public static final int POS_MIDDLE_LEFT = 1;
	public static final int POS_TOP_LEFT = 2;
	public static final int POS_BOTTOM_CENTER = 3;
	public static final int POS_MIDDLE_CENTER = 4;
	public static final int POS_TOP_CENTER = 5;
	public static final int POS_BOTTOM_RIGHT = 6;
	public static final int POS_MIDDLE_RIGHT = 7;
	public static final int POS_TOP_RIGHT = 8;

	public static final int ZPOS_BACKGROUND = 0;
	public static final int ZPOS_FOREGROUND = 1;

	protected PDFont font = PDType1Font.HELVETICA_BOLD;
	protected int position = POS_MIDDLE_CENTER;
	protected int zPosition = ZPOS_FOREGROUND;
	/**
	 * Degrees; NaN means the angle comes from defaultAngleByPosition for the current position.
	 */
	protected double angle = Double.NaN;
	protected String text = "PLEASE CHANGE";
	/**
	 * Set by processPage and read by getTextMatrix, so getTextMatrix needs processPage to have run
	 * first.
	 */
	protected String internalText;
	protected double fontSize = 20.0;
	protected double alpha = 0.5;
	protected Color color = Color.RED;
	/**
	 * Margins in millimetres from the anchored page edges, converted with mmToPt.
	 */
	protected double spaceX = 0.0;
	protected double spaceY = 0.0;

	public PDFont getFont()
	{
		return font;
	}

	public void setFont( PDFont font )
	{
		// A null font is ignored and the previous font is kept.
		if( font != null )
		{
			this.font = font;
		}
	}

	public int getPos()
	{
		return this.position;
	}

	public void setPos( int position )
	{
		this.position = position;
	}

	public void setPos( String position )
	{
		this.position = positionByName( position );
	}

	public void setZPos( int zPosition )
	{
		this.zPosition = zPosition;
	}

	public void setZPos( String zPosition )
	{
		this.zPosition = zPositionByName( zPosition );
	}

	public double getAngle()
	{
		return this.angle;
	}

	public void setAngle( double angle )
	{
		this.angle = angle;
	}

	public String getText()
	{
		return text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public double getFontSize()
	{
		return this.fontSize;
	}

	public void setFontSize( double fontSize )
	{
		this.fontSize = fontSize;
	}

	public double getAlpha()
	{
		return this.alpha;
	}

	public void setAlpha( double alpha )
	{
		// Clamped to the range 0 to 1.
		if( alpha > 1.0 ) alpha = 1.0;
		if( alpha < 0.0 ) alpha = 0.0;
		this.alpha = alpha;
	}

	public Color getColor()
	{
		return this.color;
	}

	public void setColor( Color color )
	{
		this.color = color;
	}

	/**
	 * Accepts "#rrggbb", "#rrggbbaa", "rgba(r,g,b,a)" with a from 0 to 1, and "rgb(r,g,b)". color
	 * and alpha are assigned only after every part parses, so a malformed or unknown string leaves
	 * both unchanged. Example: "#FF000080" gives red with alpha 128/255, about 0.502.
	 */
	public void setColor( String str )
	{
		if( str == null ) return;
		int r = 0, g = 0, b = 0, a = -1;

		// Parse color string

		try
		{
			if( str.startsWith( "#" ) )
			{
				r = Integer.parseInt( str.substring( 1, 3 ), 16 );
				g = Integer.parseInt( str.substring( 3, 5 ), 16 );
				b = Integer.parseInt( str.substring( 5, 7 ), 16 );

				if( str.length() > 7 )
				{
					a = Integer.parseInt( str.substring( 7, 9 ), 16 );
				}

				color = new Color( r, g, b );
				if( a >= 0 )
				{
					alpha = a / 255.0;
				}
			}
			else if( str.startsWith( "rgba" ) )
			{
				str = str.replace( "rgba", "" );
				str = str.replace( "(", "" );
				str = str.replace( ")", "" );
				StringTokenizer tokenizer = new StringTokenizer( str.trim(), "," );
				r = Integer.parseInt( tokenizer.nextToken().trim() );
				g = Integer.parseInt( tokenizer.nextToken().trim() );
				b = Integer.parseInt( tokenizer.nextToken().trim() );
				// Rounds to 0..255, e.g. 0.5 gives 127.5 + 0.5, which truncates to 128.
				a = ( int )(( Double.parseDouble( tokenizer.nextToken().trim() ) * 255.0 ) + 0.5 );
				color = new Color( r, g, b );
				alpha = a / 255.0;
			}
			else if( str.startsWith( "rgb" ) )
			{
				// "rgba" strings never reach this branch because the branch above checks for that
				// prefix first.
				str = str.replace( "rgb", "" );
				str = str.replace( "(", "" );
				str = str.replace( ")", "" );
				StringTokenizer tokenizer = new StringTokenizer( str.trim(), "," );
				r = Integer.parseInt( tokenizer.nextToken().trim() );
				g = Integer.parseInt( tokenizer.nextToken().trim() );
				b = Integer.parseInt( tokenizer.nextToken().trim() );
				color = new Color( r, g, b );
			}
		}
		catch( Exception ignored )
		{
		}
	}

	/**
	 * Tests each code point on its own (surrogate pairs count as one) by measuring it with the
	 * font; a code point whose measurement throws is replaced with "?", so showText later gets
	 * only characters the font could measure.
	 */
	public static String transformText( PDFont font, String text )
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder sbc = new StringBuilder();

		for( int offset = 0, codePoint; offset < text.length(); offset+= Character.charCount( codePoint ))
		{
			sbc.setLength( 0 );
			codePoint = text.codePointAt( offset );
			sbc.appendCodePoint( codePoint );

			try
			{
				font.getStringWidth( sbc.toString() );
				sb.appendCodePoint( codePoint );
			}
			catch( Exception e )
			{
				sb.append( "?" );
			}
		}

		return sb.toString();
	}

	public void processPage( PDDocument doc, PDPage page ) throws IOException
	{
		// Recomputed on every call, so changes to text or font take effect on the next page.
		internalText = transformText( font, text );

		PDPageContentStream.AppendMode appendMode = zPosition == ZPOS_BACKGROUND ?
			PDPageContentStream.AppendMode.PREPEND : PDPageContentStream.AppendMode.APPEND;
		// The last argument resets the graphics context, so transforms left over from the existing
		// page content do not shift or scale the stamp.
		PDPageContentStream cs = new PDPageContentStream( doc, page, appendMode, true, true );

		PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
		// Only the fill alpha is set, which is what filled text uses.
		graphicsState.setNonStrokingAlphaConstant(( float )alpha );

		cs.setGraphicsStateParameters( graphicsState );
		cs.setNonStrokingColor( color );
		cs.beginText();
		cs.setFont( font, ( float )fontSize );
		cs.setTextMatrix( getTextMatrix( page ));
		cs.showText( internalText );
		cs.endText();
		cs.close();
	}

	public double getSpaceX()
	{
		return spaceX;
	}

	public void setSpaceX( double spaceX )
	{
		this.spaceX = spaceX;
	}

	public double getSpaceY()
	{
		return spaceY;
	}

	public void setSpaceY( double spaceY )
	{
		this.spaceY = spaceY;
	}

	protected Matrix getTextMatrix( PDPage page ) throws IOException
	{
		// Init translate matrix

		Matrix m = Matrix.getTranslateInstance( 0.0f, 0.0f );

		// Calculate rotation angle

		double angle = Double.isNaN( this.angle ) ?
			defaultAngleByPosition( position ) : this.angle;
		angle = angle * Math.PI / 180.0;

		// Determine text width and height

		double tw = font.getStringWidth( internalText ) / 1000.0F * fontSize;
		// Cap height is used as the text height, so descenders are not counted.
		double th = font.getFontDescriptor().getCapHeight() / 1000.0F * fontSize;

		// Calculate half-width and half-height

		double twh = tw / 2.0;
		double thh = th / 2.0;

		// Calculate page width and height

		double pw = page.getBBox().getWidth();
		double ph = page.getBBox().getHeight();

		// Calculate half page width and height

		double pwh = pw / 2.0;
		double phh = ph / 2.0;

		// Calculate rotated half text width and height

		double twha = twh * Math.cos( angle ) - thh * Math.sin( angle );
		double thha = thh * Math.cos( angle ) + twh * Math.sin( angle );

		// Convert width and height shift to points

		double sx = mmToPt( spaceX );
		double sy = mmToPt( spaceY );

		// Calculate text position for each of the 9 anchors
		//
		// twsin90 -> tw * halfSin( angle, 1 )
		// twcos360 -> tw * halfSin( angle, 0 )
		// thsin90 -> th * halfSin( angle, 1 )
		// thcos360 -> th * halfSin( angle, 0 )
		// twsin180 -> tw * halfSin( angle, -1 )
		// twcos0 -> tw * halfSin( angle, -2 )
		// thsin180 -> th * halfSin( angle, -1 )
		// thcos0 -> th * halfSin( angle, -2 )

		// Determine drawing position by bounding box and line size

		double ix, iy;

		// halfSin picks only the rotated extents that would cross an edge. At 0° bottom-left gives
		// (sx, sy); at 90° the text extends th to the left of its origin, so ix is th + sx.
		if( position == POS_BOTTOM_LEFT )
		{
			ix = tw * halfSin( angle, -1 ) + th * halfSin( angle, 0 ) + sx;
			iy = th * halfSin( angle, -1 ) + tw * halfSin( angle, -2 ) + sy;
		}
		else if( position == POS_MIDDLE_LEFT )
		{
			ix = tw * halfSin( angle, -1 ) + th * halfSin( angle, 0 ) + sx;
			iy = phh - thha;
		}
		else if( position == POS_TOP_LEFT )
		{
			ix = tw * halfSin( angle, -1 ) + th * halfSin( angle, 0 ) + sx;
			// At 0° this places the baseline th + sy below the top edge.
			iy = ph - th * halfSin( angle, 1 ) - tw * halfSin( angle, 0 ) - sy;
		}
		else if( position == POS_BOTTOM_CENTER )
		{
			ix = pwh - twha;
			iy = th * halfSin( angle, -1 ) + tw * halfSin( angle, -2 ) + sy;
		}
		else if( position == POS_MIDDLE_CENTER )
		{
			ix = pwh - twha;
			iy = phh - thha;
		}
		else if( position == POS_TOP_CENTER )
		{
			ix = pwh - twha;
			iy = ph - th * halfSin( angle, 1 ) - tw * halfSin( angle, 0 ) - sy;
		}
		else if( position == POS_BOTTOM_RIGHT )
		{
			// At 0° this is pw - tw - sx, so the text ends sx from the right edge.
			ix = pw - tw * halfSin( angle, 1 ) - th * halfSin( angle, -2 ) - sx;
			iy = th * halfSin( angle, -1 ) + tw * halfSin( angle, -2 ) + sy;
		}
		else if( position == POS_MIDDLE_RIGHT )
		{
			ix = pw - tw * halfSin( angle, 1 ) - th * halfSin( angle, -2 ) - sx;
			iy = phh - thha;
		}
		else if( position == POS_TOP_RIGHT )
		{
			ix = pw - tw * halfSin( angle, 1 ) - th * halfSin( angle, -2 ) - sx;
			iy = ph - th * halfSin( angle, 1 ) - tw * halfSin( angle, 0 ) - sy;
		}
		else
		{
			// Any position value outside the nine constants is drawn centred.
			ix = pwh - twha;
			iy = phh - thha;
		}

		// Translating before rotating makes the rotation turn about the text origin.
		m.translate(( float )ix, ( float )iy );
		m.rotate( angle );

		return m;
	}

	/**
	 * Returns max(0, sin(rad + shift*90°)): shift 0 is the positive part of sin, 1 of cos, -1 of
	 * -cos and -2 of -sin.
	 */
	public static double halfSin( double rad, int shift )
	{
		double val = Math.sin( rad + shift * Math.PI / 2.0 );
		if( val < 0.0 ) val = 0.0;
		return val;
	}

	/**
	 * A null name throws NullPointerException. The numeric names count row by row from "0"
	 * top-left to "8" bottom-right, which differs from the POS_ values. Unknown names give
	 * middle-center.
	 */
	public static int positionByName( String name )
	{
		name = name.toLowerCase();

		if(      name.equals( "top-left" )      || name.equals( "0" ))
			return POS_TOP_LEFT;
		else if( name.equals( "middle-left" )   || name.equals( "3" ))
			return POS_MIDDLE_LEFT;
		else if( name.equals( "bottom-left" )   || name.equals( "6" ))
			return POS_BOTTOM_LEFT;
		else if( name.equals( "top-center" )    || name.equals( "1" ))
			return POS_TOP_CENTER;
		else if( name.equals( "middle-center" ) || name.equals( "4" ))
			return POS_MIDDLE_CENTER;
		else if( name.equals( "bottom-center" ) || name.equals( "7" ))
			return POS_BOTTOM_CENTER;
		else if( name.equals( "top-right" )     || name.equals( "2" ))
			return POS_TOP_RIGHT;
		else if( name.equals( "middle-right" )  || name.equals( "5" ))
			return POS_MIDDLE_RIGHT;
		else if( name.equals( "bottom-right" )  || name.equals( "8" ))
			return POS_BOTTOM_RIGHT;
		else
			return POS_MIDDLE_CENTER;
	}

	/**
	 * A null name throws NullPointerException; unknown names give foreground.
	 */
	public static int zPositionByName( String name )
	{
		name = name.toLowerCase();

		if( name.equals( "top" ) || name.equals( "1" ) || name.equals( "foreground" ))
			return ZPOS_FOREGROUND;
		else if( name.equals( "bottom" ) || name.equals( "0" ) || name.equals( "background" ))
			return ZPOS_BACKGROUND;
		else
			return ZPOS_FOREGROUND;
	}

	/**
	 * There are 72/25.4 ≈ 2.83465 points per millimetre, so 10 mm is about 28.35 pt.
	 */
	public static double mmToPt( double mm )
	{
		return mm * 2.83465;
	}

	public static double ptToMm( double pt )
	{
		return pt / 2.83465;
	}

	/**
	 * Middle-left text reads bottom to top and middle-right text reads top to bottom; all other
	 * positions are horizontal.
	 */
	public static double defaultAngleByPosition( int pos )
	{
		if( pos == POS_MIDDLE_LEFT )
		{
			return 90.0;
		}
		else if( pos == POS_MIDDLE_RIGHT )
		{
			return -90.0;
		}
		else
		{
			return 0.0;
		}
	}
}
