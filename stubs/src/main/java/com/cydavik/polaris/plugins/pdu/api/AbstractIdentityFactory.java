// Stands in for the host's SDK: the host's identity store, kept in memory.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import java.util.HashMap;
import java.util.Map;

public class AbstractIdentityFactory implements IdentityFactory {
	private static final AbstractIdentityFactory s_instance = new AbstractIdentityFactory();

	private final Map<String, Identity> m_identities = new HashMap<String, Identity>();

	public static IdentityFactory getInstance() {
		return s_instance;
	}

	@Override
	public String getIpAddress(Identity identity) {
		return identity.getIpAddress();
	}

	@Override
	public String getModelName(Identity identity) {
		return identity.getModelName();
	}

	@Override
	public Integer getProxyIndex(Identity identity) {
		return identity.getProxyIndex();
	}

	/** The same identity, and so the same handle, for the same address and proxy index. */
	@Override
	public synchronized Identity getIdentity(String ipAddress, Integer proxyIndex) {
		return m_identities.computeIfAbsent(ipAddress + "/" + proxyIndex,
				key -> new Identity(m_identities.size() + 1, ipAddress, proxyIndex));
	}
}
