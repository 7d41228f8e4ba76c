/*
 * Stand-in for RealObjects edit-on Pro (a commercial editor bean that no registry serves):
 * told when the state at the caret changes.
 */
package com.realobjects.eop.bean;

import java.util.EventListener;

public interface UIProxyStateListener extends EventListener {

	void uiStateChanged(UIProxyStateEvent evt);
}
