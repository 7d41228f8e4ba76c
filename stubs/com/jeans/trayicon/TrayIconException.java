/*
 * Stand-in for com.jeans.trayicon, a Windows-only native tray icon library that no registry
 * serves. It makes no native call; the program reaches it only on Windows.
 */
package com.jeans.trayicon;

public class TrayIconException extends Exception {
}
