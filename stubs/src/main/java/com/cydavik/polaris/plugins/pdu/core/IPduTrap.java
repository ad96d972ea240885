// Stands in for the host's SDK: trap conversion as the host asks a plugin for it.
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventConfig;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import org.snmp4j.PDU;

public interface IPduTrap {
	Event trapToEvent(Identity identity, PDU snmpPdu) throws PluginApiPersistenceException, PluginApiActionException;

	boolean clearActiveEventsRegardlessOfThresholdTypeAndSeverity(EventConfig eventConfig);
}
