/*
 * Stand-in for com.jeans.trayicon, a Windows-only native tray icon library that no registry
 * serves: the tray menu keeps its items.
 */
package com.jeans.trayicon;

import java.util.Vector;

public class TrayIconPopup {

	private Vector items = new Vector();

	public void addMenuItem(Object item) {
		items.add(item);
	}
}
