/*
 * Paints table cells with alternating background colours by row parity, and draws Icon values as
 * centred icons instead of text. The base renderer sets up the label first, then the row's colour
 * is applied. A null colour falls back to the table's own background. The setters change the
 * colours used by later repaints.
 */
package com.briteria.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The zebra renderer renders the cell in an even color if it's row is even and in an odd color if it's an odd row.
 * 
 */
public class ZebraTableCellRenderer extends DefaultTableCellRenderer
{
    private Color evenColor;
    private Color oddColor;

    public ZebraTableCellRenderer(Color evenColor, Color oddColor)
    {
        this.evenColor = evenColor;
        this.oddColor = oddColor;
    }


	protected void setValue(Object value) {
		if(value instanceof Icon) {

			Icon icon = (Icon) value;
			setIcon(icon);
            // Only an ImageIcon carries a description. Other icons clear the tooltip so one left
            // from an earlier cell is not shown, since this single renderer component is reused
            // for every cell.
            setToolTipText((icon instanceof ImageIcon) ? ((ImageIcon) icon).getDescription() : null);
			setHorizontalAlignment(JLabel.CENTER);
		} else {

			// Non-icon values take the default text rendering.
			super.setValue(value);
		}
	}

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
    	int row, int column) {
        Component retValue = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Selected cells keep the selection background that the base renderer already set.
        if (!isSelected)
        {
            // Row 0 counts as even, so the first row gets evenColor and row 3 gets oddColor.
            Color color = row % 2 == 0 ? this.evenColor : this.oddColor;
            if (color == null)
            {
                setBackground(table.getBackground());
            }
            else
            {
                setBackground(color);
            }
        }
        return retValue;
    }

	public void setOddColor(Color oddColor) {
		this.oddColor = oddColor;
	}

	public void setEvenColor(Color evenColor) {
		this.evenColor = evenColor;
	}

}
