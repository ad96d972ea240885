/*
 * Checks that starting the Activator opens the SNMP session that AvocentDataCollector queries, and
 * that stopping it closes that session. The test points the snmp.port system property at its own
 * PduAgent and then starts the plugin. It expects every transport mapping to listen and a
 * discovery query to return the model. After stop, no mapping may listen and the manager's session
 * must be null.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydavik.polaris.plugins.pdu.api.data.Credentials;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;

import stubs.PduAgent;

class ActivatorTest {
	@Test
	void collectorsUseTheSessionThatStartOpensAndStopCloses() throws Exception {
		PduAgent agent = new PduAgent(0, Paths.get("stubs/pm3000.txt"));
		System.setProperty("snmp.port", String.valueOf(agent.getPort()));
		Activator activator = new Activator();
		try {
			activator.start(null);
			// The session is held in a local so that it can still be inspected after stop drops
			// the manager's reference to it.
			Snmp session = Activator.getInstance().getSnmpSessionManager().getSnmpSession();
			assertTrue(session.getMessageDispatcher().getTransportMappings().stream().allMatch(TransportMapping::isListening));
			assertEquals("PM3000", new AvocentDataCollector()
					.getDiscoveryInfo("127.0.0.1", new Credentials("public"), 1).get("productModel"));

			activator.stop(null);
			assertFalse(session.getMessageDispatcher().getTransportMappings().stream().anyMatch(TransportMapping::isListening));
			assertNull(Activator.getInstance().getSnmpSessionManager().getSnmpSession());
		} finally {
			// The agent is closed even when an assertion fails, but snmp.port stays set in the JVM
			// afterwards.
			agent.close();
		}
	}
}
