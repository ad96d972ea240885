package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import stubs.PduAgent;

/** Starts the plugin as the host does, against the stand-in PDU serving stubs/pm3000.txt. */
abstract class PluginTestBase {
	/**
	 * Static because JUnit's default lifecycle requires BeforeAll and AfterAll methods to be
	 * static, and both must reach these fields.
	 */
	static PduAgent agent;
	static Activator activator;

	@BeforeAll
	static void startPlugin() throws Exception {
		agent = new PduAgent(0, Paths.get("stubs/pm3000.txt"));
		activator = new Activator();
		activator.start(null);
	}

	@AfterAll
	static void stopPlugin() throws Exception {
		activator.stop(null);
		agent.close();
	}

	@BeforeEach
	void pointAtStandIn() {
		// Clearing the property undoes the empty community that some tests set to provoke the
		// no-credentials path.
		System.clearProperty("snmp.community");
		System.setProperty("snmp.port", String.valueOf(agent.getPort()));
	}

	static Identity identity(String model) {
		Identity identity = AbstractIdentityFactory.getInstance().getIdentity("127.0.0.1", 1);
		identity.setModelName(model);
		return identity;
	}

	/** Points the plugin at a port where nothing answers. */
	static void pointAtSilentPort() throws Exception {
		// try-with-resources closes the socket before the method returns, so the port written to
		// snmp.port has no listener bound by this code.
		try (DatagramSocket socket = new DatagramSocket()) {
			System.setProperty("snmp.port", String.valueOf(socket.getLocalPort()));
		}
	}

	/** A second stand-in PDU serving the given data lines; the caller closes it. */
	static PduAgent agentWith(Path dir, String... lines) throws Exception {
		Path file = dir.resolve("pdu.txt");
		// The lines are joined with newlines and no trailing one, and getBytes uses the platform
		// charset.
		Files.write(file, String.join("\n", lines).getBytes());
		PduAgent other = new PduAgent(0, file);
		// Moves the plugin off the shared agent; the next BeforeEach restores snmp.port.
		System.setProperty("snmp.port", String.valueOf(other.getPort()));
		return other;
	}
}
