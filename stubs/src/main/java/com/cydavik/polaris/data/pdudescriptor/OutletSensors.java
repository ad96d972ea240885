// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

public class OutletSensors {
	private SwitchStateSensor switchStateSensor;

	public SwitchStateSensor getSwitchStateSensor() {
		return switchStateSensor;
	}

	public void setSwitchStateSensor(SwitchStateSensor switchStateSensor) {
		this.switchStateSensor = switchStateSensor;
	}
}
