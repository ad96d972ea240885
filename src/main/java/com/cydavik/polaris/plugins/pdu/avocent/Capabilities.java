/*
 * Answers capability queries for Avocent PDUs. Every query returns a fixed false except outlet
 * power control, which depends on the device's model name. That check looks up the device's IP
 * address and model name through the shared identity factory. A model counts as supported when its
 * name contains any entry of a static list that the constructor fills. A missing model name is
 * logged as an error but still answers true. The log prefix is pushed for the check and popped in
 * a finally block.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.core.IPduCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used by Polaris to determine the Avocent capabilities.
 * 
 * These methods just need to return <code>true</code> or <code>false</code>.
 * This helps Polaris decide which plugin methods to use for capabilities across
 * vendors.
 * 
 */
public class Capabilities implements IPduCapabilities {
	private static final String LOG4J_CATEGORY = "Polaris.Avocent.Plugin";
    private static String MODEL_NAME_PM2000 = "PM2000";
    private static String MODEL_NAME_PM3000 = "PM3000";
    /**
     * This list is shared by all instances. Each constructor call appends both model names again,
     * and supportsOutletPowerControl only reads it.
     */
    private static final List<String> s_modelsWhichSupportOutletPowerControl = new ArrayList<String>();
	
	/**
	 * The static list is filled here rather than in a static block, so it stays empty until a
	 * Capabilities object has been built.
	 */
	public Capabilities() {
        s_modelsWhichSupportOutletPowerControl.add(MODEL_NAME_PM2000);        
        s_modelsWhichSupportOutletPowerControl.add(MODEL_NAME_PM3000);        
	}
	
	@Override
	public boolean supportsSingleSignOn(Identity device) {
		return false;
	}

	@Override
	public boolean supportsFirmwareUpgrades(Identity device) {
		return false;
	}

	@Override
	public boolean supportsBulkConfiguration(Identity device) {
		return false;
	}

	@Override
	public boolean supportsOutletPowerControl(Identity device) {
        ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
            final ThreadLogger log = ThreadLogger.getLogger(getClass());
            // This starts true and is cleared only when a model name is known and contains no
            // listed name. For example, "PM1000" gives false and "PM3000-X" gives true.
            boolean supports = true;

			IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
			// The address is used only in the error message below.
			String ipAddr = identityFactory.getIpAddress(device);

			String modelName = identityFactory.getModelName(device);
			if (modelName == null) {
	            log.error("Failed to retrieve model name for PDU at " + ipAddr);
			} else {
	            // A model supports it when its name contains one of the listed model names, so
	            // "PM2000" and "PM3000" report true.
	            if (s_modelsWhichSupportOutletPowerControl.stream().noneMatch(modelName::contains)) {
                    if (log.isDebugEnabled()) {
                        log.debug("supportsOutletPowerControl: model " + modelName + " does NOT support outlet power control.");
                    }
                    supports = false;
                }
			}
			// When the model lookup returns null, this path still returns true, so outlet control
			// stays offered.
			return supports;
		} finally {
			ThreadLogger.popPrefix();
		}
	}

	@Override
	public boolean supportsOutletRenaming(Identity device) {
		return false;
	}

	@Override
	public boolean supportsReadingsOnlyPoll(Identity device) {
		return false;
	}

	@Override
	public boolean supportsDataLogging(Identity device) {
		return false;
	}

    @Override
    public boolean supportsEnvironmentalSensorRenaming(Identity device) throws PluginApiPersistenceException {
        return false;
    }

    @Override
    public boolean supportsAdminCredentialCheck(Identity device)
                                        throws PluginApiPersistenceException {
        return false;
    }

    @Override
    public boolean supportsInletLevelCurrentAndVoltage(Identity device)
                                        throws PluginApiPersistenceException {
        return false;
    }

}
