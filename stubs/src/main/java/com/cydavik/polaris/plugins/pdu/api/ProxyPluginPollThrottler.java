// Stands in for the host's SDK: polls of one address run one at a time.
package com.cydavik.polaris.plugins.pdu.api;

import java.util.HashSet;
import java.util.Set;

public class ProxyPluginPollThrottler {
	private final Set<String> m_polling = new HashSet<String>();

	/** Waits while another poll of the same address runs, then marks this one as running. */
	public synchronized void startPoll(String ipAddress) {
		boolean interrupted = false;
		while (m_polling.contains(ipAddress)) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		m_polling.add(ipAddress);
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/** Ends the address's poll; an address with no poll running is left as it is. */
	public synchronized void endPoll(String ipAddress) {
		if (m_polling.remove(ipAddress)) {
			notifyAll();
		}
	}
}
