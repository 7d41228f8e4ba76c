package com.briteria.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * The zebra renderer renders the cell in an even color if it's row is even and in an odd color if it's an odd row.
 * 
 */
public class ZebraListCellRenderer extends DefaultListCellRenderer
{
    private Color evenColor;
    private Color oddColor;

    public ZebraListCellRenderer(Color evenColor, Color oddColor)
    {
        this.evenColor = evenColor;
        this.oddColor = oddColor;
    }


    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        Component retValue = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (!isSelected)
        {
            Color color = index % 2 == 0 ? this.evenColor : this.oddColor;
            if (color == null)
            {
                setBackground(list.getBackground());
            }
            else
            {
                setBackground(color);
            }
        }
        return retValue;
    }
}
