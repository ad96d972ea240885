// Stands in for the host's SDK: a device as the host knows it.
package com.cydavik.polaris.plugins.pdu.api.data;

public class Identity {
	private final int pduHandle;
	private final String ipAddress;
	private final Integer proxyIndex;
	private String modelName;

	public Identity(int pduHandle, String ipAddress, Integer proxyIndex) {
		this.pduHandle = pduHandle;
		this.ipAddress = ipAddress;
		this.proxyIndex = proxyIndex;
	}

	public int getPduHandle() {
		return pduHandle;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public Integer getProxyIndex() {
		return proxyIndex;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	@Override
	public String toString() {
		return "PDU " + pduHandle + " (" + ipAddress + "/" + proxyIndex + ")";
	}
}
