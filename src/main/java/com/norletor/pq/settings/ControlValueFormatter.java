/*
 * Turns an integer control value into display text; the shared default delegates to
 * PqControlInfo.cv, and subclasses override formatValue.
 */
package com.norletor.pq.settings;

import com.norletor.pq.PqControlInfo;

public class ControlValueFormatter {
	public static final ControlValueFormatter INTEGER_FORMATTER = new ControlValueFormatter();
	public static final ControlValueFormatter ON_OFF_FORMATTER = new ControlValueFormatter() {
		@Override
		public String formatValue(int value) {
			// Any nonzero value, including negatives, reads as ON.
			return value == 0 ? "OFF" : "ON";
		}
	};
	
	public String formatValue(int value) {
		return PqControlInfo.cv(value);
	}
}
