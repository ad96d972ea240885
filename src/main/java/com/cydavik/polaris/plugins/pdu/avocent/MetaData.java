/*
 * Supplies AbstractSnmpMetaData with an SnmpUtils bound to the shared SNMP session and this
 * plugin's log category.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.utils.AbstractSnmpMetaData;

public class MetaData extends AbstractSnmpMetaData {

	final static String LOG4J_CATEGORY = "Polaris.Avocent.Plugin";

	public MetaData() {
		super(new SnmpUtils(Activator.getInstance().getSnmpSessionManager()
				.getSnmpSession()), LOG4J_CATEGORY);
	}
}
