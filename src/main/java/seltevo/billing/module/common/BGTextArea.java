/*
 * Text area that paints a gray placeholder over its content after normal painting, only while the
 * document holds no characters.
 */
package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextArea;

/**
 * Многострочное поле ввода; пока оно пустое, в нём серым показывается подсказка
 */
public class BGTextArea
	extends JTextArea
{
	/**
	 * Null means no placeholder is drawn.
	 */
	private String emptyText;

	public BGTextArea( int rows, int columns )
	{
		super( rows, columns );
	}

	/**
	 * Подсказка для пустого поля, строки разделяются "\n".
	 */
	public void setEmptyText( String emptyText )
	{
		this.emptyText = emptyText;
		// Repaints at once so a changed placeholder shows without waiting for an edit.
		repaint();
	}

	@Override
	protected void paintComponent( Graphics g )
	{
		super.paintComponent( g );
		if( emptyText == null || getDocument().getLength() > 0 )
			return;

		g.setColor( Color.GRAY );
		g.setFont( getFont() );
		Insets insets = getInsets();
		int lineHeight = g.getFontMetrics().getHeight();
		// The first baseline sits one ascent below the top inset; each further line moves down by
		// the font height.
		int y = insets.top + g.getFontMetrics().getAscent();
		for( String line : emptyText.split( "\n" ) )
		{
			g.drawString( line, insets.left, y );
			y += lineHeight;
		}
	}
}
