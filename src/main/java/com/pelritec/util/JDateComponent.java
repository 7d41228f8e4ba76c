/*
 * Swing panel with a month combo box and a year spinner above a seven-column day grid, backed by a
 * TJDate that acts as both table model and cell renderer. Changing the month or year rebuilds the
 * grid through stateChanged or actionPerformed, and pressing a day cell stores that day as the
 * selection. Once a day is pressed or setValues runs, the choice is kept in selectedDate; before
 * that, getChoosenDate falls back to the model's calendar. Month numbers are the index of the
 * combo's item in monthList, which lines up with Calendar's zero-based months.
 */
package com.pelritec.util;

import com.briteria.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JDateComponent extends JPanel implements ChangeListener, MouseListener, ActionListener {
	private JComboBox cmbMonth = null;
	private JSpinner.NumberEditor yearEditor = null;
	/**
	 * Background colour applied to the month combo box in setup.
	 */
	private Color owner = null;

	private Vector monthList = new Vector();
	private Date selectedDate;
	private boolean closeOnSelect;
	private int maxday = 0;
	private int firstPosition = 0;
	private int selected = 0;
	private JSpinner spinYear;
	private JPanel pnlSpinner = new JPanel();
	private TJDate model = null;
	private JTable tblCalendar = null;
	private JScrollPane jsp = null;
	private ResourceBundle stringBundle;
	private SpinnerNumberModel numberModel;

	public JDateComponent(Color owner) {
		setLayout(new BorderLayout(0, 20));
		this.owner = owner;
		model = new TJDate();
		tblCalendar = new JTable(model);
		jsp = new JScrollPane(tblCalendar, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pnlSpinner.setLayout(new FlowLayout(FlowLayout.LEFT));
		stringBundle = UIUtils.getStringsBundle();
		// setup creates cmbMonth and spinYear, so it must run before the layout code below, and it
		// reads owner, so owner is stored first.
		setup();
		constructCellRenderer();
		this.pnlSpinner.setLayout(new BorderLayout());
		pnlSpinner.add(cmbMonth, BorderLayout.WEST);
		pnlSpinner.add(spinYear, BorderLayout.EAST);
		this.yearEditor = new JSpinner.NumberEditor(spinYear, "#");
		this.yearEditor.getFormat().setDecimalSeparatorAlwaysShown(false);
		tblCalendar.getTableHeader().setReorderingAllowed(false);
		tblCalendar.setRowHeight(23);
		tblCalendar.addMouseListener(this);
		tblCalendar.setCellSelectionEnabled(true);
		this.spinYear.setEditor(this.yearEditor);
		// The year can be changed only with the spinner arrows, not typed.
		this.yearEditor.getTextField().setEditable(false);
		this.yearEditor.getTextField().setColumns(5);
		// Listeners are attached only after setup has given the widgets their starting values, so
		// those first assignments do not trigger rebuilds; setup calls refresh itself instead.
		this.cmbMonth.addActionListener(this);
		this.spinYear.addChangeListener(this);
		add(pnlSpinner, BorderLayout.NORTH);
		add(jsp, BorderLayout.CENTER);
		setPreferredSize(new Dimension(30, 50));
		setBorder(BorderFactory.createRaisedBevelBorder());

	}

	private void constructCellRenderer() {
		for (int i = 0; i < 7; i++)
			tblCalendar.getColumnModel().getColumn(i).setCellRenderer(model);
	}

	private void setup() {
		// The months resource is a comma-separated list that must start with the first month so
		// list indexes match Calendar months; a repeated name would map to its first index.
		String months = stringBundle.getString("months");

		String[] arrayMonth = months.split(",");
		for (int i = 0; i < arrayMonth.length; i++)
			monthList.add(arrayMonth[i]);
		numberModel = new WraparoundSpinnerNumberModel(2000, 2000, 2100, 1);
		this.spinYear = new JSpinner(numberModel);
		this.cmbMonth = new JComboBox(monthList);
		this.spinYear.setValue(new Integer(this.model.getYear()));
		this.cmbMonth.setSelectedIndex(model.getMonth());
		this.cmbMonth.setBackground(this.owner);
		// The day starts as today's day number in String form; the renderer compares by text, so
		// the String form and the later Integer form highlight alike.
		model.setSelectedDay("" + new Date().getDate());
		refresh();
	}

	public Date getSelectedDate() {
		return getChoosenDate();
	}

	public void stateChanged(ChangeEvent e) {
		// Rebuilds the grid for the month and year now shown; it is called by the year spinner
		// and, with a null event, by refresh.
		int month1 = monthList.indexOf(this.cmbMonth.getSelectedItem());
		int year1 = ((Integer) this.spinYear.getValue()).intValue();
		model.setValues(month1, year1);
		tblCalendar.updateUI();
	}

	public void refresh() {
		stateChanged(null);
	}

	public void mousePressed(MouseEvent evt) {

		Point point = evt.getPoint();

		int y = tblCalendar.rowAtPoint(point);
		int x = tblCalendar.columnAtPoint(point);
		Object o = tblCalendar.getValueAt(y, x);
		// Blank cells before the first day or after the last hold null and are ignored.
		if (o == null) {
			return;
		}

		model.setSelectedDay(new Integer(o.toString()));
		Integer intg = (Integer) o;
		int selectedDay = intg.intValue();
		int selectedMonth = monthList.indexOf(this.cmbMonth.getSelectedItem());
		int selectedYear = ((Integer) this.spinYear.getValue()).intValue();
		// The stored date is local midnight on the pressed day of the month and year shown.
		this.selectedDate = new Date(selectedYear - 1900, selectedMonth, selectedDay);
		// The repaint is queued so the new highlight appears after the press has been handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tblCalendar.updateUI();
			}
		});
	}

	/**
	 * With no pressed or preset day, this returns the model's calendar, which carries the current
	 * time of day. Otherwise the date is rebuilt from the selected day and the month and year
	 * shown now, so pressing 15 and then switching the month gives the 15th of the new month.
	 */
	public Date getChoosenDate() {
		if (this.selectedDate == null)
			return this.model.getSelectedDate();
		setDatee();

		return selectedDate;
	}

	public void setCloseOnSelect(boolean v) {
		this.closeOnSelect = v;
	}

	public void setDatee() {
		// When reached from getChoosenDate, the cast holds because selectedDate is non-null only
		// after mousePressed or setValues, and both store an Integer day.
		int day = ((Integer) model.getSelectedDay()).intValue();
		int month = monthList.indexOf(this.cmbMonth.getSelectedItem());
		int year = ((Integer) this.spinYear.getValue()).intValue();
		this.selectedDate = new Date(year - 1900, month, day);
	}

	public void mouseReleased(MouseEvent evt) {
	}

	public void mouseClicked(MouseEvent evt) {
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	public void actionPerformed(ActionEvent e) {
		// Same rebuild as stateChanged, triggered here by the month combo box.
		int month2 = monthList.indexOf(this.cmbMonth.getSelectedItem());
		int year2 = ((Integer) this.spinYear.getValue()).intValue();
		model.setValues(month2, year2);
		tblCalendar.updateUI();
	}

	public void setValues(Date date) {
		// Setting the spinner and then the combo box each fire a rebuild from the widgets; the
		// explicit model call between them makes the model match the date even while the combo box
		// still shows the old month.
		spinYear.setValue(new Integer(1900 + date.getYear()));
		model.setValues(date.getMonth(), 1900 + date.getYear());
		model.setSelectedDay(new Integer(date.getDate()));
		this.cmbMonth.setSelectedIndex(date.getMonth());
		// the day set is the chosen one until another is clicked
		this.selectedDate = date;

	}

}
