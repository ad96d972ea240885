// Stands in for the host's SDK: part of the PDU descriptor model.
package com.cydavik.polaris.data.pdudescriptor;

import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseType;

import java.util.List;

public class Unit {
	private String manufacturer;
	private String model;
	private boolean isDefaultModel;
	private String ipAddress;
	private int proxyIndex;
	private OperationalStatusTypes operationalStatus;
	private PhaseType phase;
	private List<Property> property;
	private String name;
	private String contact;
	private String location;
	private String description;
	private String firmwareRevision;

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public boolean isIsDefaultModel() {
		return isDefaultModel;
	}

	public void setIsDefaultModel(boolean isDefaultModel) {
		this.isDefaultModel = isDefaultModel;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setProxyIndex(int proxyIndex) {
		this.proxyIndex = proxyIndex;
	}

	public OperationalStatusTypes getOperationalStatus() {
		return operationalStatus;
	}

	public void setOperationalStatus(OperationalStatusTypes operationalStatus) {
		this.operationalStatus = operationalStatus;
	}

	public PhaseType getPhase() {
		return phase;
	}

	public void setPhase(PhaseType phase) {
		this.phase = phase;
	}

	public List<Property> getProperty() {
		return property;
	}

	public void setProperty(List<Property> property) {
		this.property = property;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFirmwareRevision() {
		return firmwareRevision;
	}

	public void setFirmwareRevision(String firmwareRevision) {
		this.firmwareRevision = firmwareRevision;
	}
}
