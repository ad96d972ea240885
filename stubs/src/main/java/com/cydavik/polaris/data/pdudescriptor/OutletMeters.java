// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

public class OutletMeters {
	private CurrentMeter currentMeter;
	private VoltageMeter voltageMeter;
	private ActivePowerMeter activePowerMeter;
	private ApparentPowerMeter apparentPowerMeter;
	private PowerFactorMeter powerFactorMeter;
	private WattHoursMeter wattHoursMeter;

	public CurrentMeter getCurrentMeter() {
		return currentMeter;
	}

	public void setCurrentMeter(CurrentMeter currentMeter) {
		this.currentMeter = currentMeter;
	}

	public VoltageMeter getVoltageMeter() {
		return voltageMeter;
	}

	public void setVoltageMeter(VoltageMeter voltageMeter) {
		this.voltageMeter = voltageMeter;
	}

	public ActivePowerMeter getActivePowerMeter() {
		return activePowerMeter;
	}

	public void setActivePowerMeter(ActivePowerMeter activePowerMeter) {
		this.activePowerMeter = activePowerMeter;
	}

	public ApparentPowerMeter getApparentPowerMeter() {
		return apparentPowerMeter;
	}

	public void setApparentPowerMeter(ApparentPowerMeter apparentPowerMeter) {
		this.apparentPowerMeter = apparentPowerMeter;
	}

	public PowerFactorMeter getPowerFactorMeter() {
		return powerFactorMeter;
	}

	public void setPowerFactorMeter(PowerFactorMeter powerFactorMeter) {
		this.powerFactorMeter = powerFactorMeter;
	}

	public WattHoursMeter getWattHoursMeter() {
		return wattHoursMeter;
	}

	public void setWattHoursMeter(WattHoursMeter wattHoursMeter) {
		this.wattHoursMeter = wattHoursMeter;
	}
}
