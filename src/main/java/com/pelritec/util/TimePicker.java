/*
 * Panel with hour and minute spinners for choosing a time of day, under a localized caption.
 * Construction fills the spinners with the current time in the zone from the preferences.
 * setValues(Date) replaces those values from a given date, and getSelectedTime combines the
 * spinner values with today's date into a Date. The panel uses BorderLayout and leaves its SOUTH
 * slot free, which CalendarScreen fills with its buttons.
 */
package com.pelritec.util;

import com.briteria.BriteriaApp;
import com.briteria.data.Preferences;
import com.briteria.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class TimePicker extends JPanel {
	private SpinnerNumberModel hourModel;
	private SpinnerNumberModel minModel;
	private JSpinner spinHour;
	private JSpinner spinMin;
	private JSpinner.NumberEditor hourEditor = null;
	private JSpinner.NumberEditor minEditor = null;
	/**
	 * Zone used by setValues(); when it is null, the preference zone is used.
	 */
	private String timeZone = null;
	private ResourceBundle stringBundle = null;

	public TimePicker() {
		stringBundle = UIUtils.getStringsBundle();
		constructComponents();
		setLayout(new BorderLayout());
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		topPanel.add(new JLabel(""));
		topPanel.add(new JLabel("  " + stringBundle.getString("SelectTime")));
		add(topPanel, BorderLayout.NORTH);
		JPanel centerPanel = new JPanel();
		centerPanel.add(spinHour);
		centerPanel.add(spinMin);
		add(centerPanel, BorderLayout.CENTER);
	}

	public void constructComponents() {
		// Built with an hour range of 0 to 23 and a minute range of 0 to 59; the starting value of
		// 1 is replaced by setValues at the end of construction.
		hourModel = new WraparoundSpinnerNumberModel(1, 0, 23, 1);
		minModel = new WraparoundSpinnerNumberModel(1, 0, 59, 1);
		spinHour = new JSpinner(hourModel);
		spinMin = new JSpinner(minModel);
		this.hourEditor = new JSpinner.NumberEditor(spinHour, "##");
		this.minEditor = new JSpinner.NumberEditor(spinMin, "##");
		this.hourEditor.getFormat().setDecimalSeparatorAlwaysShown(false);
		// At least two integer digits, so five minutes shows as 05.
		this.hourEditor.getFormat().setMinimumIntegerDigits(2);
		this.minEditor.getFormat().setDecimalSeparatorAlwaysShown(false);
		this.minEditor.getFormat().setMinimumIntegerDigits(2);
		this.spinHour.setEditor(this.hourEditor);
		this.spinMin.setEditor(this.minEditor);
		// Unlike the year spinner, the hour and minute can be typed.
		this.hourEditor.getTextField().setEditable(true);
		this.minEditor.getTextField().setEditable(true);
		this.hourEditor.getTextField().setColumns(2);
		this.minEditor.getTextField().setColumns(2);
		setValues();
	}

	public void setValues() {
		String timezone = timeZone;
		if (timezone == null)
			timezone = BriteriaApp.preferences.getString(Preferences.TIMEZONE);

		// The current time is formatted as hour/minute in the chosen zone and split on the slash;
		// 09/05 gives hour 9 and minute 5.
		SimpleDateFormat loginFormatter = new SimpleDateFormat("HH/mm");
		loginFormatter.setTimeZone(TimeZone.getTimeZone(timezone));
		String login = loginFormatter.format(new Date());
		String[] loginArr = login.split("/");

		this.spinHour.setValue(new Integer(loginArr[0]));
		this.spinMin.setValue(new Integer(loginArr[1]));
	}

	public void setValues(Date date) {
		// The hour and minute are read in the JVM default zone; seconds are not used.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		this.spinHour.setValue(new Integer(calendar.get(Calendar.HOUR_OF_DAY)));
		this.spinMin.setValue(new Integer(calendar.get(Calendar.MINUTE)));
	}

	/**
	 * Affects only later calls of setValues(), since construction has already used the preference
	 * zone.
	 */
	public void setTimeZone(String timezone) {
		timeZone = timezone;
	}

	public Date getSelectedTime() {
		// Starts from now in the default zone, so the date part is today and the seconds and
		// milliseconds are those of the call; only the hour and minute come from the spinners.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, ((Integer) this.spinHour.getValue()).intValue());
		calendar.set(Calendar.MINUTE, ((Integer) this.spinMin.getValue()).intValue());
		return calendar.getTime();
	}
}
