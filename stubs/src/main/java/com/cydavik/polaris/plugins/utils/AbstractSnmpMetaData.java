// Stands in for the host's SDK: a plugin's metadata, bound to an SNMP helper and a log category.
package com.cydavik.polaris.plugins.utils;

import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;

public abstract class AbstractSnmpMetaData {
	private final SnmpUtils m_snmpUtils;
	private final String m_category;

	protected AbstractSnmpMetaData(SnmpUtils snmpUtils, String category) {
		m_snmpUtils = snmpUtils;
		m_category = category;
	}
}
