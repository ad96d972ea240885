// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.PoleLabel;

public class InletPole {
	private int ordinal;
	private PoleLabel label;
	private LineIdentifiers line;
	private InletPoleMeters meters;

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public PoleLabel getLabel() {
		return label;
	}

	public void setLabel(PoleLabel label) {
		this.label = label;
	}

	public LineIdentifiers getLine() {
		return line;
	}

	public void setLine(LineIdentifiers line) {
		this.line = line;
	}

	public InletPoleMeters getMeters() {
		return meters;
	}

	public void setMeters(InletPoleMeters meters) {
		this.meters = meters;
	}
}
