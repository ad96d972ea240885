// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

public class ApparentPowerMeter extends Meter {
}
