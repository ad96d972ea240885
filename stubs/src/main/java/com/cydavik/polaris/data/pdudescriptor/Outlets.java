// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class Outlets {
	private final List<Outlet> outlet = new ArrayList<Outlet>();

	public void addOutlet(Outlet item) {
		outlet.add(item);
	}

	public List<Outlet> getOutlet() {
		return outlet;
	}
}
