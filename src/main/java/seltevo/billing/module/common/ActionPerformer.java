/*
 * Contract for a component that keeps ActionListeners and hands an ActionEvent to them on
 * fireActionPerformed.
 */
package seltevo.billing.module.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Компонент, рассылающий ActionEvent своим слушателям
 */
public interface ActionPerformer
{
	public void addActionListener( ActionListener l );

	public void removeActionListener( ActionListener l );

	public void fireActionPerformed( ActionEvent evt );
}
