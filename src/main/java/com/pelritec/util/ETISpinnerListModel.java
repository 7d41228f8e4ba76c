/*
 * Makes a Swing list spinner wrap around, so stepping past the last element lands on the first and
 * stepping before the first lands on the last.
 */
package com.pelritec.util;

import java.util.List;

import javax.swing.SpinnerListModel;

public class ETISpinnerListModel extends SpinnerListModel {

	public ETISpinnerListModel() {
		super();
	}

	public ETISpinnerListModel(List values) {
		super(values);
	}

	public ETISpinnerListModel(Object[] values) {
		super(values);
	}

	public Object getNextValue() {

		Object value = super.getNextValue();
		if (value == null) {
			List list = getList();
			// With an empty list there is nothing to wrap to, so null is returned and the spinner
			// does not move.
			if (list.size() > 0) {
				value = list.get(0);
				// The wrapped value is stored in the model here as well as returned.
				setValue(value);
			}
		}
		return value;
	}

	public Object getPreviousValue() {
		Object value = super.getPreviousValue();
		if (value == null) {
			List list = getList();
			if (list.size() > 0) {
				value = list.get(list.size() - 1);
				setValue(value);
			}
		}
		return value;
	}
}
