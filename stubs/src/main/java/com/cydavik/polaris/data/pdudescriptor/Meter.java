// Stands in for the host's SDK: part of the PDU descriptor model: what every meter carries.
package com.cydavik.polaris.data.pdudescriptor;

import java.util.ArrayList;
import java.util.List;

public abstract class Meter {
	private boolean available;
	private int decimalDigits;
	private final List<ReadingValue> readingValues = new ArrayList<ReadingValue>();

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public void setDecimalDigits(int decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public void addReadingValues(ReadingValue readingValue) {
		readingValues.add(readingValue);
	}

	public List<ReadingValue> getReadingValues() {
		return readingValues;
	}
}
