// Stands in for the host's SDK: how a plugin asks the host for a device's credentials.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public interface AccountFactory {
	enum AccountType {
		SNMP, SNMPV3
	}

	Credentials getCredentials(AccountType type, Identity identity) throws PluginApiPersistenceException;
}
