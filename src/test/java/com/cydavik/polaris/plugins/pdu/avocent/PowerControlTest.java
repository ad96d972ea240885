/*
 * Tests PowerControl.doOutletStateChange by reading each outlet's status back through
 * AvocentDataCollector.getOutletState. It also covers argument checks, the exception each failure
 * maps to, how long an unanswered request may take, an interrupted set, and which Capabilities
 * methods report true. State changes land on the class-wide agent from PluginTestBase, so an
 * outlet stays switched for later tests in the class.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.core.IPduCapabilities;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class PowerControlTest extends PluginTestBase {
	/**
	 * Reads the status straight from the collector for unit 1 with community public, without going
	 * through PowerControl.
	 */
	private static int status(int outlet) {
		return new AvocentDataCollector().getOutletState("127.0.0.1", new Credentials("public"), 1, outlet);
	}

	@Test
	void switchesAnOutletOffAndOnAndCyclesIt() throws Exception {
		PowerControl powerControl = new PowerControl();
		Identity pdu = identity("PM3000");
		// Request 0 must leave status 1 and request 1 status 2, and cycling outlet 3 with request
		// 2 must end at status 2, so request codes and status codes differ.
		powerControl.doOutletStateChange(pdu, 2, 0);
		assertEquals(1, status(2));
		powerControl.doOutletStateChange(pdu, 2, 1);
		assertEquals(2, status(2));
		powerControl.doOutletStateChange(pdu, 3, 2);
		assertEquals(2, status(3));
	}

	@Test
	void refusesBadOutletsMissingCredentialsAndRefusedSets() {
		PowerControl powerControl = new PowerControl();
		Identity pdu = identity("PM3000");
		// Outlets 0 and 100 must be rejected as illegal arguments.
		assertThrows(IllegalArgumentException.class, () -> powerControl.doOutletStateChange(pdu, 0, 1));
		assertThrows(IllegalArgumentException.class, () -> powerControl.doOutletStateChange(pdu, 100, 1));
		// Outlet 50 passes the argument check, but its set fails, and that failure must surface as
		// PluginApiActionException.
		assertThrows(PluginApiActionException.class, () -> powerControl.doOutletStateChange(pdu, 50, 1));
		System.setProperty("snmp.community", "");
		// With an empty community the failure must instead be PluginApiPersistenceException.
		assertThrows(PluginApiPersistenceException.class, () -> powerControl.doOutletStateChange(pdu, 2, 1));
	}

	@Test
	void anOutletWithoutAStatusRowReadsAsUnknown() {
		// Outlet 50 has no status row in the agent's data, and its status must read as
		// OUTLET_STATE_UNKNOWN.
		assertEquals(AvocentDataCollector.OUTLET_STATE_UNKNOWN, status(50));
	}

	@Test
	void anUnansweredOffFailsWithinTheWriteTimeoutNotTheCycleTimeout() throws Exception {
		pointAtSilentPort();
		long start = System.currentTimeMillis();
		assertThrows(PluginApiActionException.class, () -> new PowerControl().doOutletStateChange(identity("PM3000"), 2, 0));
		// The elapsed milliseconds are compared with DEFAULT_CYCLE_TIMEOUT, so the off request
		// must give up on some shorter timeout.
		assertTrue(System.currentTimeMillis() - start < AvocentDataCollector.DEFAULT_CYCLE_TIMEOUT);
	}

	@Test
	void anInterruptedSetFails() throws Exception {
		pointAtSilentPort();
		// Setting the interrupt flag before the call means the set starts on an interrupted
		// thread.
		Thread.currentThread().interrupt();
		assertThrows(SnmpProtocolException.class, () -> new AvocentDataCollector()
				.setOutletState("127.0.0.1", new Credentials("public"), 1, 2, AvocentDataCollector.REQ_OUTLET_OFF));
		// Clears the flag again so that later tests running on this thread are not interrupted.
		Thread.interrupted();
	}

	@Test
	void onlyListedModelsSupportOutletPowerControlAndNothingElseIsSupported() throws Exception {
		Capabilities capabilities = new Capabilities();
		assertTrue(capabilities.supportsOutletPowerControl(identity("PM2000")));
		assertTrue(capabilities.supportsOutletPowerControl(identity("PM3000")));
		assertFalse(capabilities.supportsOutletPowerControl(identity("PX1000")));
		// Invokes every IPduCapabilities method except supportsOutletPowerControl with a PM3000
		// identity, and each must return false. This requires every such method to take exactly
		// one Identity argument, or invoke throws.
		for (Method method : IPduCapabilities.class.getMethods()) {
			if (!method.getName().equals("supportsOutletPowerControl")) {
				assertEquals(false, method.invoke(capabilities, identity("PM3000")), method.getName());
			}
		}
	}
}
