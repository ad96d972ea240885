// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class Inlets {
	private final List<Inlet> inlet = new ArrayList<Inlet>();

	public void addInlet(Inlet item) {
		inlet.add(item);
	}

	public List<Inlet> getInlet() {
		return inlet;
	}
}
