// Stands in for the host's SDK: SNMP errors turned into message strings.
package com.cydavik.polaris.plugins.pdu.api.utils;

import org.snmp4j.PDU;
import org.snmp4j.smi.SMIConstants;

public class SnmpErrorUtils {
	/** An error status, for example 17 gives SNMP_ERROR_NOT_WRITABLE. */
	public static String getPduErrorMessage(int errorStatus) {
		return "SNMP_ERROR_" + PDU.toErrorStatusText(errorStatus).toUpperCase().replace(' ', '_');
	}

	/** The syntax of an exception value in a response binding. */
	public static String mapASNSyntaxIdentifierToSnmpErrorMessage(int syntax) {
		switch (syntax) {
			case SMIConstants.EXCEPTION_NO_SUCH_OBJECT:
				return "SNMP_ERROR_NO_SUCH_OBJECT";
			case SMIConstants.EXCEPTION_NO_SUCH_INSTANCE:
				return "SNMP_ERROR_NO_SUCH_INSTANCE";
			case SMIConstants.EXCEPTION_END_OF_MIB_VIEW:
				return "SNMP_ERROR_END_OF_MIB_VIEW";
			default:
				return "SNMP_ERROR_SYNTAX_" + syntax;
		}
	}

	/** An SNMPv3 REPORT names the failed check by the OID of its first binding. */
	public static String getSnmpv3ReportErrorMessage(PDU report) {
		return "SNMP_ERROR_REPORT" + (report.size() > 0 ? " " + report.get(0).getOid() : "");
	}
}
