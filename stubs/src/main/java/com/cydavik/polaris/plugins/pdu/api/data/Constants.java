// Stands in for the host's SDK: the outcomes of a discovery and of a poll.
package com.cydavik.polaris.plugins.pdu.api.data;

public class Constants {
	public enum DiscoverStatusEnum {
		Success, Failed, Failed_NoCredentials
	}

	public enum PollStatusEnum {
		Unknown, Success, Failed, Failed_NoCredentials
	}
}
