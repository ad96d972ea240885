/*
 * OSGi activator that brings the plugin's SNMP support up on start and takes it down on stop. Each
 * step is logged before and after under the plugin's log category. The category is pushed as a
 * thread-local log prefix first and popped at the end, so the messages in between carry it.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.core.AbstractSnmpActivator;

import org.osgi.framework.BundleContext;

/**
 * This is the OSGi activator class. The start and stop methods are invoked when
 * Polaris starts and stops.
 * 
 */
public class Activator extends AbstractSnmpActivator {
	private static final String LOG4J_CATEGORY = "Polaris.Avocent.Plugin";

	@Override
	public void start(BundleContext context) throws Exception {
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
			ThreadLogger.getLogger(this.getClass()).info("Avocent Plugin Activating");
			activateSnmp();
			ThreadLogger.getLogger(this.getClass()).info("Avocent Plugin Activated");
		} finally {
			// This runs even when activateSnmp throws, so the prefix does not stay on the calling
			// thread.
			ThreadLogger.popPrefix();
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		ThreadLogger.getLogger(this.getClass()).info("Avocent Plugin Deactivating");
		deactivateSnmp();
		ThreadLogger.getLogger(this.getClass()).info("Avocent Plugin Deactivated");
		ThreadLogger.popPrefix();
	}
}
