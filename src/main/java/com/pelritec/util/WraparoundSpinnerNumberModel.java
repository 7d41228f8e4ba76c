/*
 * Makes a Swing number spinner wrap at its bounds, jumping from one end of the range to the other.
 */
package com.pelritec.util;

import javax.swing.SpinnerNumberModel;

public class WraparoundSpinnerNumberModel extends SpinnerNumberModel {

	public WraparoundSpinnerNumberModel() {
		super();
	}

	public WraparoundSpinnerNumberModel(double value, double minimum, double maximum, double stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	public WraparoundSpinnerNumberModel(int value, int minimum, int maximum, int stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	public WraparoundSpinnerNumberModel(Number value, Comparable minimum, Comparable maximum, Number stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	public Object getNextValue() {
		Object value = super.getNextValue();
		// Example: bounds 0 to 10, step 3, value 9: 12 is out of range, so the superclass returns
		// null and the value becomes 0, with no remainder carried over.
		if (value == null) {
			setValue(getMinimum());
			value = getValue();
		}
		return value;
	}

	public Object getPreviousValue() {
		Object value = super.getPreviousValue();
		// Going below the minimum jumps to the maximum.
		if (value == null) {
			setValue(getMaximum());
			value = getValue();
		}
		return value;
	}
}
