/*
 * Single-line text field whose preferred width comes from its column count.
 */
package seltevo.billing.module.common;

import javax.swing.JTextField;

/**
 * Поле ввода текста
 */
public class BGTextField
	extends JTextField
{
	public BGTextField( int columns )
	{
		super( columns );
	}
}
