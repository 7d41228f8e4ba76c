/*
 * A JTable whose header steps a sort state for the clicked column on each mouse click and draws an
 * arrow in that column's header. A click handler on the header turns the click position into a
 * model column index, works out the next direction, and stores both in one directive. Each change
 * repaints the header and passes the column and direction to the table's
 * AbstractSortableTableModel through setSortedColumn. A wrapping header renderer reads the same
 * directive on every paint to decide which column gets an ascending or descending arrow, so only
 * one column shows as sorted at a time.
 */
package com.briteria.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The extended JTable which allows you to set up table where table rows
 * can be sorted by mouse click on the column headers.
 */
public class SortedJTable extends JTable {

    /**
     * Direction codes kept in the directive and passed to the model; the click handler's modular
     * step relies on them being exactly -1, 0 and 1.
     */
    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    /**
     * The single current sort column and direction; it is replaced as a whole on each change
     * rather than edited in place.
     */
    private Directive sortingDirective;

    private MouseListener headerMouseListener;
    /**
     * When true, clicks cycle through an unsorted state; when false, a sorted column only flips
     * between ascending and descending.
     */
    private boolean allowNotSorted;

    public SortedJTable(AbstractSortableTableModel tableModel,
                        TableColumnModel columnModel,
                        ListSelectionModel selectionModel) {
        super(tableModel, columnModel, selectionModel);
        allowNotSorted = true;
        // Starts at column 0 with no direction, so no arrow is drawn; the model is not told about
        // this state until the first setSortingStatus call.
        sortingDirective = new Directive(0, 0);
    }

    public SortedJTable(AbstractSortableTableModel tableModel,
                        TableColumnModel columnModel) {
        super(tableModel, columnModel);
        allowNotSorted = true;
        sortingDirective = new Directive(0, 0);
    }

    public SortedJTable(AbstractSortableTableModel tableModel) {
        super(tableModel);
        allowNotSorted = true;
        sortingDirective = new Directive(0, 0);
    }

    /**
     * JTable's own constructor already calls this with its default header, before this subclass's
     * constructor body has run, which is why the listener is created lazily here. The listener is
     * removed from the old header so a replaced header stops changing the sort, and the new
     * header's existing renderer is wrapped so sort arrows appear.
     */
    public void setTableHeader(JTableHeader tableHeader) {
        if (headerMouseListener == null) {
            headerMouseListener = new MouseHandler();
        }
        if (this.tableHeader != null) {
            this.tableHeader.removeMouseListener(headerMouseListener);
        }
        this.tableHeader = tableHeader;
        if (this.tableHeader != null) {
            this.tableHeader.addMouseListener(headerMouseListener);
            this.tableHeader.setDefaultRenderer(new SortableHeaderRenderer(this.tableHeader.getDefaultRenderer()));
        }
    }

    /**
     * Returns an arrow only for the directive's column with a non-zero direction, and null for
     * every other column, which also clears an arrow left on the reused renderer label.
     */
    protected Icon getHeaderRendererIcon(int column, int size) {
        if (sortingDirective.column != column || sortingDirective.direction == NOT_SORTED) {
            return null;
        } else {
            return new Arrow(sortingDirective.direction == DESCENDING, size);
        }
    }

    private Directive getDirective() {
        return sortingDirective;
    }

    public int getSortingStatus() {
        return getDirective().direction;
    }

    /**
     * Repaints first so the header renderer picks up the new arrow, then hands the column and
     * direction to the model; the cast requires the table's model to still be an
     * AbstractSortableTableModel.
     */
    private void sortingStatusChanged() {
        if (tableHeader != null) {
            tableHeader.repaint();
        }
        AbstractSortableTableModel tableModel = (AbstractSortableTableModel) getModel();
        tableModel.setSortedColumn(sortingDirective.column, sortingDirective.direction);
    }

    public boolean isAllowNotSorted() {
        return allowNotSorted;
    }

    public void setAllowNotSorted(boolean allowNotSorted) {
        this.allowNotSorted = allowNotSorted;
    }

    /**
     * Takes the values as given, with no range checks, and always notifies the model, even when
     * nothing changed.
     */
    public void setSortingStatus(int column, int status) {
        sortingDirective = new Directive(column, status);
        sortingStatusChanged();
    }

    private static class Directive {

        private int column;
        private int direction;

        public Directive(int column, int direction) {
            this.column = column;
            this.direction = direction;
        }
    }

    private class SortableHeaderRenderer implements TableCellRenderer {

        private TableCellRenderer tableCellRenderer;

        public SortableHeaderRenderer(TableCellRenderer tableCellRenderer) {
            this.tableCellRenderer = tableCellRenderer;
        }

        /**
         * Delegates to the header's original renderer and only decorates its result when it is a
         * JLabel; any other component is returned without an arrow.
         */
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row, int column) {

            Component c = tableCellRenderer.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
            if (c instanceof JLabel) {
                JLabel l = (JLabel) c;
                // Puts the title text left of the icon so the arrow sits to its right; the arrow
                // is sized from the label's font size.
                l.setHorizontalTextPosition(JLabel.LEFT);
                l.setIcon(getHeaderRendererIcon(column, l.getFont().getSize()));
            }
            return c;
        }
    }

    private class MouseHandler extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            JTableHeader h = (JTableHeader) e.getSource();
            TableColumnModel columnModel = h.getColumnModel();
            // getColumnIndexAtX gives -1 when the click lies past the last column, and then the
            // click is ignored; otherwise the view index is mapped to the model index, so sorting
            // follows the data column after columns are dragged around.
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            TableColumn tableColumn = (viewColumn == -1) ? null : columnModel.getColumn(viewColumn);
            int column = (tableColumn == null) ? -1 : tableColumn.getModelIndex();
            if (column != -1) {
                int status = getSortingStatus();
                int currentColumn = getDirective().column;
                // Clicking a different column starts again from NOT_SORTED, discarding the
                // previous column's direction.
                if (column != currentColumn) {
                    status = NOT_SORTED;
                }
                if (isAllowNotSorted()) {
                    // Steps forward, or backward with Shift, then wraps into -1..1 with (status +
                    // 4) % 3 - 1, the +4 keeping the dividend positive. Forward: 0 becomes 1,
                    // (5%3)-1 = 1 ascending; 1 becomes 2, (6%3)-1 = -1 descending; -1 becomes 0,
                    // (4%3)-1 = 0 unsorted. With Shift: 0 becomes -1, (3%3)-1 = -1; -1 becomes -2,
                    // (2%3)-1 = 1.
                    status = status + (e.isShiftDown() ? -1 : 1);
                    status = (status + 4) % 3 - 1;
                } else {
                    // Without the unsorted state a fresh column starts ascending, or descending
                    // with Shift, and later clicks only negate the direction.
                    if (status == NOT_SORTED) {
                        status = (e.isShiftDown() ? -1 : 1);
                    } else {
                        status = -1 * status;
                    }
                }
                setSortingStatus(column, status);
            }
        }
    }

    /**
     * A triangle of lines shaded from the component's background, pointing up for ascending and
     * down for descending.
     */
    private static class Arrow implements Icon {

        private boolean descending;
        private int size;

        public Arrow(boolean descending, int size) {
            this.descending = descending;
            this.size = size;
        }

        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Color color = component == null ? Color.GRAY : component.getBackground();
            // The drawn triangle is half the reported size wide and tall. For size 12: dx is 6, dy
            // is -6 ascending or 6 descending, and y moves down by 10 ascending or by 10 - 6 = 4
            // descending, so both shapes cover the same rows, y+4 to y+10.
            int dx = size / 2;
            int dy = descending ? dx : -dx;

            // Align icon (roughly) with font baseline.
            y = y + 5 * size / 6 + (descending ? -dy : 0);
            // Each slanted edge is drawn twice, one pixel apart toward the apex, giving it a
            // two-pixel thickness.
            int shift = descending ? 1 : -1;
            // Drawing works from the translated origin; the translation is undone at the end so
            // the caller's Graphics keeps its original offset.
            graphics.translate(x, y);

            // Left
            graphics.setColor(color.darker());
            graphics.drawLine(dx / 2, dy, 0, 0);
            graphics.drawLine(dx / 2, dy + shift, 0, shift);

            // Right
            graphics.setColor(color.brighter());
            graphics.drawLine(dx / 2, dy, dx, 0);
            graphics.drawLine(dx / 2, dy + shift, dx, shift);

            // Bottom
            graphics.setColor(descending ? color.darker().darker() : color.brighter().brighter());
            graphics.drawLine(dx, 0, 0, 0);

            graphics.setColor(color);
            graphics.translate(-x, -y);
        }

        public int getIconWidth() {
            return size;
        }

        public int getIconHeight() {
            return size;
        }
    }
}
