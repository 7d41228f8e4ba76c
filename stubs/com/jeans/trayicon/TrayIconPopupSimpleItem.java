/*
 * Stand-in for com.jeans.trayicon, a Windows-only native tray icon library that no registry
 * serves: an item of the tray menu keeps its state and listeners.
 */
package com.jeans.trayicon;

import java.awt.event.ActionListener;
import java.util.Vector;

public class TrayIconPopupSimpleItem {

	private String text;
	private boolean isDefault;
	private boolean enabled = true;
	private Vector listeners = new Vector();

	public TrayIconPopupSimpleItem(String text) {
		this.text = text;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}
}
