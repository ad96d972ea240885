// Stands in for the host's SDK: what a plugin's poller offers the host.
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;

public abstract class AbstractPduPoller {
	public abstract PollResults doPoll(Identity identity);

	public abstract PollResults doReadingsOnlyPoll(Identity identity);
}
