// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor.types;

public enum LineIdentifiers {
	L1, L2, L3, NEUTRAL, GND
}
