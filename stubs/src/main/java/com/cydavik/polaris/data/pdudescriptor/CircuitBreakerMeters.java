// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

public class CircuitBreakerMeters {
	private CurrentMeter currentMeter;

	public CurrentMeter getCurrentMeter() {
		return currentMeter;
	}

	public void setCurrentMeter(CurrentMeter currentMeter) {
		this.currentMeter = currentMeter;
	}
}
