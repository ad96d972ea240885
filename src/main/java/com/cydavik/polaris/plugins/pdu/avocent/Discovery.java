/*
 * Decides whether an SNMP device is an Avocent PDU and reports its model. supportsSystemObjectId
 * lets the framework offer a device by its system object ID prefix. discover then gets SNMP
 * credentials and resolves the proxy index. It collects discovery values through
 * AvocentDataCollector and checks the returned system object ID with isAvocent. It then builds a
 * DiscoverResults from a status, success flag, model name and operational status. Each failure
 * returns early with its own status: NOAUTH for missing credentials, NOCONTACT for no values,
 * DEGRADED for an unrecognised device or missing model.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Constants;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.core.AbstractPduDiscovery;

import java.util.Map;

/**
 * This class supports the discovery and classification of Avocent PDUs.
 * 
 */
public class Discovery extends AbstractPduDiscovery {
	private static final String LOG4J_CATEGORY = "Polaris.Avocent.Plugin";
	/**
	 * supportsSystemObjectId claims any ID that starts with this string. isAvocent accepts it too,
	 * unless it also starts with the bad prefix below.
	 */
	private static final String AVOCENT_SYSTEM_OID_PREFIX = "1.3.6.1.4.1.10418.17";
	/**
	 * Only isAvocent checks this prefix. supportsSystemObjectId still claims such devices, and
	 * discover then reports them as DEGRADED.
	 */
	private static final String BAD_AVOCENT_SYSTEM_OID_PREFIX = "1.3.6.1.4.1.10418.17.1.0";
	
	@Override
	public boolean requiresSnmpProtocol() {
		return true;
	}

	@Override
	public boolean supportsSystemObjectId(String sysObjId) {
		if (sysObjId.startsWith(AVOCENT_SYSTEM_OID_PREFIX)) {
			return true;
		}
		return false;
	}
	
	@Override
	public DiscoverResults discover(Identity device, String sysObjectId) {
        // Popped in the finally block below, which covers every early return.
        ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
			final ThreadLogger log = ThreadLogger
					.getLogger(getClass());
			if (log.isInfoEnabled()) {
				log.info("discover: " + Discovery.class.getName()
						+ ".discover() for target " + device.toString()
						+ " : "
						+ AbstractIdentityFactory.getInstance().getIpAddress(device));
			}

            Credentials deviceCredentials = null;
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			try {
			    // Try SNMPv3 credentials first, falling back to SNMPv1/v2c credentials.
				deviceCredentials = accountFactory.getCredentials(
						AccountFactory.AccountType.SNMPV3, device);
				if (deviceCredentials == null) {
					if (log.isDebugEnabled()) {
						log.debug("Failed to find SNMPv3 credentials for " + device + " falling back to SNMPv1/v2c");
					}
					deviceCredentials = accountFactory.getCredentials(
							AccountFactory.AccountType.SNMP, device);
					// Credentials without a user name are treated as missing
					if (deviceCredentials != null && deviceCredentials.getUserName() == null) {
						log.warn("The SNMPv1/v2c credentials were null");
						deviceCredentials = null;
					}
				}
				// This is null either when no credentials of either kind exist or when the SNMP
				// ones lacked a user name. Both cases end discovery with NOAUTH.
				if (deviceCredentials == null) {
					log.error("Failed to retrieve computer system info via SNMP, reason: Failed to retrieve credentials");
					return new DiscoverResults(
							Constants.DiscoverStatusEnum.Failed_NoCredentials,
							false, null, OperationalStatusTypes.NOAUTH);
				} else {
					log.info("discover: successfully retrieved SNMP credentials for system "
							+ device.toString());
				}
			} catch (PluginApiPersistenceException e) {
				// A failed credential lookup is reported the same way as missing credentials.
				log.error("PersistenceException while attempting to perform discovery of system "
						+ device.toString(), e);
				return new DiscoverResults(
						Constants.DiscoverStatusEnum.Failed_NoCredentials, false,
						null, OperationalStatusTypes.NOAUTH);
			}
            
            // Retrieve proxy index from identity.
            IdentityFactory identityFactory = AbstractIdentityFactory
                                            .getInstance();
            Integer proxyIndex = identityFactory.getProxyIndex(device);
            // Values below 1 are replaced as well, so 0 or -3 both become 1 and the collector
            // always gets a positive index.
            if (proxyIndex == null || proxyIndex < 1) {
                log.info("discover: proxy identifier is not available or is less than 1, defaulting to 1");
                proxyIndex = 1;
            }
            if (log.isDebugEnabled()) {
                log.debug("discover: proxy identifier=" + proxyIndex);
            }

			AvocentDataCollector collector = new AvocentDataCollector();
			Map<String, String> values = collector.getDiscoveryInfo(
					AbstractIdentityFactory.getInstance().getIpAddress(device), deviceCredentials,
					proxyIndex);
			if (log.isDebugEnabled()) {
				log.debug("discover: back from AvocentDataCollector.getDiscoveryInfo()...");
			}

			// Getting no values at all is read as the device not answering, so the result is
			// NOCONTACT rather than DEGRADED.
			if (values == null || values.isEmpty()) {
				return new DiscoverResults(
						Constants.DiscoverStatusEnum.Failed, false, null,
						OperationalStatusTypes.NOCONTACT);
			}

			// The IP address is looked up again here only for the log messages inside and after
			// isAvocent.
			if (isAvocent(
                    identityFactory.getIpAddress(device), values)) {
                log.info("discover: Found a Avocent Device at IP address " + identityFactory.getIpAddress(device));
                // A recognised device still fails discovery with DEGRADED when the collected
                // values have no productModel entry.
                String modelName = values.get("productModel");
                if (modelName == null) {
                    log.info("discover:  Model Name not Found");
                    return new DiscoverResults(
                        Constants.DiscoverStatusEnum.Failed, false,
                        null, OperationalStatusTypes.DEGRADED);                    
                } else {
                    log.info("discover: Retrieved model name=" + modelName);

                    return new DiscoverResults(
                        Constants.DiscoverStatusEnum.Success, true, modelName, 
                        OperationalStatusTypes.OK);
                }
            } else {
				log.warn("discover: Manufacturer id unavailable, unable to classify system.");
				return new DiscoverResults(
						Constants.DiscoverStatusEnum.Failed, false, null,
						OperationalStatusTypes.DEGRADED);
			}
		} finally {
			ThreadLogger.popPrefix();
		}
	}

	/**
	 * Accepts a device only when the collected sysobjectID, with exactly that key spelling, starts
	 * with the Avocent prefix and not the bad prefix. A missing key gives false. At debug level it
	 * first logs every collected value.
	 */
	private boolean isAvocent(String ipAddress, Map<String, String> values) {
		final ThreadLogger log = ThreadLogger
				.getLogger(getClass());

		if (log.isDebugEnabled()) {
			log.debug("isAvocent: Map values: ");
			for (String key : values.keySet()) {
				log.debug("          " + key + "=" + values.get(key));
			}
		}

		if (values.containsKey("sysobjectID")) {
			String retrievedSysObjId = values.get("sysobjectID");
			if (retrievedSysObjId.startsWith(AVOCENT_SYSTEM_OID_PREFIX)) {
				if (retrievedSysObjId.startsWith(BAD_AVOCENT_SYSTEM_OID_PREFIX)) {
					// Tell the user there is a real problem here.
					log.error("Discovery: Bad Avocent System OID " + retrievedSysObjId
							+ " on this PDU: " + ipAddress
							+ ".  This is a sign the system is broken.");
					// Rejecting here makes discover log the manufacturer-unavailable warning and
					// return DEGRADED.
					return false;
				}
				return true;
			}
		}

		return false;
	}
}
