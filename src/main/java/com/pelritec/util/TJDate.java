/*
 * Calendar month grid that serves both as the JTable's data model and as the renderer for every
 * column. A Calendar holds the month and year shown. From it, setup derives the number of days and
 * the weekday column of the first day, which getValueAt uses to map each of the 42 cells to a day
 * number or null. The renderer highlights the cell whose text equals selectedDay, which
 * JDateComponent sets separately from the Calendar's own day.
 */
package com.pelritec.util;

import com.briteria.ui.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class TJDate extends AbstractTableModel implements TableCellRenderer {
	private Calendar cal;
	private int maxday = 0;
	private int firstPosition = 0;
	private int selected = 0;
	private Object selectedDay;
	private ResourceBundle stringBundle = null;
	/**
	 * One label is reused for every cell, so each render call must set its text and both colours.
	 */
	private JLabel lblCell = new JLabel();
	private Border lineBorder = new LineBorder(Color.red, 2);

	public TJDate() {
		cal = Calendar.getInstance();
		this.cal.setTime(new Date());
		setup();

	}

	private void setup() {
		stringBundle = UIUtils.getStringsBundle();
		lblCell.setOpaque(true);
		lblCell.setHorizontalAlignment(JLabel.CENTER);
		// The current day is remembered so it can be restored after the calendar is moved to the
		// 1st to read that day's weekday.
		this.selected = cal.get(Calendar.DAY_OF_MONTH);
		maxday = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Gives 0 for Sunday through 6 for Saturday, matching the column order of getColumnName.
		this.firstPosition = cal.get(Calendar.DAY_OF_WEEK) - 1;
		this.cal.set(Calendar.DAY_OF_MONTH, this.selected);
	}

	/**
	 * Null is ignored, keeping the previous selection.
	 */
	public void setSelectedDay(Object day) {
		if (day == null)
			return;
		this.selectedDay = day;
	}

	public Object getSelectedDay() {
		return this.selectedDay;
	}

	public void setValues(int month, int year) {
		// the day is kept, or the month's last one if it has fewer days
		int day = this.cal.get(Calendar.DAY_OF_MONTH);
		// Moving to day 1 before changing month and year stops the lenient Calendar from rolling
		// over; day 31 is then clamped, so moving it to February ends on the 28th in a common
		// year.
		this.cal.set(Calendar.DAY_OF_MONTH, 1);
		this.cal.set(Calendar.MONTH, month);
		this.cal.set(Calendar.YEAR, year);
		this.cal.set(Calendar.DAY_OF_MONTH, Math.min(day, this.cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
		setup();
		// Tells the table that all cells changed so it reloads them.
		fireTableDataChanged();
	}

	public int getMonth() {
		return this.cal.get(Calendar.MONTH);
	}

	public int getYear() {
		return this.cal.get(Calendar.YEAR);
	}

	public Date getSelectedDate() {
		return cal.getTime();
	}

	public int getColumnCount() {
		return 7;
	}

	public int getRowCount() {
		// Six weeks cover the largest case: a first day in column 6 plus 31 days needs 37 cells.
		return 6;
	}

	public String getColumnName(int index) {

		switch (index) {
		case 0:
			return stringBundle.getString("sun");
		case 1:
			return stringBundle.getString("mon");
		case 2:
			return stringBundle.getString("tue");
		case 3:
			return stringBundle.getString("wed");
		case 4:
			return stringBundle.getString("thu");
		case 5:
			return stringBundle.getString("fri");
		case 6:
			return stringBundle.getString("sat");

		}
		return "";
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// The cell index minus the first day's column gives a zero-based day. For a month starting
		// on Wednesday, firstPosition is 3, so row 0 column 3 gives 0, shown as 1. Row 0 column 0
		// gives -3, which adding 39 turns into 36; that is at least maxday, so the cell is blank.
		int value = (rowIndex * 7) + (columnIndex) - firstPosition;
		if (value < 0)
			value = value + 39;
		return (value < maxday) ? new Integer(value + 1) : null;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	// implement table cell renderer
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		lblCell.setText((value == null) ? "" : value.toString());
		// Comparing as text lets String and Integer values of selectedDay both match.
		if (value != null && value.toString().equals(String.valueOf(this.selectedDay))) {
			lblCell.setBackground(Color.BLUE);
			lblCell.setForeground(Color.white);
		} else {
			// Otherwise, cells selected in the table are highlighted too, but blank cells never
			// are.
			if (isSelected && value != null) {
				lblCell.setBackground(Color.BLUE);
				lblCell.setForeground(Color.white);
			} else {
				lblCell.setBackground(new Color(236, 233, 216));
				lblCell.setForeground(Color.black);
			}
		}
		return lblCell;
	}
}
