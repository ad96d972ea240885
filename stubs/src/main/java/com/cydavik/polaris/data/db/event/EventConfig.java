// Stands in for the host's SDK: the configuration of one kind of event, known by its name.
package com.cydavik.polaris.data.db.event;

public class EventConfig {
	private final String name;

	public EventConfig(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
