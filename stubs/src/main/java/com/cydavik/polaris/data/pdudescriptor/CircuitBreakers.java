// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public class CircuitBreakers {
	private final List<CircuitBreaker> circuitBreaker = new ArrayList<CircuitBreaker>();

	public void addCircuitBreaker(CircuitBreaker item) {
		circuitBreaker.add(item);
	}

	public List<CircuitBreaker> getCircuitBreaker() {
		return circuitBreaker;
	}
}
