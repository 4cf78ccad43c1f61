package seltevo.billing.module.common;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Диалог, владелец которого - общее окно приложения
 */
public class BGDialog
	extends JDialog
{
	/** Окно-владелец, родитель окон сообщений диалога. */
	protected Frame frame;

	public BGDialog()
	{
		this( JOptionPane.getRootFrame() );
	}

	private BGDialog( Frame frame )
	{
		super( frame );
		this.frame = frame;
	}

	/**
	 * Ставит окно в центр экрана.
	 */
	public void moveWindowToCenterScreen()
	{
		setLocationRelativeTo( null );
	}
}
