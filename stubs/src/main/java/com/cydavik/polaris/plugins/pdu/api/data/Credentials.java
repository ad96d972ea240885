// Stands in for the host's SDK: a device account; for SNMP v1/v2c the user name is the community.
package com.cydavik.polaris.plugins.pdu.api.data;

public class Credentials {
	private final String userName;

	public Credentials(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
