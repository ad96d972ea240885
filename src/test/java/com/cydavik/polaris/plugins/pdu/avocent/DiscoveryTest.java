/*
 * Tests Discovery against the agent that PluginTestBase starts. It checks which sysObjectId values
 * Discovery claims, and which status and operational status discover reports in four cases: a
 * reachable PDU, a port where nothing answers, an agent serving other data, and an empty
 * community. Several tests change snmp.port or snmp.community and rely on the base class resetting
 * both before the next test.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.plugins.pdu.api.data.Constants.DiscoverStatusEnum;
import com.cydavik.polaris.plugins.pdu.api.data.DiscoverResults;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PduAgent;

class DiscoveryTest extends PluginTestBase {
	/**
	 * Passed to discover in every test; the first test expects supportsSystemObjectId to accept
	 * it.
	 */
	private static final String SYS_OBJECT_ID = "1.3.6.1.4.1.10418.17.1.7";

	@Test
	void discoversTheStandInPduAndItsModel() {
		Discovery discovery = new Discovery();
		assertTrue(discovery.supportsSystemObjectId(SYS_OBJECT_ID));
		// Any other id, here an unrelated one, must be refused.
		assertFalse(discovery.supportsSystemObjectId("1.3.6.1.4.1.9.1.1"));

		// identity(null) leaves the model name unset, so the PM3000 asserted below must come from
		// the device rather than from the identity.
		DiscoverResults results = discovery.discover(identity(null), SYS_OBJECT_ID);
		assertEquals(DiscoverStatusEnum.Success, results.getStatus());
		assertEquals("PM3000", results.getModelName());
		assertEquals(OperationalStatusTypes.OK, results.getOperationalStatus());
	}

	@Test
	void aSilentDeviceIsNoContact() throws Exception {
		// snmp.port now names a port with no listener, and the outcome must be Failed with
		// NOCONTACT rather than an exception.
		pointAtSilentPort();
		DiscoverResults results = new Discovery().discover(identity(null), SYS_OBJECT_ID);
		assertEquals(DiscoverStatusEnum.Failed, results.getStatus());
		assertEquals(OperationalStatusTypes.NOCONTACT, results.getOperationalStatus());
	}

	@Test
	void aSysObjectIdUnderTheBadPrefixIsDegraded(@TempDir Path dir) throws Exception {
		// This agent serves only these two lines and takes over snmp.port. Its sysObjectId value
		// differs from the one passed to discover, and the expected outcome is Failed with
		// DEGRADED.
		PduAgent bad = agentWith(dir, "1.3.6.1.2.1.1.2.0 o 1.3.6.1.4.1.10418.17.1.0.5",
				"1.3.6.1.4.1.10418.17.2.5.3.1.5.1.1 s PM3000");
		try {
			DiscoverResults results = new Discovery().discover(identity(null), SYS_OBJECT_ID);
			assertEquals(DiscoverStatusEnum.Failed, results.getStatus());
			assertEquals(OperationalStatusTypes.DEGRADED, results.getOperationalStatus());
		} finally {
			// Closed in finally; the next BeforeEach points snmp.port back at the shared agent.
			bad.close();
		}
	}

	@Test
	void noCredentialsIsReportedWithoutAsking() {
		// An empty community counts as no credentials and gives Failed_NoCredentials with NOAUTH;
		// the next BeforeEach clears the property again.
		System.setProperty("snmp.community", "");
		DiscoverResults results = new Discovery().discover(identity(null), SYS_OBJECT_ID);
		assertEquals(DiscoverStatusEnum.Failed_NoCredentials, results.getStatus());
		assertEquals(OperationalStatusTypes.NOAUTH, results.getOperationalStatus());
	}
}
