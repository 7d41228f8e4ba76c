package com.briteria.ui;

import javax.swing.DefaultListSelectionModel;

public class CheckboxListSelectionModel extends DefaultListSelectionModel
{

	boolean gestureStarted = false;


	// The first click of a gesture toggles the item; further drags only add.
	public void setSelectionInterval(int startIndex, int endIndex)
	{
		if (isSelectedIndex(startIndex) && !gestureStarted)
		{
			super.removeSelectionInterval(startIndex, endIndex);
		}
		else
		{
			super.addSelectionInterval(startIndex, endIndex);
		}
		gestureStarted = true;
	}


	public void setValueIsAdjusting(boolean isAdjusting)
	{
		super.setValueIsAdjusting(isAdjusting);

		if (isAdjusting == false)
		{
			gestureStarted = false;
		}
	}
}
