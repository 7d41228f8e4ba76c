/*
 * Stand-in for RealObjects edit-on Pro (a commercial editor bean that no registry serves):
 * centers the editor's dialogs.
 */
package com.realobjects.eop.bean.custom;

import java.awt.Component;
import java.awt.Window;

public class CustomDialogUtil {

	public static void centerOnComponent(Component component, Window window) {
		window.setLocationRelativeTo(component);
	}
}
