// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentalProbes {
	private final List<EnvironmentalProbe> environmentalProbe = new ArrayList<EnvironmentalProbe>();

	public void addEnvironmentalProbe(EnvironmentalProbe item) {
		environmentalProbe.add(item);
	}

	public List<EnvironmentalProbe> getEnvironmentalProbe() {
		return environmentalProbe;
	}

	public int getEnvironmentalProbeCount() {
		return environmentalProbe.size();
	}
}
