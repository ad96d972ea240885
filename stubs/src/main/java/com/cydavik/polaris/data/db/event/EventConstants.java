// Stands in for the host's SDK: the event kinds, each with its own config id, and the keys of
// event parameters.
package com.cydavik.polaris.data.db.event;

public class EventConstants {
	public enum Name {
		outletPowerOn(1), outletPowerOff(2), inletOverCurrentCritical(3), inletUnderCurrentCritical(4),
		inletOverCurrentCriticalClear(5), inletOverCurrentWarning(6);

		private final int configId;

		Name(int configId) {
			this.configId = configId;
		}

		public int getConfigId() {
			return configId;
		}
	}

	public enum ParamKey {
		userName, proxyIndex, pduName, outletLabel, outletName, current
	}
}
