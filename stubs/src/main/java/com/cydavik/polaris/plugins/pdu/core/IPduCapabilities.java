// Stands in for the host's SDK: the capability questions the host asks a plugin.
package com.cydavik.polaris.plugins.pdu.core;

import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

public interface IPduCapabilities {
	boolean supportsSingleSignOn(Identity device);

	boolean supportsFirmwareUpgrades(Identity device);

	boolean supportsBulkConfiguration(Identity device);

	boolean supportsOutletPowerControl(Identity device);

	boolean supportsOutletRenaming(Identity device);

	boolean supportsReadingsOnlyPoll(Identity device);

	boolean supportsDataLogging(Identity device);

	boolean supportsEnvironmentalSensorRenaming(Identity device) throws PluginApiPersistenceException;

	boolean supportsAdminCredentialCheck(Identity device) throws PluginApiPersistenceException;

	boolean supportsInletLevelCurrentAndVoltage(Identity device) throws PluginApiPersistenceException;
}
