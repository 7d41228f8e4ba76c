/*
 * Stand-in for com.jeans.trayicon, a Windows-only native tray icon library that no registry
 * serves. The called members keep their state and make no native call; the program reaches
 * it only on Windows.
 */
package com.jeans.trayicon;

import java.awt.Image;
import java.awt.event.MouseListener;
import java.util.Vector;

public class WindowsTrayIcon {

	private static String appName;
	private Image image;
	private String toolTipText;
	private TrayIconPopup popup;
	private boolean visible;
	private Vector mouseListeners = new Vector();

	public static void initTrayIcon(String name) {
		appName = name;
	}

	public static void cleanUp() {
		appName = null;
	}

	public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException, InterruptedException {
		this.image = image;
	}

	public void setToolTipText(String text) {
		toolTipText = text;
	}

	public void setPopup(TrayIconPopup popup) {
		this.popup = popup;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void addMouseListener(MouseListener listener) {
		mouseListeners.add(listener);
	}
}
