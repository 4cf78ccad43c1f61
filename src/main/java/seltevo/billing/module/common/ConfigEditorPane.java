/*
 * Holds a styled document that recolors configuration text as it is edited. After each insert or
 * removal, the affected lines are reset to plain text; lines starting with # after leading spaces
 * become gray italic, and in other lines the text before the first = gets the bold key style.
 * Restyling runs with the styling flag set, so its attribute changes are not reported as undoable
 * edits and undo listeners see only text changes.
 */
package seltevo.billing.module.common;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Редактор конфигурации вида key=value с подсветкой
 */
public class ConfigEditorPane
	extends JTextPane
{
	/**
	 * Документ конфигурации: строки-комментарии (#) серые курсивом, ключ в key=value выделен цветом.
	 * Изменённые строки перекрашиваются при вставке и удалении.
	 */
	public static class ConfigStyledDoc
		extends DefaultStyledDocument
	{
		/**
		 * TEXT holds no attributes, so applying it with replace set clears any earlier styling.
		 */
		private static final SimpleAttributeSet TEXT = new SimpleAttributeSet();
		private static final SimpleAttributeSet COMMENT = new SimpleAttributeSet();
		private static final SimpleAttributeSet KEY = new SimpleAttributeSet();
		static
		{
			StyleConstants.setForeground( COMMENT, Color.GRAY );
			StyleConstants.setItalic( COMMENT, true );
			StyleConstants.setForeground( KEY, new Color( 0x000080 ) );
			StyleConstants.setBold( KEY, true );
		}

		/** Перекраска не попадает в историю отмены правок. */
		private boolean styling = false;

		@Override
		public void insertString( int offs, String str, AttributeSet a )
			throws BadLocationException
		{
			// The caller's attributes are ignored; text always goes in plain and restyle colors
			// it.
			super.insertString( offs, str, TEXT );
			// Restyles from the insert point to its end, covering every line the new text touches
			// or creates.
			restyle( offs, str.length() );
		}

		@Override
		public void remove( int offs, int len )
			throws BadLocationException
		{
			super.remove( offs, len );
			// Length 0 restyles only the line where the removal happened, which now also holds the
			// text that followed the removed part.
			restyle( offs, 0 );
		}

		@Override
		protected void fireUndoableEditUpdate( UndoableEditEvent e )
		{
			// Suppressed only while restyle runs, so text edits still reach undo listeners.
			if( !styling )
			{
				super.fireUndoableEditUpdate( e );
			}
		}

		private void restyle( int offs, int length )
			throws BadLocationException
		{
			Element root = getDefaultRootElement();
			int first = root.getElementIndex( offs );
			int last = root.getElementIndex( offs + length );
			styling = true;
			try
			{
				for( int i = first; i <= last; i++ )
				{
					Element line = root.getElement( i );
					int start = line.getStartOffset();
					// Clamped to the document length because the last line's end offset lies one
					// past the text.
					int end = Math.min( line.getEndOffset(), getLength() );
					String text = getText( start, end - start );
					// Resets the whole line first so a line that stopped being a comment or lost
					// its = drops the old styling.
					setCharacterAttributes( start, end - start, TEXT, true );
					// Leading spaces are ignored, so "  # note" is a comment too.
					if( text.trim().startsWith( "#" ) )
					{
						setCharacterAttributes( start, end - start, COMMENT, true );
					}
					else
					{
						int eq = text.indexOf( '=' );
						// Requires a non-empty key, so a line starting with = gets no key style;
						// in "port=80" eq is 4 and the four key characters are styled.
						if( eq > 0 )
						{
							setCharacterAttributes( start, eq, KEY, true );
						}
					}
				}
			}
			finally
			{
				// Reset in finally so a failure while restyling does not stop later edits from
				// reaching undo listeners.
				styling = false;
			}
		}
	}
}
