/*
 * Groups three integer references, an advanced flag and a value formatter for one control; zero in
 * a reference means it is absent.
 */
package com.norletor.pq.settings;

class ControlResources {
	/**
	 * Absent marker; each has-method is true for any nonzero field, negatives included.
	 */
	static final int NONE = 0;
	final int row;
	final int bar;
	final int value;
	final boolean advanced;
	final ControlValueFormatter formatter;
	
	ControlResources(int row, int bar, int value, boolean advanced, ControlValueFormatter formatter) {
		this.row = row;
		this.bar = bar;
		this.value = value;
		this.advanced = advanced;
		this.formatter = formatter;
	}
	
	boolean hasRow() {
		return row != NONE;
	}
	
	boolean hasBar() {
		return bar != NONE;
	}
	
	boolean hasValue() {
		return value != NONE;
	}
}
