/*
 * Switches one outlet of an Avocent PDU off, on or through a power cycle, then checks the result
 * over SNMP. doOutletStateChange resolves the unit's IP address and proxy index from the Identity
 * and loads SNMPv3 or SNMP credentials. It maps the requested state to an Avocent request code and
 * sends it through AvocentDataCollector. For off and on it reads the outlet back once and throws
 * PluginApiActionException unless the reading matches; a cycle request returns after the write.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.core.IPduPowerControl;

import java.net.UnknownHostException;

public class PowerControl implements IPduPowerControl {
	/**
	 * Pushed as the thread's log prefix for the duration of doOutletStateChange; it is the same
	 * category string that MetaData uses.
	 */
	private static final String LOG4J_CATEGORY = "Polaris.Avocent.Plugin";

	// maximum time to spend waiting for an outlet to be powered on following a
	// cycle operation (15 seconds)
	private static final long MAX_CYCLE_OPERATION_WAIT = 15000;

	public PowerControl() {
	}

	@Override
	public void doOutletStateChange(Identity identity, int outletId,
			int requestedState) throws PluginApiPersistenceException, PluginApiActionException {
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		// This index is passed with the address and credentials to every collector call below.
		int proxyIndex = AbstractIdentityFactory.getInstance().getProxyIndex(identity);
		
		// The finally below pops the prefix pushed above on every exit from this try, including
		// the IllegalArgumentException and plugin exceptions thrown inside.
		try{
			ThreadLogger log = ThreadLogger.getLogger(getClass());
			
			if(log.isDebugEnabled()) {
				log.debug("doOutletStateChange: identity=" + identity + ", outletId=" + outletId
						+ ", requestedState=" + requestedState);
			}
			
			String ipAddress = AbstractIdentityFactory.getInstance().getIpAddress(identity);
			// A missing address fails with IllegalArgumentException before any credentials lookup
			// or SNMP traffic.
			if (ipAddress == null) {
				throw new IllegalArgumentException(
						"Failed to retrieve IP address of target PDU");
			}

			// Outlet ids 1 to 99 are accepted; 0, negatives and 100 or more are rejected before
			// anything is sent.
			if (outletId <= 0 || outletId >= 100) {
				throw new IllegalArgumentException("Specified outlet id ("
						+ outletId + ") is not supported");
			}
			// obtain an AccountFactory object and attempt to retrieve
			// credentials for this PDU
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			Credentials credentials = null;
			try {
				// SNMPv3 credentials are preferred; SNMP ones are looked up only when no SNMPv3
				// credentials are returned.
				credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
				if (credentials == null) {
					credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
				}
			}
			catch (PluginApiPersistenceException e) {
				log.error("PluginApiPersistenceException while attempting to retreive PDU "
						+ AccountFactory.AccountType.SNMP + " credentials", e);
				// Logged here, then rethrown as a new exception with the same message and the
				// original as cause.
				throw new PluginApiPersistenceException(e.getMessage(), e);
			}
			// Neither account type yielded credentials, so no request can be sent.
			if (credentials == null) {
				log.error("Failed to perform poll of system " + identity.toString() +
						" reason: Failed to retrieve credentials");
				throw new PluginApiPersistenceException("Failed to retrieve credentials for " + ipAddress);
			}
			log.info("doOutletStateChange: successfully retrieved credentials for system " + identity.toString());
			
			// transform raw outlet state into Avocent-specific representation 
			int AvocentRequestedOutletState = 0;
			// Any other request sends 0.
			switch (requestedState) {
				// Maps the caller's 0 off, 1 on and 2 cycle onto AvocentDataCollector's request
				// codes.
				case 0:
					AvocentRequestedOutletState = AvocentDataCollector.REQ_OUTLET_OFF;
					break;
				case 1:
					AvocentRequestedOutletState = AvocentDataCollector.REQ_OUTLET_ON;
					break;
				case 2:
					AvocentRequestedOutletState = AvocentDataCollector.REQ_OUTLET_CYCLE;
					break;
				default:
					break;
			}

			// One collector serves both the write and the read-back that follows it.
			AvocentDataCollector collector = new AvocentDataCollector();
			try {
				collector.setOutletState(ipAddress,	credentials, proxyIndex, outletId,	AvocentRequestedOutletState);
				if(log.isDebugEnabled()) {
					log.debug("doOutletStateChange: power state change succeeded!");
				}
			}
			catch (UnknownHostException e) {
				// Both failure kinds from the write are logged and rethrown as
				// PluginApiActionException, so no verification read happens after a failed write.
				log.error("Outlet power state change failed, reason: " + e.getLocalizedMessage());
				throw new PluginApiActionException(e.getLocalizedMessage(), e);
			}
			catch (SnmpProtocolException e) {
				log.error("Outlet power state change failed, reason: " + e.getLocalizedMessage());
				throw new PluginApiActionException(e.getLocalizedMessage(), e);
			}

			// Verify new PDU state
			boolean done = false;
			if(log.isDebugEnabled()) {
				log.debug("requestPowerStateChange: verifying new outlet state...");
			}
			long startMillis = System.currentTimeMillis();
			// For off and on the loop body runs once: the read decides, ending the loop on a match
			// and throwing otherwise.
			while (! done) {
				
					// for fire-and-forget, we're done already
					if (requestedState == 2) {
						done = true;
						break;
					}

					// request new state of PDU
					if(log.isDebugEnabled()) {
						log.debug("doOutletStateChange: retrieving outlet state from target via SNMP...");
					}
					// Reads the outlet back with the same address, credentials and proxy index
					// used for the write.
					int AvocentOutletState = collector.getOutletState(ipAddress, credentials, proxyIndex, outletId);
					if(log.isDebugEnabled()) {
						// Any state other than OUTLET_STATE_IMMEDIATE_ON is logged as OFF.
						log.debug("doOutletStateChange: current state for outlet " + outletId +
								": "+ ((AvocentOutletState == AvocentDataCollector.OUTLET_STATE_IMMEDIATE_ON) ? "ON" : "OFF"));
					}

					// evaluate PDU state
					switch (requestedState) {
						case 1:
							if(log.isDebugEnabled()) {
								log.debug("doOutletStateChange: requested state ON...");
							}
							// Example: request 1 succeeds only if the read returns
							// OUTLET_STATE_IMMEDIATE_ON; any other code throws with the validation
							// error key as its message.
							if (AvocentOutletState == AvocentDataCollector.OUTLET_STATE_IMMEDIATE_ON) {
								done = true;
							}
							else {
								log.error("doOutletStateChange: Outlet " + outletId
										+ " state is " + AvocentOutletState + ", but should be " + AvocentDataCollector.OUTLET_STATE_IMMEDIATE_ON);
								// The SnmpProtocolException only carries the message key; it
								// becomes the cause of the PluginApiActionException that is
								// thrown.
								Exception e = new SnmpProtocolException("SNMP_ERROR_POWER_CONTROL_STATE_VALIDATION_FAILED");
								throw new PluginApiActionException(e.getMessage(), e);
							}
							break;
						case 0:
							if(log.isDebugEnabled()) {
								log.debug("doOutletStateChange: requested state OFF...");
							}
							// Same check as for ON, against OUTLET_STATE_IMMEDIATE_OFF.
							if (AvocentOutletState == AvocentDataCollector.OUTLET_STATE_IMMEDIATE_OFF) {
									done = true;
							}
							else {
								log.error("doOutletStateChange: Outlet " + outletId
										+ " state is " + AvocentOutletState + ", but should be " + AvocentDataCollector.OUTLET_STATE_IMMEDIATE_OFF);
								Exception e = new SnmpProtocolException("SNMP_ERROR_POWER_CONTROL_STATE_VALIDATION_FAILED");
								throw new PluginApiActionException(e.getMessage(), e);
							}
							break;
						case 2:
							if(log.isDebugEnabled()) {
								log.debug("doOutletStateChange: requested state CYCLE...");
							}
							if (AvocentOutletState == AvocentDataCollector.OUTLET_STATE_IMMEDIATE_ON) {
									if(log.isDebugEnabled()) {
										log.debug("doOutletStateChange: outlet is ON, looks like we're done...");
									}
									done = true;
							}
							else {
								if(log.isDebugEnabled()) {
									log.debug("doOutletStateChange: outlet is not yet ON, checking if we can wait any longer...");
								}
								// wait up to MAX_CYCLE_OPERATION_WAIT for the outlet to come back on
								if (System.currentTimeMillis() - startMillis > MAX_CYCLE_OPERATION_WAIT) {
									// we've exceeded our waiting threshold, fail
									log.error("doOutletStateChange: Outlet " + outletId
											+ " state is " + AvocentOutletState + ", but should be " + AvocentDataCollector.OUTLET_STATE_IMMEDIATE_ON
											+ " following cycle operation.");
									Exception e = new SnmpProtocolException("SNMP_ERROR_POWER_CONTROL_STATE_VALIDATION_FAILED");
									throw new PluginApiActionException(e.getMessage(), e);
								}
								// wait a few seconds before rechecking outlet state
								try {
									if(log.isDebugEnabled()) {
										log.debug("doOutletStateChange: sleeping for 3 seconds before rechecking outlet state...");
									}
									Thread.sleep(3000);
								}
								catch (InterruptedException e) {
								}
							}
							break;
						default:
							break;
					}
			} 
		}//end outer try
		finally {
			//pop prefix if we have anything left
			ThreadLogger.popPrefix();
		}			
	}

}
