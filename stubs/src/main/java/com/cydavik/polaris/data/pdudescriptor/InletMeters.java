// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

public class InletMeters {
	private ActivePowerMeter activePowerMeter;
	private ApparentPowerMeter apparentPowerMeter;
	private PowerFactorMeter powerFactorMeter;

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
}
