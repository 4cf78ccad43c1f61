/*
 * Specialises the document editor for plain-text configuration files: it uses ConfigStyledDoc as
 * the document, sets the pane to plain text, and toggles comments by adding or removing a leading
 * '#'. toggleComment edits the whole text as a string, installs it again through setText, and then
 * restores the caret and selection, shifted by the characters it inserted or deleted.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.ConfigEditorPane;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

public class BGConfigEditor extends BGDocumentEditor
{
  @Override
  protected StyledDocument createDocument()
  {
    return new ConfigEditorPane.ConfigStyledDoc();
  }

  @Override
  protected JTextPane createTextPane( StyledDocument doc )
  {
    JTextPane pane = super.createTextPane( doc );
    pane.setContentType( "text/plain" );
    return pane;
  }

  @Override
  protected void toggleComment()
  {
    int selStart = textPane.getSelectionStart();
    int selEnd = textPane.getSelectionEnd();
    int curPos = textPane.getCaretPosition();

    StringBuilder lines = new StringBuilder( getText() );

    // search back for start
    int lineStart = selStart;
    // Walks back from the selection start to the character after the previous newline, or to 0.
    while( lineStart > 0 )
    {
      if( lines.charAt( lineStart - 1 ) == '\n' )
        break;
      lineStart--;
    }

    boolean newLine = true;
    List<Integer> lineStarts = new ArrayList<>();
    // The loop runs through selEnd inclusive, so a selection that ends right after a newline also
    // takes in the next line. For example, in "a\nb" a selection of 0..2 gives line starts 0 and
    // 2.
    for( int i = lineStart; i <= selEnd; i++ )
    {
      if( newLine )
      {
        lineStarts.add( i );
        newLine = false;
      }

      if( i == lines.length() || lines.charAt( i ) == '\n' )
        newLine = true;
    }

    // Lines are uncommented only when every line starts with '#'. An empty final line, where pos
    // equals the length, counts as uncommented, so any mixed selection gets a '#' on every line.
    boolean allComment = true;
    for( int pos : lineStarts )
    {
      allComment &= pos != lines.length() && lines.charAt( pos ) == '#';
    }

    // Lines are processed from last to first, so each one-character edit does not move the line
    // starts still waiting to be processed.
    for( int i = lineStarts.size() - 1; i >= 0; i-- )
    {
      int pos = lineStarts.get( i );
      if( allComment )
      {
        lines.deleteCharAt( pos );
        if( curPos > pos )
          curPos--;
        if( selStart > pos )
          selStart--;
        if( selEnd > pos )
          selEnd--;
      }
      else
      {
        lines.insert( pos, '#' );
        // Inserting uses >=, so a caret at the start of a line moves past the new '#'; deleting
        // uses >, so a caret at the start of a line stays where it is.
        if( curPos >= pos )
          curPos++;
        if( selStart >= pos )
          selStart++;
        if( selEnd >= pos )
          selEnd++;
      }
    }

    setText( lines.toString() );
    textPane.setCaretPosition( curPos );
    textPane.setSelectionStart( selStart );
    textPane.setSelectionEnd( selEnd );
  }
}
