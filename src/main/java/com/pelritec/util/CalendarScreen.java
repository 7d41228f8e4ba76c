/*
 * Modal dialog that lets the user pick a calendar day and a time of day and hands them back
 * combined as one Date. A JDateComponent grid fills the centre, and a TimePicker with the OK and
 * Cancel buttons sits below it. A caller can preset both parts with setDate, show the dialog, and
 * after it closes read isCancled and getSelectedDate. The OK and Cancel actions dispose the dialog
 * and record through isCancled which button was used.
 */
package com.pelritec.util;

import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.Preferences;
import com.briteria.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class CalendarScreen extends JDialog {
	JDateComponent dateComponent = null;
	JMenuItem mitmRefresh = null;
	Action refreshAction;
	Action btnOkAction;
	Action btnCancelAction;
	private JPanel buttonlayer = null;
	private JButton btnOk;
	private JButton btnCancel;
	private ResourceBundle stringBundle = null;
	/**
	 * Set by the Cancel action and by setDate, and cleared only by the OK action.
	 */
	private boolean isCancled = false;
	TimePicker timePanel = null;

	public CalendarScreen() {
		this(null);
	}

	public CalendarScreen(JFrame owner) {

		// Modal, so showing the dialog blocks the caller until an action disposes it.
		super(owner, true);
		stringBundle = UIUtils.getStringsBundle();
		this.setResizable(false);
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		KeyStroke stroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0, false);
		AbstractAction escapeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		// Escape is bound at the root pane for the whole focused window, so it closes the dialog
		// whichever child has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "ESCAPE");
		getRootPane().getActionMap().put("ESCAPE", escapeAction);
		setTitle(stringBundle.getString("Calendar"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		constructAction();
		this.buttonlayer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		this.btnOk = new JButton(this.btnOkAction);
		this.btnCancel = new JButton(this.btnCancelAction);
		this.buttonlayer.add(this.btnOk);
		this.buttonlayer.add(this.btnCancel);

		// The Cancel button's background is passed on to colour the month combo box, so the
		// buttons must exist before this line.
		dateComponent = new JDateComponent(this.btnCancel.getBackground());

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(dateComponent, BorderLayout.CENTER);

		timePanel = new TimePicker();

		// The buttons go into the SOUTH slot of TimePicker's BorderLayout, below the spinners.
		timePanel.add(this.buttonlayer, BorderLayout.SOUTH);
		getContentPane().add(timePanel, BorderLayout.PAGE_END);
		setSize(300, 323);
		setLocationRelativeTo(owner);

	}

	public boolean isCancled() {
		return this.isCancled;
	}

	/**
	 * Fills both the time spinners and the day grid from the same date.
	 */
	public void setDate(Date date) {
		isCancled = true;
		this.timePanel.setValues(date);
		dateComponent.setValues(date);

	}

	public Date getSelectedDate() {
		Date date = this.dateComponent.getChoosenDate();
		Date time = this.timePanel.getSelectedTime();
		// The Date from the grid is modified in place to carry the hour, minute and second from
		// the time panel.
		date.setHours(time.getHours());
		date.setMinutes(time.getMinutes());
		date.setSeconds(time.getSeconds());
		// The fields are read in the JVM default zone and then reparsed as wall-clock text in the
		// zone from the preferences, so the result is the chosen day and time in that zone. A time
		// of 14:07:09 goes into the text as 14:7:9, which the patterns still accept, and the
		// four-digit year is taken literally.
		String timezone = BriteriaApp.preferences.getString(Preferences.TIMEZONE);
		SimpleDateFormat format = new SimpleDateFormat("yy.MM.dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone(timezone));
		String cell = date.getYear() + 1900 + "." + (date.getMonth() + 1) + "." + date.getDate() + " " + time.getHours()
				+ ":" + time.getMinutes() + ":" + time.getSeconds();
		Date selectedDate = null;

		try {
			selectedDate = format.parse(cell);
		} catch (ParseException e) {
			// On a parse failure the error is logged and null is returned.
			Logger.error("Unable to parse date", e);
		}
		return selectedDate;
	}

	private void constructAction() {
		// Rebuilds the day grid from the month and year currently shown.
		this.refreshAction = new AbstractAction("Refresh") {
			public void actionPerformed(ActionEvent e) {
				dateComponent.refresh();
			}
		};
		this.btnOkAction = new AbstractAction(stringBundle.getString("ok")) {
			public void actionPerformed(ActionEvent e) {
				dispose();
				isCancled = false;
			}
		};
		this.btnCancelAction = new AbstractAction(stringBundle.getString("cancel")) {
			public void actionPerformed(ActionEvent e) {
				isCancled = true;
				dispose();
			}
		};
	}
}
