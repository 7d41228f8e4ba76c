/*
 * Shows list items as check boxes: every constructor shares one setup that allows multiple
 * interval selection and installs the check box renderer and selection model.
 */
package com.briteria.ui;

import java.util.Vector;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class CheckboxList extends JList
{

	public CheckboxList()
	{
		setupCheckboxList();
	}


	public CheckboxList(Vector listData)
	{
		super(listData);
		setupCheckboxList();
	}


	public CheckboxList(ListModel dataModel)
	{
		super(dataModel);
		setupCheckboxList();
	}


	private void setupCheckboxList()
	{
		// An empty InputMap drops the focused key bindings, so the keyboard no longer changes the
		// selection.
		SwingUtilities.replaceUIInputMap(this, JComponent.WHEN_FOCUSED, new InputMap());
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setCellRenderer(new CheckboxListCellRenderer());
		setSelectionModel(new CheckboxListSelectionModel());
	}
}
