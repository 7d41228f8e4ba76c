/*
 * Abstract Swing table model that defines three sort-order codes and leaves column sorting to
 * subclasses.
 */
package com.briteria.ui;

import javax.swing.table.AbstractTableModel;

/**
 * A common abstract class for sortable tables.
 */
public abstract class AbstractSortableTableModel extends AbstractTableModel {
	public static final int NOT_SORTED = 0;

	public static final int ASCENDING = 1;

	/**
	 * Opposite sign to ASCENDING, so negating one code gives the other; NOT_SORTED stays zero.
	 */
	public static final int DESCENDING = -1;

	public abstract void setSortedColumn(int columnNumber, int order);
}
