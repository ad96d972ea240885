// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

import com.cydavik.polaris.data.pdudescriptor.types.SensorStateType;

public class SwitchStateSensor {
	private boolean available;
	private SensorStateType state;

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public SensorStateType getState() {
		return state;
	}

	public void setState(SensorStateType state) {
		this.state = state;
	}
}
