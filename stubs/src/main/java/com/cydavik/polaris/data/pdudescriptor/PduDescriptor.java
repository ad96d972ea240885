// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.Date;

public class PduDescriptor {
	private Unit unit;
	private Date pollTime;
	private Inlets inlets;
	private Outlets outlets;
	private CircuitBreakers circuitBreakers;
	private EnvironmentalProbes environmentalProbes;

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public void setPollTime(Date pollTime) {
		this.pollTime = pollTime;
	}

	public Inlets getInlets() {
		return inlets;
	}

	public void setInlets(Inlets inlets) {
		this.inlets = inlets;
	}

	public Outlets getOutlets() {
		return outlets;
	}

	public void setOutlets(Outlets outlets) {
		this.outlets = outlets;
	}

	public CircuitBreakers getCircuitBreakers() {
		return circuitBreakers;
	}

	public void setCircuitBreakers(CircuitBreakers circuitBreakers) {
		this.circuitBreakers = circuitBreakers;
	}

	public EnvironmentalProbes getEnvironmentalProbes() {
		return environmentalProbes;
	}

	public void setEnvironmentalProbes(EnvironmentalProbes environmentalProbes) {
		this.environmentalProbes = environmentalProbes;
	}
}
