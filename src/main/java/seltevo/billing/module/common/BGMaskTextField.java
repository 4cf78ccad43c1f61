package seltevo.billing.module.common;

import javax.swing.JFormattedTextField;

/**
 * Поле ввода текста по маске
 */
public class BGMaskTextField
	extends JFormattedTextField
{
}
