/*
 * Opens a URL with the desktop's browse action, or else with a system opener command chosen from
 * os.name; failures are only logged.
 */
package com.briteria.util;

import com.briteria.Logger;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the desktop's browser.
 */
public class BrowserLaunch {

	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			String os = System.getProperty("os.name").toLowerCase();
			String[] command;
			if (os.startsWith("windows")) {
				command = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
			} else if (os.startsWith("mac")) {
				command = new String[] {"open", url};
			} else {
				command = new String[] {"xdg-open", url};
			}
			// exec starts the command without waiting for it, so a browser that fails later goes
			// unreported.
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			Logger.error("Unable to open a browser for " + url + ": " + e.getMessage());
		}
	}
}
