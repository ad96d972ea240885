// Stands in for the host's SDK: the host's account store. SNMP v1/v2c credentials carry the
// community from the setting snmp.community (default public; empty means no account); there is
// no SNMPv3 account.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public class AbstractAccountFactory implements AccountFactory {
	private static final AbstractAccountFactory s_instance = new AbstractAccountFactory();

	public static AccountFactory getInstance() {
		return s_instance;
	}

	@Override
	public Credentials getCredentials(AccountType type, Identity identity) {
		String community = System.getProperty("snmp.community", "public");
		if (type != AccountType.SNMP || community.isEmpty()) {
			return null;
		}
		return new Credentials(community);
	}
}
