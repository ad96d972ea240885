/*
 * Polls a PDU over SNMP and turns the collected tables into a PduDescriptor with readings. doPoll
 * resolves the device address, model and credentials, runs the collectors for system, line,
 * outlet, environmental and circuit-breaker data, and then builds the descriptor in two passes. In
 * the first pass, getDynamicPduDescriptor starts from a static XML descriptor and, only for the
 * default model, adds inlet, outlet, breaker and probe nodes whose meters depend on which fields
 * were collected. In the second pass, populatePduDescriptor fills those meters with readings,
 * scaling raw values by 10 or 100 as it copies them. A throttler shared by all instances brackets
 * each poll by IP address, and a thread logger prefix is pushed and popped around doPoll and the
 * descriptor-building methods.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.ActivePowerMeter;
import com.cydavik.polaris.data.pdudescriptor.ApparentPowerMeter;
import com.cydavik.polaris.data.pdudescriptor.CircuitBreaker;
import com.cydavik.polaris.data.pdudescriptor.CircuitBreakerMeters;
import com.cydavik.polaris.data.pdudescriptor.CircuitBreakers;
import com.cydavik.polaris.data.pdudescriptor.CurrentMeter;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbe;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbeMeters;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbes;
import com.cydavik.polaris.data.pdudescriptor.HumidityMeter;
import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.InletMeters;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.InletPoleMeters;
import com.cydavik.polaris.data.pdudescriptor.InletPoles;
import com.cydavik.polaris.data.pdudescriptor.Inlets;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.OutletMeters;
import com.cydavik.polaris.data.pdudescriptor.OutletSensors;
import com.cydavik.polaris.data.pdudescriptor.Outlets;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.PowerFactorMeter;
import com.cydavik.polaris.data.pdudescriptor.Property;
import com.cydavik.polaris.data.pdudescriptor.ReadingValue;
import com.cydavik.polaris.data.pdudescriptor.SwitchStateSensor;
import com.cydavik.polaris.data.pdudescriptor.TemperatureMeter;
import com.cydavik.polaris.data.pdudescriptor.Unit;
import com.cydavik.polaris.data.pdudescriptor.VoltageMeter;
import com.cydavik.polaris.data.pdudescriptor.WattHoursMeter;
import com.cydavik.polaris.data.pdudescriptor.types.CircuitBreakerType;
import com.cydavik.polaris.data.pdudescriptor.types.InletType;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.data.pdudescriptor.types.OutletType;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseType;
import com.cydavik.polaris.data.pdudescriptor.types.PoleLabel;
import com.cydavik.polaris.data.pdudescriptor.types.SensorStateType;
import com.cydavik.polaris.data.pdudescriptor.utils.PduDescriptorHelper;
import com.cydavik.polaris.plugins.pdu.api.AbstractAccountFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.AbstractPduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.AccountFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PduDescriptorFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.ProxyPluginPollThrottler;
import com.cydavik.polaris.plugins.pdu.api.data.Constants;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;
import com.cydavik.polaris.plugins.pdu.core.AbstractPduPoller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Poller extends AbstractPduPoller {

	/**
	 * Pushed as the thread logger prefix on entry to doPoll and the descriptor-building methods,
	 * and popped in their finally blocks, so pushes and pops stay balanced even when those methods
	 * call each other.
	 */
	private final static String LOG4J_CATEGORY = "Polaris.Avocent.Plugin";

	/**
	 * Names the fallback descriptor resource that is loaded when the classpath holds no XML for
	 * the requested model.
	 */
	public static final String PDU_DEFAULT_MODEL_NAME = "Avocent-Default";	
	
	// Throttles polls to a device, keyed by its IP address
    private static final ProxyPluginPollThrottler s_throttler  = new ProxyPluginPollThrottler();
	

	/**
	 * Runs one full poll. Every return path hands back the same PollResults, with status Failed
	 * when no model or descriptor is found, Failed_NoCredentials when no credentials can be read,
	 * and Success otherwise. Success is also reported when the system-level query returns nothing;
	 * in that case the result carries the static descriptor marked LOSTCOMM instead of a populated
	 * one.
	 */
	@Override
	public PollResults doPoll(Identity identity) {
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		PollResults pollResults = new PollResults();
		// Starts as Unknown, and each return below sets its final status first.
		pollResults.setPollStatus(Constants.PollStatusEnum.Unknown);

		String ipAddress = null;
		// Set to true only when the proxy index is defaulted to 1 below. The collectors then still
		// use 1, but the flag keeps that defaulted value out of the descriptor's unit.
		boolean proxyIndexSetManually = false;
		try{
			IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
			ipAddress = identityFactory.getIpAddress(identity);
			// May be null or below 1 at this point; it is normalised after the credential check.
			Integer proxyIndex = AbstractIdentityFactory.getInstance().getProxyIndex(identity);
			
			ThreadLogger log = ThreadLogger.getLogger(this.getClass());
			log.info("doPoll: " + Poller.class.getName() + ".doPoll() for target " + 
					identity.toString() + " : " + ipAddress);
			
			// Taken before the model and credential lookups, so the early returns below still pass
			// through the finally block that calls endPoll with the same address.
			s_throttler.startPoll(ipAddress);
	
			String model = identityFactory.getModelName(identity);
	
			log.info("doPoll: modelName=" + model);
			// Without a model name no descriptor can be chosen, so the poll fails with no
			// descriptor attached.
			if (model == null) {
				log.error("doPoll: Failed to perform poll of system " +  
						identity.toString() + " reason: Unable to retrieve model name");
				pollResults.setPollStatus(Constants.PollStatusEnum.Failed);
				return pollResults;
			}
		
			AccountFactory accountFactory = AbstractAccountFactory.getInstance();
			Credentials credentials= null;
			// SNMPv3 credentials are preferred. Plain SNMP credentials are looked up only when the
			// SNMPv3 lookup returns null.
			try {
				credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMPV3, identity);
				if (credentials == null) {
					credentials = accountFactory.getCredentials(AccountFactory.AccountType.SNMP, identity);
				}
			}
			catch (PluginApiPersistenceException e) {
				log.error("doPoll: PluginApiPersistenceException while attempting to retreive PDU " + 
						AccountFactory.AccountType.SNMP + " credentials", e);
			}
			if (credentials== null) {
				log.error("doPoll: Failed to perform poll of system " + identity.toString() + 
						" reason: Failed to retrieve credentials");
				pollResults.setPollStatus(Constants.PollStatusEnum.Failed_NoCredentials);
				return pollResults;
			}
			else {
				log.info("doPoll: successfully retrieved credentials for system " + identity.toString());
			}
			
			// Example: a null, 0 or -2 index becomes 1 for the collector calls, and the flag stops
			// that defaulted 1 from being written to the unit.
			if (proxyIndex == null || proxyIndex < 1) {
				log.info("discover: proxy index of " + ipAddress + " is null or is less than 1. Defualting to 1");
				proxyIndex = 1;
				proxyIndexSetManually = true;
			}
			
			AvocentDataCollector collector = new AvocentDataCollector();
			// The system-level map is keyed by field name; each collector call below gets the same
			// address, credentials and proxy index.
			Map<String, String> collectedSystemInfo = collector.collectSystemLevelInfo(ipAddress, credentials, proxyIndex);
			// An empty system map is treated as lost communication. The poll still reports
			// Success, but it returns the model's static descriptor with its address set and
			// status LOSTCOMM, and none of the other collectors run.
			if (collectedSystemInfo== null || collectedSystemInfo.size() <= 0) {
				log.error("doPoll: Failed to retrieve system level info from " + ipAddress);
				pollResults.setPollStatus(Constants.PollStatusEnum.Success);
				PduDescriptor pduDescriptor = getStaticPduDescriptor(model);
				pduDescriptor.getUnit().setIpAddress(ipAddress);
				// The proxy index is written only when it came from the identity; a defaulted 1 is
				// left off the unit.
				if(!proxyIndexSetManually)
					pduDescriptor.getUnit().setProxyIndex(proxyIndex);
				// This status stands because populateSystemInfo, which would reset it to OK, is
				// not run on this path.
				pduDescriptor.getUnit().setOperationalStatus(OperationalStatusTypes.LOSTCOMM);
				pollResults.setPduDescriptor(pduDescriptor);
				return pollResults;
			}
			
			// The line, outlet, environmental and breaker tables are keyed by row number. An empty
			// table only logs a warning and the poll goes on, so the matching descriptor parts are
			// left unbuilt or without readings.
			HashMap<Integer,HashMap<String,String>> lineData = collector.getLineData(ipAddress, credentials, proxyIndex);
			if (lineData.size() == 0) {
				log.warn("doPoll: Failed to retrieve line data from " + ipAddress);
			}
	
			HashMap<Integer,HashMap<String, String>> outletData = collector.getOutletData(ipAddress, credentials, proxyIndex);
			if (outletData.size() == 0) {
				log.warn("doPoll: Failed to retrieve outler data from " + ipAddress);
			}
			
			EnvMeterTableCollector envMeterTableCollector = new EnvMeterTableCollector();
			HashMap<Integer,HashMap<String, String>> environmentalSensorData = envMeterTableCollector.getEnvironmentalSensorData(ipAddress, credentials, proxyIndex);
			if (environmentalSensorData.size() == 0) {
				log.warn("doPoll: Failed to retrieve Env Meters " + ipAddress);
			}
			
			CircuitBreakerCollector circuitBreakerCollector = new CircuitBreakerCollector();
			HashMap<Integer,HashMap<String,String>> circuitBreakerData = circuitBreakerCollector.getCircuitBreakerData(ipAddress, credentials, proxyIndex);
			if (circuitBreakerData.size() == 0) {
				log.warn("doPoll: Failed to retrieve Circuit Breaker Meters " + ipAddress);
			}
	
			// Builds the descriptor's structure only. Readings are added later by
			// populatePduDescriptor, which fills only meters that this step or the static XML
			// created.
			PduDescriptor pduDescriptor = getDynamicPduDescriptor(model, identity, collectedSystemInfo, outletData, 
																	environmentalSensorData, circuitBreakerData);
			if (pduDescriptor == null) {
				log.error("doPoll: Failed to perform poll of system " +  
						identity.toString() + " reason: Failed to retrieve system's PduDescriptor");
				pollResults.setPollStatus(Constants.PollStatusEnum.Failed);
				return pollResults;
			}
			
			if (log.isInfoEnabled()) {
				log.info("doPoll: Have base PDU descriptor, " +
						"manufacturer: " + pduDescriptor.getUnit().getManufacturer() + ", " +
						"model: " + pduDescriptor.getUnit().getModel());
			}
			// The address and proxy index are set before population; the populate steps do not
			// touch them.
			pduDescriptor.getUnit().setIpAddress(ipAddress);
			if(!proxyIndexSetManually)
				pduDescriptor.getUnit().setProxyIndex(proxyIndex);
			// Readings are filled in from the same tables that shaped the descriptor, so a meter
			// exists only where its field was collected.
			pduDescriptor = populatePduDescriptor (identity, ipAddress, 
									credentials, proxyIndex,
									pduDescriptor, collectedSystemInfo, lineData, 
									outletData, circuitBreakerData, environmentalSensorData);
			
			// set the pduDescriptor in pollResults
			pollResults.setPduDescriptor(pduDescriptor);
			pollResults.setPollStatus(Constants.PollStatusEnum.Success);
			log.info("doPoll: Poll of PDU at " + ipAddress + " completed successfully.");		
		}
		finally{
			// Runs on every exit, including the early returns. It releases the throttle entry for
			// this address and removes the log prefix pushed at the top.
			s_throttler.endPoll(ipAddress);
			ThreadLogger.popPrefix();
		}
		return pollResults;
	}

	/**
	 * Readings-only polls are not supported. The error is logged and callers receive null instead
	 * of a PollResults.
	 */
	@Override
	public PollResults doReadingsOnlyPoll(Identity identity) {
		ThreadLogger.getLogger(Poller.class).error("Plugin does not support 'readings-only' polls");
		return null;
	}
	
	/**
	 * Looks up the model's descriptor in the factory cache first. On a miss it reads
	 * pduDescriptors/<model>.xml from the classpath, falling back to the default model's XML. Any
	 * stream found is handed to the factory with the requested model name as the key, not the
	 * default name. Returns null only when the cache misses and neither resource exists.
	 */
	public PduDescriptor getStaticPduDescriptor(String model) {
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
			ThreadLogger log = ThreadLogger.getLogger(this.getClass());
			PduDescriptorFactory descriptorFactory = AbstractPduDescriptorFactory.getInstance();
			// try to get from cache
			PduDescriptor pduDescriptor = descriptorFactory.getCachedStaticPduDescriptor(model);
			if (pduDescriptor == null) {
				// not in cache: load from classpath
				InputStream in = this.getClass().getClassLoader().getResourceAsStream("pduDescriptors/" + model + ".xml");
				if (in == null) {// load default
					log.info("Plugin does not contain a PDU descriptor XML document for model " + model +
						", checking for default descriptor");				
					in = this.getClass().getClassLoader().getResourceAsStream("pduDescriptors/" + PDU_DEFAULT_MODEL_NAME + ".xml");
					if (in == null) {
						log.error("getStaticPduDescriptor: Plugin does not contain a PDU descriptor XML document for model "
		        			+ PDU_DEFAULT_MODEL_NAME);
					}
					else {
						log.warn("getStaticPduDescriptor: Using default PDU descriptor for PDU model " + model);
					}
				}
				
				// check if we have loaded a classpath descriptor into in
				if (in != null) {
					pduDescriptor = AbstractPduDescriptorFactory.getInstance()
							.updateStaticPduDescriptorCacheFromStream(model, in);
				}
			}
				
			// Replace the default model name with the requested model name
			if (pduDescriptor != null && pduDescriptor.getUnit().isIsDefaultModel() == true) {
				pduDescriptor.getUnit().setModel(model);
			}
			return pduDescriptor;
		}
		finally {
			ThreadLogger.popPrefix();
		}
	}
	
	/**
	 * Returns the static descriptor unchanged when it is not flagged as the default model; a
	 * model-specific XML is used as is. Only for the default descriptor are nodes added from the
	 * collected data, in the order inlets, outlets, circuit breakers, environmental probes. Each
	 * helper returns the descriptor unchanged when its input is null or empty. Returns null when
	 * no static descriptor can be loaded.
	 */
	public PduDescriptor getDynamicPduDescriptor (String model, Identity identity, 
			Map<String,String> collectedSystemInfo, HashMap<Integer,HashMap<String,String>> outletData, 
			HashMap<Integer,HashMap<String,String>> envSensorsData, HashMap<Integer,HashMap<String,String>> circuitBreakerData) {

		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
			ThreadLogger log = ThreadLogger.getLogger(this.getClass());
			if(log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: model name: " + model);
			PduDescriptor pduDescriptor = getStaticPduDescriptor(model);
			
			if (pduDescriptor == null) {
				log.error ("getDynamicPduDescriptor: Failed to unmarshall static PDU descriptor XML file for model: " 
					   + model);
				return null;
			}
			
			log.info("getDynamicPduDescriptor: Have static PDU descriptor, manufacturer: " + 
					   pduDescriptor.getUnit().getManufacturer() + ", " + "model: " + pduDescriptor.getUnit().getModel());
	 		
			if(log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: successfully generated base pdu descriptor...");
			
			// Non-default descriptors skip all the dynamic construction below, so their inlets,
			// outlets, breakers and probes come only from the XML.
			if (pduDescriptor.getUnit().isIsDefaultModel() == false) {
				return pduDescriptor;
			}
					
			if (log.isInfoEnabled()) {
				log.info("getDynamicPduDescriptor: Have static PDU descriptor, manufacturer: " + 
					   pduDescriptor.getUnit().getManufacturer() + ", " + "model: " + pduDescriptor.getUnit().getModel());
	 		
				if(log.isDebugEnabled())
					log.debug("getDynamicPduDescriptor: successfully generated base pdu descriptor...");
			}
			
			//add inlet node based on number of phases
			if(log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: adding inlets to dynamic PDU descriptor...");
			
			pduDescriptor = addInletsToDynamicPduDescriptor (pduDescriptor, collectedSystemInfo);
			
			//add outlets
			if(log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: adding outlets to dynamic PDU descriptor...");
			
			// Outlet nodes replace any outlets from the XML; the meters each outlet gets follow
			// the fields present in its row.
			pduDescriptor = addOutletsToDynamicPduDescriptor(pduDescriptor, outletData);
			
			//add circuit breakers
			if(log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: adding circuit breakers to dynamic PDU descriptor...");
			
			pduDescriptor = addCircuitBreakersToDynamicPduDescriptor(pduDescriptor, circuitBreakerData);
			
			//add environmental sensors
			if(log.isDebugEnabled())
				log.debug("getDynamicPduDescriptor: adding environmental sensors to dynamic PDU descriptor...");
			
			// Probe nodes are built by EnvMeterUtil from the environmental table.
			EnvMeterUtil envMeterUtil = new EnvMeterUtil();
			pduDescriptor = envMeterUtil.addEnvSensorsToDynamicPduDescriptor(pduDescriptor, envSensorsData);
			
			// Phase is derived from the inlet poles just built, and only when the XML gave none.
			// populateSystemInfo may later overwrite it from the reported phase count.
			if(pduDescriptor.getUnit().getPhase() == null) {
				pduDescriptor.getUnit().setPhase(AbstractPduDescriptorFactory.getInstance().determinePhaseTypeFromInletInfo(pduDescriptor));		
			}
			
			return pduDescriptor;
		}
		finally {
			ThreadLogger.popPrefix();
		}
	}
	
	//add appropriate inlet nodes based on the pdu number of phases to the dynamic instance
	private PduDescriptor addInletsToDynamicPduDescriptor (PduDescriptor pduDescriptor, Map<String,String> collectedSystemInfo) {
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
			ThreadLogger log = ThreadLogger.getLogger(this.getClass());
			if (pduDescriptor == null) {
				if(log.isDebugEnabled())
					log.debug("addInletsToDynamicPduDescriptor: pdu descriptor is null. Returning..");
				return pduDescriptor;
			}
			// Without system info the descriptor keeps whatever inlets the XML gave it.
			if (collectedSystemInfo == null || collectedSystemInfo.size() == 0) {
				if(log.isDebugEnabled())
					log.debug("addInletsToDynamicPduDescriptor: collectedSystemInfo is either null or empty. Returning unmodified pdu descriptor..");
				return pduDescriptor;
			}
			
			Inlets inlets = new Inlets();
			Inlet inlet = new Inlet();
			inlet.setOrdinal(1); 
			inlet.setLabel("I1"); 
			inlet.setType(InletType.UNKNOWN); 
			
			InletPoles inletPoles = new InletPoles();
			Integer numPhases;
			
			//create inlet meters
			if((collectedSystemInfo.get("pmPowerMgmtPDUTableCurrent1Value") != null && collectedSystemInfo.get("pmPowerMgmtPDUTableVoltage1Value") != null) 
				|| (collectedSystemInfo.get("pmPowerMgmtPDUTableCurrentValue") != null && collectedSystemInfo.get("pmPowerMgmtPDUTableVoltageValue") != null)) {
					
				InletMeters iMeters = new InletMeters();
				
				ActivePowerMeter actvPwrMeter = createActivePowerMeter(2);
				iMeters.setActivePowerMeter(actvPwrMeter);
				
				ApparentPowerMeter appPwrMeter = createApparentPowerMeter(2);
				iMeters.setApparentPowerMeter(appPwrMeter);
				
				PowerFactorMeter pfMeter = createPowerFactorMeter(2);
				iMeters.setPowerFactorMeter(pfMeter);
				
				inlet.setMeters(iMeters);	
			}
			
			//each inlet contains one or three line poles depending on the phase configuration, plus a ground pole.
			//first pole is always present (phase one)
			InletPole poleOne = PduDescriptorHelper.createInletPole(1, PoleLabel.P1, LineIdentifiers.L1);
			InletPoleMeters poleOneMeters = new InletPoleMeters();
			
			CurrentMeter poleOneCurrentMeter = createCurrentMeter(2);
			poleOneMeters.setCurrentMeter(poleOneCurrentMeter);
			
			VoltageMeter poleOneVoltageMeter = createVoltageMeter(2);
			poleOneMeters.setVoltageMeter(poleOneVoltageMeter);
			
			poleOne.setMeters(poleOneMeters);
			inletPoles.addPole(poleOne);
			
			//check number of phases. if 3, add additional poles
			numPhases = null;
			try{
				// Integer.parseInt throws NumberFormatException for a missing key as well as for
				// bad text. Both cases leave numPhases null, so only pole one is built.
				numPhases = Integer.parseInt(collectedSystemInfo.get("pmPowerMgmtPDUTableNumberOfPhases"));
			}
			catch (java.lang.NumberFormatException nfe) {
				if(log.isDebugEnabled())
					log.debug("addInletsToDynamicPduDescriptor: NumberFormatException converting number of phases: " + collectedSystemInfo.get("pmPowerMgmtPDUTableNumberOfPhases") + " to Integer.");
			}
			
			// Any count other than 3, including 2 or an unparsable value, yields a single line
			// pole.
			if (numPhases != null && numPhases == 3) {
				
				//second phase
				InletPole poleTwo = PduDescriptorHelper.createInletPole(2, PoleLabel.P2, LineIdentifiers.L2);
				InletPoleMeters poleTwoMeters = new InletPoleMeters();
				
				CurrentMeter poleTwoCurrentMeter = createCurrentMeter(2);
				poleTwoMeters.setCurrentMeter(poleTwoCurrentMeter);
				
				VoltageMeter poleTwoVoltageMeter = createVoltageMeter(2);
				poleTwoMeters.setVoltageMeter(poleTwoVoltageMeter);
				
				poleTwo.setMeters(poleTwoMeters);
				inletPoles.addPole(poleTwo);
				
				//third phase
				InletPole poleThree = PduDescriptorHelper.createInletPole(3, PoleLabel.P3, LineIdentifiers.L3);
				InletPoleMeters poleThreeMeters = new InletPoleMeters();
				
				CurrentMeter poleThreeCurrentMeter = createCurrentMeter(2);
				poleThreeMeters.setCurrentMeter(poleThreeCurrentMeter);
				
				VoltageMeter poleThreeVoltageMeter = createVoltageMeter(2);
				poleThreeMeters.setVoltageMeter(poleThreeVoltageMeter);
				
				poleThree.setMeters(poleThreeMeters);
				inletPoles.addPole(poleThree);
			}
			
			// The ground pole is given no meters; populateInletInfo skips GND poles when filling
			// readings.
			InletPole groundPole = PduDescriptorHelper.createInletPole(4, PoleLabel.GND, LineIdentifiers.GND);
			inletPoles.addPole(groundPole);
			inlet.setPoles(inletPoles);
			inlets.addInlet(inlet);
			pduDescriptor.setInlets(inlets);
			
			return pduDescriptor;
		}
		finally {
			ThreadLogger.popPrefix();
		}
	}
	
	//add circuit breakers nodes based on the pdu number of circuit breakers to the dynamic instance
	private PduDescriptor addCircuitBreakersToDynamicPduDescriptor(PduDescriptor pduDescriptor, HashMap<Integer,HashMap<String,String>> circuitBreakerData) {
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {		
			ThreadLogger log = ThreadLogger.getLogger(this.getClass());
			if (pduDescriptor == null) {
				if(log.isDebugEnabled())
					log.debug("addCircuitBreakersToDynamicPduDescriptor: pdu descriptor is null. Returning..");
				return pduDescriptor;
			}
			if (circuitBreakerData == null || circuitBreakerData.size() == 0) {
					if(log.isDebugEnabled())
						log.debug("addCircuitBreakersToDynamicPduDescriptor: circuitBreakerData is either null or empty. Returning unmodified pdu descriptor..");
				return pduDescriptor;
			}
		
			CircuitBreakers circuitBreakers = new CircuitBreakers();
			Set<Integer> circuitBreakerSet = circuitBreakerData.keySet();
			Iterator<Integer> iterator = circuitBreakerSet.iterator();
			while (iterator.hasNext()) {
				Integer currentCircuitBreakerIndex = iterator.next();
				HashMap<String,String> currentCircuitBreakerData = circuitBreakerData.get(currentCircuitBreakerIndex);
				// Empty rows produce no node.
				if (currentCircuitBreakerData.size() == 0) {
					continue;
				}
				CircuitBreaker currentCircuitBreaker = new CircuitBreaker();
				Integer currentCircuitBreakerNumber = null;
				try{
					// A missing Number reaches parseInt as null and is caught as
					// NumberFormatException like bad text.
					currentCircuitBreakerNumber = Integer.parseInt(currentCircuitBreakerData.get("Number"));
				}
				catch(java.lang.NumberFormatException nfe) {
					if(log.isDebugEnabled())
						log.debug("addCircuitBreakersToDynamicPduDescriptor: NumberFormatException converting circuit breaker number from: " + currentCircuitBreakerData.get("Number") + " to Integer."); 
				}
				
				if (currentCircuitBreakerNumber != null)
					currentCircuitBreaker.setOrdinal(currentCircuitBreakerNumber);
				
				CircuitBreakerMeters circuitBreakerMeters = new CircuitBreakerMeters();
				String circuitBreakerCurrentString = currentCircuitBreakerData.get("Current");
				
				// Only the presence of Current is checked here; its value is parsed when readings
				// are filled in.
				if (circuitBreakerCurrentString != null) {
					CurrentMeter cMeter = createCurrentMeter(2);
					circuitBreakerMeters.setCurrentMeter(cMeter);
				}
				currentCircuitBreaker.setMeters(circuitBreakerMeters);
				// The type is always UNKNOWN because the table gives no breaker type.
				currentCircuitBreaker.setType(CircuitBreakerType.UNKNOWN); 
				circuitBreakers.addCircuitBreaker(currentCircuitBreaker);
			}
			pduDescriptor.setCircuitBreakers(circuitBreakers);
		
			return pduDescriptor;
		}
		finally {
			ThreadLogger.popPrefix();
		}
	}
	
	
	//add outlets nodes based on the pdu number of outlets to the dynamic instance
	private PduDescriptor addOutletsToDynamicPduDescriptor(PduDescriptor pduDescriptor, HashMap<Integer,HashMap<String,String>> outletData) {
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		try {
			ThreadLogger log = ThreadLogger.getLogger(this.getClass());
			if (pduDescriptor == null) {
				if(log.isDebugEnabled())
					log.debug("addOutletsToDynamicPduDescriptor: pdu descriptor is null. Returning..");
				return pduDescriptor;
			}	
			
			if (outletData == null || outletData.size() == 0) {	
				if(log.isDebugEnabled())
					log.debug("addOutletsToDynamicPduDescriptor: circuitBreakerData is either null or empty. Returning unmodified pdu descriptor..");
				return pduDescriptor;
			}		
		
			Outlets outlets 	   = new Outlets();
			Set<Integer> outletSet = outletData.keySet();
			
			Iterator<Integer> iterator = outletSet.iterator();
			while (iterator.hasNext()) {
				Integer currentOutletIndex = iterator.next();
				HashMap<String,String> currentOutletData = outletData.get(currentOutletIndex);
				if (currentOutletData.size() == 0) {
				continue;
				}
				Outlet currentOutlet = new Outlet();
				Integer currentOutletNumber = null;
				try{
				// A missing or non-numeric Number leaves the outlet's ordinal unset.
				currentOutletNumber = Integer.parseInt(currentOutletData.get("Number"));
				}
				catch(java.lang.NumberFormatException nfe) {
					if(log.isDebugEnabled())
						log.debug("addOutletsToDynamicPduDescriptor: NumberFormatException converting outlet number from: " + currentOutletData.get("Number") + " to Integer."); 
				}
				
				if (currentOutletNumber != null)
					currentOutlet.setOrdinal(currentOutletNumber);
				
				OutletMeters outletMeters = new OutletMeters();
				
				String outletCurrentString = currentOutletData.get("Current");
				if (outletCurrentString != null) {
					CurrentMeter cMeter = createCurrentMeter(2);
					outletMeters.setCurrentMeter(cMeter);
				}
				String outletVoltageString = currentOutletData.get("Voltage");
				if (outletVoltageString != null) {
					VoltageMeter vMeter = createVoltageMeter(2);
					outletMeters.setVoltageMeter(vMeter);
				}
				String outletActivePowerString = currentOutletData.get("Power");
				if (outletActivePowerString != null) {
					ActivePowerMeter actvPwrMeter = createActivePowerMeter(2);
					outletMeters.setActivePowerMeter(actvPwrMeter); 
				}
				// Apparent power is derived from current times voltage, so its meter exists only
				// when both inputs were collected.
				if ((outletCurrentString != null) && (outletVoltageString != null)) {
					ApparentPowerMeter appPowerMeter = createApparentPowerMeter(2);
					outletMeters.setApparentPowerMeter(appPowerMeter);
				}
				String outletPowerFactorString = currentOutletData.get("PowerFactor");
				if (outletPowerFactorString != null) {
					PowerFactorMeter pfMeter = createPowerFactorMeter(2);
					outletMeters.setPowerFactorMeter(pfMeter);
				}
				String outletEnergyString = currentOutletData.get("Energy");
				if (outletEnergyString != null) {
					// Energy is kept with zero decimal digits, unlike the two digits used for the
					// other meters.
					WattHoursMeter whMeter = createWattHoursMeter(0);
					outletMeters.setWattHoursMeter(whMeter);
				}
				currentOutlet.setMeters(outletMeters);
				currentOutlet.setType(OutletType.UNKNOWN); 
				// A sensors object is always attached, so populateOutletInfo reads it without a
				// null check. It holds a switch-state sensor only when Status was collected.
				OutletSensors outletSensors = new OutletSensors();
				String outletStatusString = currentOutletData.get("Status");
				if(outletStatusString != null) {
					SwitchStateSensor sensor = new SwitchStateSensor();
					sensor.setAvailable(true);
					outletSensors.setSwitchStateSensor(sensor);
				}
				currentOutlet.setSensors(outletSensors);
				outlets.addOutlet(currentOutlet);
			}
			pduDescriptor.setOutlets(outlets);
		
			return pduDescriptor;	
		}
		finally {
			ThreadLogger.popPrefix();
		}
	}
	
	
	/**
	 * Fills readings in a fixed order. System info comes first, because it sets the poll time and
	 * resets the unit status to OK; inlets, outlets, circuit breakers and environmental probes
	 * follow. Each step works on the nodes already on the descriptor and looks up its row by
	 * ordinal or line, so table rows with no matching node are ignored.
	 */
	private PduDescriptor populatePduDescriptor(Identity identity,
										String ipAddress, Credentials credentials,
										int proxyIndex,
										PduDescriptor pduDescriptor, Map<String,String> collectedSystemInfo, HashMap<Integer,HashMap<String,String>> lineData, 
										HashMap<Integer,HashMap<String,String>> outletData, HashMap<Integer, HashMap<String, String>> circuitBreakerData, 
										HashMap<Integer, HashMap<String, String>> envSensorData) {
	
		pduDescriptor = populateSystemInfo(collectedSystemInfo, pduDescriptor);
		pduDescriptor = populateInletInfo(collectedSystemInfo, pduDescriptor, lineData);
	
		pduDescriptor = populateOutletInfo(outletData, pduDescriptor);
	
		pduDescriptor = populateCircuitBreakerInfo(circuitBreakerData, pduDescriptor);
		pduDescriptor = populateEnvSensorInfo(envSensorData, pduDescriptor);
	
		return pduDescriptor;
	}
	
	/**
	 * Stamps the poll time from the current clock, marks the unit OK, and copies each SNMP system
	 * field that is present onto the unit. Absent keys leave the unit's existing values untouched,
	 * and a null map still gets the time and status.
	 */
	private PduDescriptor populateSystemInfo(Map<String,String> collectedSystemInfo, PduDescriptor pduDescriptor) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if (log.isDebugEnabled())
			log.debug("populateSystemInfo: collected system info map: " + collectedSystemInfo);
		pduDescriptor.setPollTime(new Date());
		Unit unit = pduDescriptor.getUnit();
		unit.setOperationalStatus(OperationalStatusTypes.OK);
		if (collectedSystemInfo != null) {
			if (collectedSystemInfo.get("productModel") != null) {
				// Only when productModel was collected, the unit's property list is replaced by a
				// single SNMP.ModelName entry, which drops any properties from the XML.
				List<Property> properties = new ArrayList<>(1);
				Property model = new Property();
				model.setName("SNMP.ModelName");
				model.setValue(collectedSystemInfo.get("productModel"));
				properties.add(model);
				pduDescriptor.getUnit().setProperty(properties);
			}
	
			if (collectedSystemInfo.get("sysName") != null) {
				String sysName = collectedSystemInfo.get("sysName");
				unit.setName(sysName);
			}
			if (collectedSystemInfo.get("sysContact") != null) {
				String sysContact = collectedSystemInfo.get("sysContact");
				unit.setContact(sysContact);
			}
			if (collectedSystemInfo.get("sysLocation") != null) {
				String sysLocation = collectedSystemInfo.get("sysLocation");
				unit.setLocation(sysLocation);
			}
			if (collectedSystemInfo.get("sysDescr") != null) {
				String sysDesciption = collectedSystemInfo.get("sysDescr");
				unit.setDescription(sysDesciption);
			}
			if (collectedSystemInfo.get("firmwareVersion") != null) {
				String firmwareVersion = collectedSystemInfo.get("firmwareVersion");
				unit.setFirmwareRevision(firmwareVersion);
			}	
	
			if (collectedSystemInfo.get("pmPowerMgmtPDUTableNumberOfPhases") != null) {
				Integer numPhases = null;
				try {
					numPhases = Integer.parseInt(collectedSystemInfo.get("pmPowerMgmtPDUTableNumberOfPhases"));
				}
				catch(NumberFormatException nfe) {
					if (log.isDebugEnabled())
						log.debug("populateSystemInfo: NumberFormatException trying to convert number of phases from: " 
								+ collectedSystemInfo.get("pmPowerMgmtPDUTableNumberOfPhases") + " to Integer.");
				}
	
				PhaseType phaseType = null;
				// A count of 0 or 1 means single phase and 3 means three phase. Any other count,
				// such as 2, or unparsable text keeps the phase set while the descriptor was
				// built.
				if (numPhases !=  null && (numPhases == 0 || numPhases == 1)) {
					phaseType = PhaseType.SINGLE_PHASE;
				}
				if (numPhases != null && numPhases == 3) {
					phaseType = PhaseType.THREE_PHASE;
				}
	
				if (phaseType != null)
					unit.setPhase(phaseType);
				}
		}
		return pduDescriptor;
	}
	
	//populate environmental probes' data
    private PduDescriptor populateEnvSensorInfo(HashMap<Integer, HashMap<String,String>> envSensorData, PduDescriptor pduDescriptor) {
		ThreadLogger log = ThreadLogger.getLogger(Poller.class);
		
		if (log.isDebugEnabled())
			log.debug("populateEnvSensorInfo: populating environmental sensor info...");
		
		EnvironmentalProbes definedEnvProbes = pduDescriptor.getEnvironmentalProbes(); 
		if (definedEnvProbes == null) {
			if (log.isDebugEnabled())
				log.debug("populateEnvSensorInfo: PDU descriptor does not contain any environmental probes to be populated...");
			return pduDescriptor;
		}
		
		for (EnvironmentalProbe currentEnvProbe : definedEnvProbes.getEnvironmentalProbe()) {
			int currentEnvProbeOrdinal = currentEnvProbe.getOrdinal();
			if (log.isDebugEnabled())
				log.debug("populateEnvSensorInfo: processing descriptor environmental probe " + currentEnvProbeOrdinal);
	
			HashMap<String,String> currentEnvProbeData = envSensorData.get(currentEnvProbeOrdinal);
	
			currentEnvProbe.setOrdinal(currentEnvProbeOrdinal);
			// The label is built from the ordinal alone, so it is set even when no data row
			// matches.
			String labelString = String.valueOf(currentEnvProbeOrdinal);
			if (labelString != null) {
				String label = "L" + labelString;
				currentEnvProbe.setLabel(label);
				if (log.isDebugEnabled())
					log.debug("populateEnvSensorInfo: Setting Env Probe Label: " + label);
			}
			// A probe with no collected row keeps only its ordinal and label.
			if (currentEnvProbeData == null) {
				continue;
			}
			String probeName = currentEnvProbeData.get("Name");
			if (probeName != null) {
				currentEnvProbe.setName(probeName);
				if (log.isDebugEnabled())
					log.debug("populateEnvSensorInfo: Setting Env Probe Name: " + probeName); 
			}
			
			EnvironmentalProbeMeters  meters = currentEnvProbe.getMeters();
			EnvMeterUtil envUtil = new EnvMeterUtil();
			// Humidity and temperature both read the row's Value field, so a probe with both
			// meters gets the same number on each. The text is converted by EnvMeterUtil rather
			// than parsed here.
			HumidityMeter humidityMeter = meters.getHumidityMeter();
			 if(humidityMeter!=null){
				 String humidityString = currentEnvProbeData.get("Value");
				if (humidityString != null) {
					Double humidity = envUtil.getSensorValueAsDouble(humidityString);
					ReadingValue readingValue = new ReadingValue();
					readingValue.setValue(humidity);
					humidityMeter.addReadingValues(readingValue);
				}
			}
			TemperatureMeter tempMeter = meters.getTemperatureMeter();
			if(tempMeter!=null){
				String tempString = currentEnvProbeData.get("Value");
				if (tempString != null) {
					Double temperature = envUtil.getSensorValueAsDouble(tempString);
					ReadingValue readingValue = new ReadingValue();
					readingValue.setValue(temperature);
					tempMeter.addReadingValues(readingValue);
				}
			}
		}	
		return pduDescriptor;
    }
    
	//populate circuit breakers' data
    private PduDescriptor populateCircuitBreakerInfo(HashMap<Integer, HashMap<String,String>> circuitBreakerData, PduDescriptor pduDescriptor) {
		ThreadLogger log = ThreadLogger.getLogger(Poller.class);
		
		if (log.isDebugEnabled())
			log.debug("populateCircuitBreakerInfo: populating circuit breaker info...");
		
		CircuitBreakers definedCircuitBreakers = pduDescriptor.getCircuitBreakers();
		if (definedCircuitBreakers == null) {
			if (log.isDebugEnabled())
				log.debug("populateCircuitBreakerInfo: PDU descriptor does not contain any circuit breakers to be populated...");
			return pduDescriptor;
		}
		
		for (CircuitBreaker currentCircuitBreaker : definedCircuitBreakers.getCircuitBreaker()) {
			int currentCircuitBreakerOrdinal = currentCircuitBreaker.getOrdinal();
			if (log.isDebugEnabled())
				log.debug("populateCircuitBreakerInfo: processing descriptor circuit breaker " + currentCircuitBreakerOrdinal);
			// The lookup key is the ordinal that the builder took from the row's Number field, or
			// the XML's ordinal for a model-specific descriptor.
			HashMap<String,String> currentCircuitBreakerData = circuitBreakerData.get(currentCircuitBreakerOrdinal);
	
			currentCircuitBreaker.setOrdinal(currentCircuitBreakerOrdinal);
			currentCircuitBreaker.setLabel("Circuit Breaker " + currentCircuitBreakerOrdinal);
			currentCircuitBreaker.setType(CircuitBreakerType.UNKNOWN);
	
			CircuitBreakerMeters circuitBreakerMeters = currentCircuitBreaker.getMeters();
		
			// A breaker with no collected row gets no reading.
			if (circuitBreakerMeters.getCurrentMeter() != null && currentCircuitBreakerData != null) {
				CurrentMeter cMeter = circuitBreakerMeters.getCurrentMeter();			
				String currentString = currentCircuitBreakerData.get("Current");
	
				if (currentString != null) {
					Double current = null;
					try {
						// Raw breaker current is in tenths, so a value of 125 is recorded as 12.5.
						// Text that is not a number leaves no reading.
						current = Double.parseDouble(currentString) / 10;
					}
					catch (NumberFormatException nfe) {
						if(log.isDebugEnabled())
							log.debug("populateCircuitBreakerInfo: NumberFormatException trying to convert circuit breaker current from "
										+ currentString + " to Double.");
					}
					if (current != null) {
						ReadingValue readingValue = new ReadingValue();
						readingValue.setValue(current);
						cMeter.addReadingValues(readingValue);
					}
				}
			}
		}
		
		return pduDescriptor;
    }
	
	/**
	 * Fills each outlet that has a row in the outlet table whose key equals its ordinal; readings
	 * appear only for those outlets. For each such outlet it sets the name and label, then fills
	 * current, voltage, power factor, apparent power, active power and energy meters where they
	 * exist. Last, it maps the Status field onto the switch-state sensor.
	 */
	private PduDescriptor populateOutletInfo(HashMap<Integer,HashMap<String,String>> outletData, PduDescriptor pduDescriptor) {
		ThreadLogger log = ThreadLogger.getLogger(Poller.class);
		if (log.isDebugEnabled())
			log.debug("populateOutletInfo: populating outlet info...");
		
		Outlets definedOutlets = pduDescriptor.getOutlets();
		if (definedOutlets == null) {
			if (log.isDebugEnabled())
				log.debug("populateOutletInfo: PDU descriptor does not contain any outlets to be populated...");
			return pduDescriptor;
		}
		
		for (Outlet currentOutlet : definedOutlets.getOutlet()) {
			if (log.isDebugEnabled())
				log.debug("populateOutletInfo: processing descriptor outlet " + currentOutlet.getOrdinal());
			
			int currentOutletOrdinal = currentOutlet.getOrdinal();
			HashMap<String ,String> currentOutletData = outletData.get(currentOutletOrdinal);
			// An outlet with no collected row is skipped.
			if (currentOutletData == null) {
				continue;
			}
			// The name is copied even when null, and the label is O followed by the raw Number
			// text; for example, Number 7 gives O7.
			String currentOutletName = currentOutletData.get("Name");
			currentOutlet.setName(currentOutletName);
			String currentOutletNumber = currentOutletData.get("Number");	
			currentOutlet.setLabel("O" + currentOutletNumber);
				
			OutletMeters outletMeters = currentOutlet.getMeters();

			if (outletMeters.getCurrentMeter() != null) {
				CurrentMeter cMeter = outletMeters.getCurrentMeter();			
				String currentString = currentOutletData.get("Current");
	
				if (currentString != null) {
					Double current = null;
					try {
						// Current arrives in tenths, so 52 becomes 5.2.
						current = Double.parseDouble(currentString) / 10;
					}
					catch (NumberFormatException nfe) {
						if(log.isDebugEnabled())
							log.debug("populateOutletInfo: NumberFormatException trying to convert outlet current from "
										+ currentString + " to Double.");						
					}
					if (current != null) {
						ReadingValue rValue = new ReadingValue();
						rValue.setValue(current);
						cMeter.addReadingValues(rValue);
					}
				}
			}
			
			if (outletMeters.getVoltageMeter() != null) {
				VoltageMeter vMeter = outletMeters.getVoltageMeter();
				String voltageString = currentOutletData.get("Voltage");
	
				if (voltageString != null) {
					Integer voltage = null;
					try {
						// Voltage is parsed as a whole number here, so text such as 229.5 raises
						// NumberFormatException and the voltage meter gets no reading.
						voltage = Integer.parseInt(voltageString);
					}
					catch(NumberFormatException nfe) {
						if (log.isDebugEnabled())
							log.debug("populateOutletInfo: NumberFormatException converting outlet voltage from " +
									  voltageString + " to Integer");
					}
					if (voltage != null) {
						ReadingValue rValue = new ReadingValue();
						rValue.setValue(voltage.intValue());
						vMeter.addReadingValues(rValue);
					}
				}
			}
			
			// These defaults stand when a field is missing or unparsable: power factor 1, and
			// apparent power, active power and energy 0. The steps run in this order because
			// active power can fall back to apparent power times power factor.
			double powerFactor = 1;
			double appPower = 0;
			double actvPower = 0;
			double energy = 0;
	
			if (outletMeters.getPowerFactorMeter() != null) {
				PowerFactorMeter pfMeter = outletMeters.getPowerFactorMeter();
				String pfString = currentOutletData.get("PowerFactor");
				if (pfString != null) {
					try {
						// Power factor arrives in hundredths, so 95 becomes 0.95. A reading is
						// recorded even when the default of 1 stands.
						powerFactor = Double.parseDouble(pfString) / 100;
					} 
					catch(NumberFormatException nfe) {
						if (log.isDebugEnabled())
							log.debug("populateOutletInfo: NumberFormatException while trying to convert outlet power factor from " +
									pfString + " to double. Defaulting to 1.0d");
					}
				}
				ReadingValue rValue = new ReadingValue();
				rValue.setValue(powerFactor);
				pfMeter.addReadingValues(rValue);
			}

			if (outletMeters.getApparentPowerMeter() != null) {
				ApparentPowerMeter appPowerMeter = outletMeters.getApparentPowerMeter();
				String currentString = currentOutletData.get("Current"); 
				String voltageString = currentOutletData.get("Voltage");
				
				// Worked example: Current 52 and Voltage 230 give 5.2 x 230 = 1196, which is
				// recorded as apparent power. If either field fails to parse, 0 is recorded.
				if (currentString != null && voltageString != null) {
					Double current = null;
					try {
						current = Double.parseDouble(currentString)/10;
					}
					catch(NumberFormatException nfe) {
						if (log.isDebugEnabled())
							log.debug("populateOutletInfo: NumberFormatException while trying to convert outlet current from " + 
									currentString + " to double.");
					}
					
					Double voltage = null;
					try {
						voltage = Double.parseDouble(voltageString);
					}
					catch(NumberFormatException nfe) {
						if (log.isDebugEnabled())
							log.debug("populateOutletInfo: NumberFormatException while trying to convert outlet voltage from " +
									voltageString + " to double.");
					}
					
					if (current != null && voltage != null) 
						appPower = current * voltage;
					else if(log.isDebugEnabled())
						log.debug("populateOutletInfo: Either current or voltage is null. Defaulting Apparent Power to 0.0d");
				}
				ReadingValue rValue = new ReadingValue();
				rValue.setValue(appPower);
				appPowerMeter.addReadingValues(rValue);
			}

			if (outletMeters.getActivePowerMeter() != null) {
				ActivePowerMeter actvPwrMeter = outletMeters.getActivePowerMeter();								
				String actvPwrString = currentOutletData.get("Power");
				if (actvPwrString != null) {
					try {
						// Power arrives in tenths, so 11362 becomes 1136.2.
						actvPower = Double.parseDouble(actvPwrString) / 10;
					} 
					catch(NumberFormatException nfe) {
						if (log.isDebugEnabled()) {
							log.debug("populateOutletInfo: NumberFormatException while trying to convert outlet active power from " +
									actvPwrString + " to double.");
							log.debug("populateOutletInfo: Calculating Active Power from Apparent Power: " + 
									appPower + " and Power Factor: " + powerFactor);
						}
	
						// Fallback for unparsable Power: with the numbers above and a factor of
						// 0.95, 1196 x 0.95 = 1136.2. If this outlet has no apparent-power meter,
						// appPower is still 0, and so is the fallback.
						actvPower = appPower * powerFactor;
					}
				}
				else {
					if (log.isDebugEnabled())
						log.debug("populateOutletInfo: Calculating Active Power from Apparent Power: " + 
								appPower + " and Power Factor: " + powerFactor);
					// Power missing: the same product is used, so an outlet without a Power field
					// still gets an estimated active-power reading.
					actvPower = appPower * powerFactor;
				}
				ReadingValue rValue = new ReadingValue();
				rValue.setValue(actvPower);
				actvPwrMeter.addReadingValues(rValue);
			}

			if (outletMeters.getWattHoursMeter() != null) {
				WattHoursMeter whMeter = outletMeters.getWattHoursMeter();				
				String energyString = currentOutletData.get("Energy");
				if (energyString != null) {
					try {
						// Energy is recorded as collected, with no scaling; a missing or bad value
						// records 0.
						energy = Double.parseDouble(energyString);
					} 
					catch(NumberFormatException nfe) {
						if (log.isDebugEnabled())
							log.debug("populateOutletInfo: NumberFormatException while trying to convert outlet energy from " +
								energyString + " to double. Defaulting to 0.0d");
					}
				}
				ReadingValue rValue = new ReadingValue();
				rValue.setValue(energy);
				whMeter.addReadingValues(rValue);
			}	
			OutletSensors outletSensors = currentOutlet.getSensors();
			SwitchStateSensor sensor = outletSensors.getSwitchStateSensor();
			// States come from the outlet-state constants: IMMEDIATE_ON and IMMEDIATE_OFF map to
			// CLOSED and OPEN, and LOCKED_ON and LOCKED_OFF map to UNLOCKED and LOCKED. Any other
			// value, or non-numeric text, marks the sensor unavailable. A missing Status leaves
			// the sensor's state and availability untouched.
			if (sensor != null) {
				String sensorStatusString = currentOutletData.get("Status");
				if (sensorStatusString != null) {
					Integer sensorStatus = null;
					try {
						sensorStatus = Integer.parseInt(sensorStatusString);
					}
					catch (NumberFormatException nfe) {
						if (log.isDebugEnabled())
							log.debug("populateOutletInfo: NumberFormatException while trying to convert outlet sensor status from " +
								sensorStatusString + " to Integer.");
					}
					if (sensorStatus != null && sensorStatus == AvocentDataCollector.OUTLET_STATE_IMMEDIATE_ON)
						sensor.setState(SensorStateType.CLOSED);
					else if (sensorStatus != null && sensorStatus == AvocentDataCollector.OUTLET_STATE_IMMEDIATE_OFF)
						sensor.setState(SensorStateType.OPEN);
					else if (sensorStatus != null && sensorStatus == AvocentDataCollector.OUTLET_STATE_LOCKED_ON)
						sensor.setState(SensorStateType.UNLOCKED);
					else if (sensorStatus != null && sensorStatus == AvocentDataCollector.OUTLET_STATE_LOCKED_OFF)						
						sensor.setState(SensorStateType.LOCKED);
					else
							sensor.setAvailable(false);
					}
				}
			}
			
			return pduDescriptor;
		}
	
		/**
		 * Fills each inlet's power meters from system-level fields and each line pole's meters
		 * from the per-phase line table. Power factor is computed first because apparent and
		 * active power are each derived from the other when one is missing. Poles L1, L2 and L3
		 * read rows 1, 2 and 3 of the line table. L1 falls back to system-level current and
		 * voltage when row 1 is absent.
		 */
		private PduDescriptor populateInletInfo(Map<String,String> collectedSystemInfo, PduDescriptor pduDescriptor, 
												HashMap<Integer, HashMap<String,String>> phaseData) {
			ThreadLogger log = ThreadLogger.getLogger(Poller.class);
			
			if (log.isDebugEnabled())
				log.debug("populateInletInfo: populating inlet info...");
			
			if (pduDescriptor.getInlets() == null) {
				log.warn("populateInletInfo: PDU descriptor contains no inlet information, nothing to populate...");
				return pduDescriptor;
			}
			
			for (Inlet inlet : pduDescriptor.getInlets().getInlet()) {
				InletMeters meters = inlet.getMeters();
				if (meters != null) {
					double powerFactor = 1;
					double appPower = 0;
					double activePower = 0;
					
					if (meters.getPowerFactorMeter() != null) {
						 PowerFactorMeter pfMeter = meters.getPowerFactorMeter();
						 if (pfMeter != null) {
							 if (log.isDebugEnabled())
								 log.debug("populateInletInfo: Found Power Factor Meter..  ");
							
							 String powerFactorValue = collectedSystemInfo.get("pmPowerMgmtPDUTablePowerFactorValue");
							 if (powerFactorValue != null) {
							 Double pfValue = null;
							 	   try {
							 		   pfValue = Double.parseDouble(powerFactorValue);
							 	   }
							 	   catch(NumberFormatException nfe) {
							 		   if (log.isDebugEnabled())
							 			   log.debug("populateInletInfo: NumberFormatException converting power factor from " +
							 					   powerFactorValue + " to Double. Defaulting to 1.0d");
							 	   }
							 	   
							 	   // Only a positive value replaces the default of 1, so the later
							 	   // division by powerFactor never divides by zero. For example,
							 	   // 92 becomes 0.92, while 0 keeps 1.
							 	   if (pfValue != null && pfValue > 0.0) {
							 		   pfValue = pfValue / 100;
							 		   powerFactor = pfValue;
							 	   }
							 	}
								ReadingValue rValue = new ReadingValue();
								rValue.setValue(powerFactor);
								pfMeter.addReadingValues(rValue);
							 }
					}
		
					if (meters.getApparentPowerMeter() != null) {
						ApparentPowerMeter appPwrMeter = meters.getApparentPowerMeter();
							if (appPwrMeter != null) {
								String currentValuePre201 = collectedSystemInfo.get("pmPowerMgmtPDUTableCurrent1Value");
								String voltageValuePre201 = collectedSystemInfo.get("pmPowerMgmtPDUTableVoltage1Value");
		
								String currentValue201Onwards = collectedSystemInfo.get("pmPowerMgmtPDUTableCurrentValue");
								String voltageValue201Onwards = collectedSystemInfo.get("pmPowerMgmtPDUTableVoltageValue");

								// The CurrentValue/VoltageValue pair is preferred, and the
								// Current1/Voltage1 pair is used only when the first pair is
								// incomplete. Current is in tenths in both, so 125 and 230 give
								// 12.5 x 230 = 2875. Nothing is recorded here; the reading is
								// added after active power is known.
								if (currentValue201Onwards != null && voltageValue201Onwards != null) {
									Double current = null;
									try {
										current =  Double.parseDouble(currentValue201Onwards) / 10;
									}
									catch(NumberFormatException nfe) {
										if (log.isDebugEnabled())
											log.debug("populateInletInfo: NumberFormatException converting current from " 
												+ currentValue201Onwards + " to Double.");
									}
									
									Double voltage = null;
									try {
										voltage = Double.parseDouble(voltageValue201Onwards);
									}
									catch(NumberFormatException nfe) {
										if (log.isDebugEnabled())
											log.debug("populateInletInfo: NumberFormatException converting voltage from " 
												+ voltageValue201Onwards + " to Double.");
									}
									
									if(current != null && voltage != null)
										appPower = current * voltage;
									else if (log.isDebugEnabled())
										log.debug("populateInletInfo: Either current or voltage is null. Defaulting Apparent Power to 0.0d");
								}
								else if (currentValuePre201 != null && voltageValuePre201 != null) {
									Double currentPre201 = null;
									try{
										currentPre201 =  Double.parseDouble(currentValuePre201)/10;
									}
									catch (NumberFormatException nfe) {
										if (log.isDebugEnabled())
											log.debug("populateInletInfo: NumberFormatException converting current from " 
												+ currentValuePre201 + " to Double.");
									}
									
									Double voltagePre201 = null;
									try {
										voltagePre201 = Double.parseDouble(voltageValuePre201);
									}
									catch (NumberFormatException nfe)  {
										if (log.isDebugEnabled())
											log.debug("populateInletInfo: NumberFormatException converting voltage from " 
												+ voltageValuePre201 + " to Double.");
									}
									
									if (currentPre201 != null && voltagePre201 != null)
										appPower = currentPre201 * voltagePre201;
									else if (log.isDebugEnabled())
										log.debug("populateInletInfo: Either current or voltage is null. Defaulting Apparent Power to 0.0d");
								}
							}
						}
		
						if (meters.getActivePowerMeter() != null) {
							ActivePowerMeter actvPwrMeter = meters.getActivePowerMeter();
							if (actvPwrMeter != null) {
								// With PowerValue missing, activePower stays 0. When the value is
								// unparsable, it falls back to apparent power times power factor.
								String activePowerValue = collectedSystemInfo.get("pmPowerMgmtPDUTablePowerValue");		       
								if (activePowerValue != null) {
									try {
										// Tenths again: 26450 becomes 2645.0.
										activePower = Double.parseDouble(activePowerValue) / 10;
									} catch(NumberFormatException nfe) {
										if (log.isDebugEnabled()) {
											log.debug("populateInletInfo: NumberFormatException converting Active Power from " +
												activePowerValue + " to double.");
											log.debug("populateInletInfo: Calculating Active Power from Apparent Power " + 
												appPower + " and Power Factor " + powerFactor);
										}
										activePower = appPower * powerFactor;
									}
								}
								ReadingValue rValue = new ReadingValue();
								rValue.setValue(activePower);
								actvPwrMeter.addReadingValues(rValue);
							}
						}
		
						// The apparent reading is recorded here, after active power, so that an
						// apparent power of exactly zero can be rebuilt as active power divided by
						// power factor. For example, 2645 at 0.92 gives 2875. If both are zero,
						// the reading stays 0.
						ApparentPowerMeter appPwrMeter = meters.getApparentPowerMeter();
						if (appPwrMeter != null) {
							if (appPower == 0.0d) {
								log.info("populateInletInfo: Apparent Power found to be zero. Calculating from active power " + activePower + "Watts and power factor " + powerFactor);
								appPower = activePower / powerFactor;
							}
							ReadingValue rValue = new ReadingValue();
							rValue.setValue(appPower);
							appPwrMeter.addReadingValues(rValue);
						}
			        }
		        
					// Poles are filled even for an inlet that has no inlet-level meters.
					InletPoles inletPoles = inlet.getPoles();
					if (inletPoles != null) {
					InletPole[] poles = inletPoles.getPole();
					for (InletPole pole : poles) {
						// Current and voltage start at 0.0 and are recorded that way when a row or
						// field is missing or unparsable, so every metered line pole gets a
						// reading on each poll.
						Double current = 0.0;
						Double voltage = 0.0;
						LineIdentifiers line = pole.getLine();
						if (line.equals(LineIdentifiers.L1)) {		        	
						HashMap<String,String> phaseOneData = phaseData.get(1);
						if (phaseOneData != null) {
							try	{
								current = Double.parseDouble(phaseOneData.get("Current")) / 10;
							}
							catch (NumberFormatException | NullPointerException nfe) {
								if (log.isDebugEnabled())
									log.debug("populateInletInfo: NumberFormatException converting inlet pole " + pole.getLabel() + " current from " 
										+ phaseOneData.get("Current") + " to Double. Defaulting current to 0.0d");  
							}
	
							try	{
								voltage = Double.parseDouble(phaseOneData.get("Voltage"));
							}
							catch (NumberFormatException | NullPointerException nfe)	{
								if (log.isDebugEnabled())
									log.debug("populateInletInfo: NumberFormatException converting inlet pole " + pole.getLabel() + " voltage from " 
										+ phaseOneData.get("Voltage") + " to Double. Defaulting voltage to 0.0d");
							}
						}
						else {
							// Fallback for L1 only: when the line table has no row 1, the
							// system-level current (in tenths) and voltage are used. L2 and L3
							// have no such fallback and keep 0.0.
							String currentString = collectedSystemInfo.get("pmPowerMgmtPDUTableCurrentValue");
							if (currentString != null) {
								try	{
									current = Double.parseDouble(currentString) / 10;
								}
								catch (NumberFormatException nfe) {
									if (log.isDebugEnabled())
										log.debug("populateInletInfo: NumberFormatException converting inlet pole " + pole.getLabel() + " current from " 
										+ currentString + " to Double. Defaulting current to 0.0d");  
								}
							}
	
							String voltageString = collectedSystemInfo.get("pmPowerMgmtPDUTableVoltageValue");
							if (voltageString != null)	{
							try	{
								voltage = Double.parseDouble(voltageString);
							}
							catch (NumberFormatException nfe) {
								if (log.isDebugEnabled())
									log.debug("populateInletInfo: NumberFormatException converting inlet pole " + pole.getLabel() + " voltage from " 
										+ voltageString + " to Double. Defaulting voltage to 0.0d");
							}
							}
						}
						}
	
						else if (line.equals(LineIdentifiers.L2)) {
							HashMap<String,String> phaseTwoData = phaseData.get(2);
							if (phaseTwoData != null) {
								try {
									// Row 2 current is in tenths, like every other current field;
									// for example, 84 becomes 8.4.
									current = Double.parseDouble(phaseTwoData.get("Current")) / 10;
								}
								catch (NumberFormatException | NullPointerException nfe) {
									if (log.isDebugEnabled())
										log.debug("populateInletInfo: NumberFormatException converting inlet pole " + pole.getLabel() + " current from " 
											+ phaseTwoData.get("Current") + " to Double. Defaulting current to 0.0d");  
								}
								try {
									voltage = Double.parseDouble(phaseTwoData.get("Voltage"));
								}
								catch (NumberFormatException | NullPointerException nfe) {
									if (log.isDebugEnabled())
										log.debug("populateInletInfo: NumberFormatException converting inlet pole " + pole.getLabel() + " voltage from " 
											+ phaseTwoData.get("Voltage") + " to Double. Defaulting voltage to 0.0d");
								}
							}
						}
	
						else if (line.equals(LineIdentifiers.L3)) {
							HashMap<String,String> phaseThreeData = phaseData.get(3);
							if (phaseThreeData != null) {
								try {
									current = Double.parseDouble(phaseThreeData.get("Current")) / 10;
								}
								catch (NumberFormatException | NullPointerException nfe) {
									if (log.isDebugEnabled())
										log.debug("populateInletInfo: NumberFormatException converting inlet pole " + pole.getLabel() + " current from " 
											+ phaseThreeData.get("Current") + " to Double. Defaulting current to 0.0d");  
								}
								try {
									voltage = Double.parseDouble(phaseThreeData.get("Voltage"));
								}
								catch (NumberFormatException | NullPointerException nfe) {
									if (log.isDebugEnabled())
										log.debug("populateInletInfo: NumberFormatException converting inlet pole " + pole.getLabel() + " voltage from " 
											+ phaseThreeData.get("Voltage") + " to Double. Defaulting voltage to 0.0d");
								}
							}
						}
						else if (line.equals(LineIdentifiers.NEUTRAL) || line.equals(LineIdentifiers.GND)) {
							continue;
						}	
						else {
							log.warn("populateInletInfo: Unexpected PDU line identifier, skipping line: " + pole.getLine());
							continue;
						}
		
						// A pole without a meters object, such as the ground pole built earlier,
						// gets nothing even after its values are computed.
						InletPoleMeters inletPoleMeters = pole.getMeters();
						if (inletPoleMeters != null) {
							if (inletPoleMeters.getCurrentMeter() != null)	{
								CurrentMeter currentMeter = inletPoleMeters.getCurrentMeter();
								if (currentMeter != null){
									if (log.isDebugEnabled())
										log.debug("populateInletInfo: Found Current Meter.. Setting Current to " + current + " Amps");
								
									ReadingValue rValue = new ReadingValue();
									rValue.setValue(current);
									currentMeter.addReadingValues(rValue);
								}
							}
							if (inletPoleMeters.getVoltageMeter() != null) {
								VoltageMeter voltageMeter = inletPoleMeters.getVoltageMeter();
								if (voltageMeter != null) {
									if (log.isDebugEnabled())
										log.debug("populateInletInfo: Found Voltage Meter.. Setting Voltage to " + voltage + " Volts");
									
									ReadingValue rValue = new ReadingValue();
									rValue.setValue(voltage);
									voltageMeter.addReadingValues(rValue);
								}
							}
						}
					}
				}
			}
			return pduDescriptor;
		}
	
		/**
		 * Each meter factory here marks the meter available and sets how many decimal digits its
		 * readings show. Callers pass 2, except for watt-hours, which uses 0.
		 */
		private CurrentMeter createCurrentMeter(int decimalDigits) {
			CurrentMeter currentMeter = new CurrentMeter(); 
			currentMeter.setAvailable(true); 
			currentMeter.setDecimalDigits(decimalDigits); 		
			return currentMeter;
		}
	
		private VoltageMeter createVoltageMeter(int decimalDigits) {
			VoltageMeter voltageMeter = new VoltageMeter();
			voltageMeter.setAvailable(true); 
			voltageMeter.setDecimalDigits(decimalDigits); 
			return voltageMeter;
		}
	
		private ActivePowerMeter createActivePowerMeter(int decimalDigits) {
			ActivePowerMeter actvPwrMeter = new ActivePowerMeter();
			actvPwrMeter.setAvailable(true); 
			actvPwrMeter.setDecimalDigits(decimalDigits);
			return actvPwrMeter;
		}
	
		private ApparentPowerMeter createApparentPowerMeter(int decimalDigits) {
			ApparentPowerMeter appPwrMeter = new ApparentPowerMeter();
			appPwrMeter.setAvailable(true); 
			appPwrMeter.setDecimalDigits(decimalDigits);
			return appPwrMeter;
		}
	
		private PowerFactorMeter createPowerFactorMeter(int decimalDigits) {
			PowerFactorMeter pfMeter = new PowerFactorMeter();
			pfMeter.setAvailable(true); 
			pfMeter.setDecimalDigits(decimalDigits); 
			return pfMeter;
		}
	
		private WattHoursMeter createWattHoursMeter(int decimalDigits) {
			WattHoursMeter whMeter = new WattHoursMeter();
			whMeter.setAvailable(true); 
			whMeter.setDecimalDigits(decimalDigits); 
			return whMeter;
		}
	}
