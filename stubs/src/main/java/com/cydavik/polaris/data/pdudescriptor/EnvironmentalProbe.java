// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

public class EnvironmentalProbe {
	private int ordinal;
	private String label;
	private String name;
	private EnvironmentalProbeMeters meters;

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EnvironmentalProbeMeters getMeters() {
		return meters;
	}

	public void setMeters(EnvironmentalProbeMeters meters) {
		this.meters = meters;
	}
}
