// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class InletPoles {
	private final List<InletPole> pole = new ArrayList<InletPole>();

	public void addPole(InletPole item) {
		pole.add(item);
	}

	public InletPole[] getPole() {
		return pole.toArray(new InletPole[0]);
	}
}
