// Stands in for the host's SDK: an SNMP request that timed out or was answered with an error.
package com.cydavik.polaris.plugins.pdu.api.utils;

public class SnmpProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public SnmpProtocolException(String message) {
		super(message);
	}
}
