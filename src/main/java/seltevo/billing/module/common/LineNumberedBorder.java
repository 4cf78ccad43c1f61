/*
 * Border for a text component that reserves a column on one side and paints line numbers there,
 * level with the first position of each document line. The column width follows the digit count of
 * the last line number, so insets grow as lines are added. Only lines inside the clip are drawn,
 * and a light separator marks the column edge facing the text. Components that are not text
 * components get zero insets and no painting.
 */
package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Рамка текстового компонента с номерами строк (с 1) сбоку; ширина растёт с числом строк
 */
public class LineNumberedBorder
	extends AbstractBorder
{
	/**
	 * Any location other than LEFT_SIDE puts the column on the right.
	 */
	public static final int LEFT_SIDE = -2;
	/**
	 * Any other justification value left-aligns the numbers after the gap.
	 */
	public static final int RIGHT_JUSTIFY = 1;

	/**
	 * Pixel gap on each side of the numbers.
	 */
	private static final int GAP = 4;

	private int location;
	private int justification;

	public LineNumberedBorder( int location, int justification )
	{
		this.location = location;
		this.justification = justification;
	}

	private int lineCount( JTextComponent text )
	{
		// One root element per line, and an empty document still has one, so numbering starts at
		// 1.
		return text.getDocument().getDefaultRootElement().getElementCount();
	}

	/**
	 * Ширина колонки номеров: по числу цифр в номере последней строки.
	 */
	private int numbersWidth( JTextComponent text )
	{
		FontMetrics fm = text.getFontMetrics( text.getFont() );
		// E.g. 120 lines with digits 7 px wide give 3 * 7 + 2 * 4 = 29 px.
		return fm.stringWidth( String.valueOf( lineCount( text ) ) ) + 2 * GAP;
	}

	@Override
	public Insets getBorderInsets( Component c, Insets insets )
	{
		// All four sides are reset because the Insets object passed in may be reused and still
		// hold old values.
		insets.top = insets.bottom = insets.left = insets.right = 0;
		if( c instanceof JTextComponent )
		{
			int width = numbersWidth( (JTextComponent)c );
			if( location == LEFT_SIDE )
				insets.left = width;
			else
				insets.right = width;
		}
		return insets;
	}

	@Override
	public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
	{
		if( !(c instanceof JTextComponent) )
			return;

		JTextComponent text = (JTextComponent)c;
		// Without a clip the whole border area counts as visible.
		Rectangle clip = g.getClipBounds();
		if( clip == null )
			clip = new Rectangle( x, y, width, height );

		FontMetrics fm = g.getFontMetrics( text.getFont() );
		g.setFont( text.getFont() );
		int numbersWidth = numbersWidth( text );
		// A right-side column starts numbersWidth pixels in from the right edge of the border
		// area.
		int left = location == LEFT_SIDE ? x : x + width - numbersWidth;

		g.setColor( Color.LIGHT_GRAY );
		// The separator sits on the column edge facing the text: its last pixel on the left side,
		// its first on the right.
		int lineX = location == LEFT_SIDE ? left + numbersWidth - 1 : left;
		g.drawLine( lineX, clip.y, lineX, clip.y + clip.height );

		g.setColor( Color.GRAY );
		Element root = text.getDocument().getDefaultRootElement();
		int count = root.getElementCount();
		for( int i = 0; i < count; i++ )
		{
			Rectangle r;
			try
			{
				// Position of the line's first character, so a wrapped line gets one number, at
				// its first row.
				r = text.modelToView( root.getElement( i ).getStartOffset() );
			}
			catch( BadLocationException e )
			{
				break;
			}
			// Lines run top to bottom, so the first one below the clip, or one with no view
			// rectangle, ends the loop.
			if( r == null || r.y > clip.y + clip.height )
				break;
			// Lines above the clip are skipped but still counted, keeping numbers right when
			// scrolled.
			if( r.y + r.height < clip.y )
				continue;

			String number = String.valueOf( i + 1 );
			// Right justification ends each number one gap before the column edge, e.g. in a 29 px
			// column a 14 px number starts at left + 11.
			int numberX = justification == RIGHT_JUSTIFY
				? left + numbersWidth - GAP - fm.stringWidth( number )
				: left + GAP;
			g.drawString( number, numberX, r.y + fm.getAscent() );
		}
	}
}
