// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

public class EnvironmentalProbeMeters {
	private HumidityMeter humidityMeter;
	private TemperatureMeter temperatureMeter;

	public HumidityMeter getHumidityMeter() {
		return humidityMeter;
	}

	public void setHumidityMeter(HumidityMeter humidityMeter) {
		this.humidityMeter = humidityMeter;
	}

	public TemperatureMeter getTemperatureMeter() {
		return temperatureMeter;
	}

	public void setTemperatureMeter(TemperatureMeter temperatureMeter) {
		this.temperatureMeter = temperatureMeter;
	}
}
