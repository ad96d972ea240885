// Stands in for the host's SDK: the base activator that owns the plugin's shared SNMP session.
package com.cydavik.polaris.plugins.pdu.core;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public abstract class AbstractSnmpActivator implements BundleActivator {
	private static AbstractSnmpActivator s_instance;

	private final SnmpSessionManager m_sessionManager = new SnmpSessionManager();

	public static AbstractSnmpActivator getInstance() {
		return s_instance;
	}

	public SnmpSessionManager getSnmpSessionManager() {
		return m_sessionManager;
	}

	/** Opens the shared session, listening for responses, and makes this activator the instance. */
	protected void activateSnmp() throws IOException {
		Snmp session = new Snmp(new DefaultUdpTransportMapping());
		session.listen();
		m_sessionManager.m_session = session;
		s_instance = this;
	}

	protected void deactivateSnmp() throws IOException {
		Snmp session = m_sessionManager.m_session;
		m_sessionManager.m_session = null;
		if (session != null) {
			session.close();
		}
	}

	public static final class SnmpSessionManager {
		private volatile Snmp m_session;

		/** The open shared session, or null while the plugin is not active. */
		public Snmp getSnmpSession() {
			return m_session;
		}
	}
}
