// Stands in for the host's SDK: how a plugin reads the identities the host keeps.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public interface IdentityFactory {
	String getIpAddress(Identity identity);

	String getModelName(Identity identity);

	Integer getProxyIndex(Identity identity);

	Identity getIdentity(String ipAddress, Integer proxyIndex);
}
