// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor.types;

public enum PhaseType {
	SINGLE_PHASE, THREE_PHASE
}
