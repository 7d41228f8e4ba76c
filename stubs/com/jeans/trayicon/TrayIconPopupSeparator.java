/*
 * Stand-in for com.jeans.trayicon, a Windows-only native tray icon library that no registry
 * serves: a separator of the tray menu.
 */
package com.jeans.trayicon;

public class TrayIconPopupSeparator {
}
