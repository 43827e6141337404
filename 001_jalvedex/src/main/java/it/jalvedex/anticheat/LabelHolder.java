/*
 * Wraps a fixed label string; getLabel ignores its argument.
 */
package it.jalvedex.anticheat;

class LabelHolder {
	private final String label;

	LabelHolder(String label) {
		this.label = label;
	}

	final String getLabel(Object[] uselessOO) {
		return label;
	}
}
