/*
 * Wraps another Swing Action and forwards every call to it (execution, values, enabled state and
 * listener registration), so the wrapper behaves exactly like the wrapped action.
 */
package ru.seltevo.common.client;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

class DelegatingAction implements Action {

	final Action delegate;

	DelegatingAction(Action delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		delegate.actionPerformed(e);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		delegate.addPropertyChangeListener(listener);
	}

	@Override
	public Object getValue(String key) {
		return delegate.getValue(key);
	}

	@Override
	public boolean isEnabled() {
		return delegate.isEnabled();
	}

	@Override
	public void putValue(String key, Object value) {
		delegate.putValue(key, value);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		delegate.removePropertyChangeListener(listener);
	}

	@Override
	public void setEnabled(boolean arg) {
		delegate.setEnabled(arg);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	/**
	 * The argument is compared against the delegate, so a wrapper equals the action it wraps;
	 * hashCode returns the delegate's hash to stay consistent with this.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj == this || delegate.equals(obj);
	}

	public Action getDelegate() {
		return delegate;
	}

}
