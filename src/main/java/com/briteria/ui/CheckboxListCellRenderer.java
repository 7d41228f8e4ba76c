/*
 * Paints each list entry with one reused check box, ticked when its row is selected.
 */
package com.briteria.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class CheckboxListCellRenderer extends JCheckBox implements ListCellRenderer
{

	public CheckboxListCellRenderer()
	{
		super();
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder(2,4, 2, 0));
	}


	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		setText(value.toString());

		// Odd rows get the look and feel's selection colour at alpha 20 of 255, giving a faint
		// stripe.
		if ((index % 2) == 0)
		{
			setBackground(list.getBackground());
		}
		else
		{
			Color tmp = UIManager.getColor("List.selectionBackground");
			setBackground(new Color(tmp.getRed(), tmp.getGreen(), tmp.getBlue(), 20));
		}
		setForeground(list.getForeground());

		setSelected(isSelected);
		setEnabled(list.isEnabled());
		setFont(list.getFont());
		setFocusPainted(cellHasFocus);
		// The same instance serves every cell, so each property is reset on every call.
		return this;
	}
}
