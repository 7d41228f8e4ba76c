package com.briteria.ui.actions;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * Action that works on a component context and is only enabled for valid contexts.
 *
 */
public abstract class ContextSensitiveAction extends AbstractAction
{

	public ContextSensitiveAction() {
		super();
	}

	/**
	 * Checks if the context is valid
	 * 
	 * @param context the context to check
	 * @return true if the context is valid, false otherwise
	 */
	public abstract boolean isValidContext(JComponent context);
	
	/**
	 * Sets the context to start actions on
	 * 
	 * @param context The context to perform this action on
	 */
	public abstract void setContext(JComponent context);

}
