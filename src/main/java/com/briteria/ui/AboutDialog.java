/*
 * Shows a fixed-size, modal about box that the Escape key or the window close button disposes. Its
 * title and body text come from the shared strings bundle, with the application version and the
 * running JVM's vendor and version filled into the body.
 */
package com.briteria.ui;

import com.briteria.BriteriaApp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * The BriteRia about dialog.
 */
public class AboutDialog extends JDialog {
	/**
	 * Creates an AboutDialog.
	 */
	public AboutDialog() {
		initializeComponents();
	}

	private void initializeComponents() {
		// The 200 by 200 size is only a starting value, since pack() at the end resizes the dialog
		// to fit its content.
		setSize(200, 200);
		setResizable(false);
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		KeyStroke escSK = KeyStroke
				.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		AbstractAction closeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		// Binding Escape in the root pane's WHEN_IN_FOCUSED_WINDOW map makes it close the dialog
		// whichever child component holds focus.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(escSK, "ESCAPE");
		this.getRootPane().getActionMap().put("ESCAPE", closeAction);

		ResourceBundle stringBundle = UIUtils.getStringsBundle();
		setTitle(stringBundle.getString("about_title"));

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Color.WHITE);
		mainPanel.setOpaque(true);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		JLabel imageLabel = new JLabel(UIUtils.getIcon("about"));
		mainPanel.add(imageLabel, BorderLayout.PAGE_START);

		// Argument {0} of the about_text pattern receives the application version, and {1}
		// receives the VM vendor and VM version joined by a single space.
		Object[] args = new Object[] {
				BriteriaApp.version,
				System.getProperty("java.vm.vendor") + " "
						+ System.getProperty("java.vm.version") };
		String aboutString = MessageFormat
				.format(stringBundle.getString("about_text"), args);
		JLabel aboutLabel = new JLabel(aboutString);
		mainPanel.add(aboutLabel, BorderLayout.CENTER);

		this.pack();
	}
}
