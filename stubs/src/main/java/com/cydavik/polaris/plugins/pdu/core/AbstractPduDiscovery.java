// Stands in for the host's SDK: what a plugin's discovery offers the host.
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public abstract class AbstractPduDiscovery {
	public abstract boolean requiresSnmpProtocol();

	public abstract boolean supportsSystemObjectId(String sysObjId);

	public abstract DiscoverResults discover(Identity device, String sysObjectId);
}
