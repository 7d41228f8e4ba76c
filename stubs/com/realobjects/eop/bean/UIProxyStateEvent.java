/*
 * Stand-in for RealObjects edit-on Pro (a commercial editor bean that no registry serves):
 * the event of a change of the state at the caret.
 */
package com.realobjects.eop.bean;

import java.util.EventObject;

public class UIProxyStateEvent extends EventObject {

	public UIProxyStateEvent(Object source) {
		super(source);
	}
}
