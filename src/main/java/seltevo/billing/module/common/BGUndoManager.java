/*
 * Undo manager that attaches itself to one text component: it records every undoable edit of the
 * component's current document and binds the platform menu shortcut with Z and Y to undo and redo
 * actions in the component's own input and action maps.
 */
package seltevo.billing.module.common;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/**
 * Отмена и возврат правок текстового компонента: Ctrl+Z и Ctrl+Y
 */
public class BGUndoManager
	extends UndoManager
{
	private static final String UNDO = "undo";
	private static final String REDO = "redo";

	/**
	 * Подключает менеджер к документу компонента и вешает клавиши отмены и возврата.
	 */
	public void setActionUndoAndRedo( JTextComponent component )
	{
		// Only the document present now gets the listener; a document set on the component later
		// is not recorded.
		component.getDocument().addUndoableEditListener( this );

		// Uses the platform menu shortcut mask, so the bindings follow the usual modifier key of
		// the system.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		component.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_Z, mask ), UNDO );
		component.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_Y, mask ), REDO );

		component.getActionMap().put( UNDO, new AbstractAction( UNDO )
		{
			public void actionPerformed( ActionEvent e )
			{
				// Checked first because UndoManager.undo and redo throw CannotUndoException or
				// CannotRedoException when there is nothing to undo or redo.
				if( canUndo() )
					undo();
			}
		} );
		component.getActionMap().put( REDO, new AbstractAction( REDO )
		{
			public void actionPerformed( ActionEvent e )
			{
				if( canRedo() )
					redo();
			}
		} );
	}
}
