package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventConfig;
import com.cydavik.polaris.data.db.event.EventConstants;
import com.cydavik.polaris.data.db.event.EventParam;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.IdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.PluginApiActionException;
import com.cydavik.polaris.plugins.pdu.api.PluginApiPersistenceException;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;
import com.cydavik.polaris.plugins.pdu.core.IPduTrap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Converts Avocent SNMPv1 traps into events. The specific trap index selects the event config, and
 * the mapped varbinds become event parameters.
 */
public class Trap implements IPduTrap {
	private static final String LOG4J_CATEGORY = "Polaris.Avocent.Plugin";
	
	// Trap Index Definitions
	private static final int OUTLET_ON_INDEX = 351;
	private static final int OUTLET_OFF_INDEX = 353;
	private static final int MAX_LOAD_HIGH_INDEX = 303;
	private static final int MIN_LOAD_LOW_INDEX = 304;
	private static final int MAX_LOAD_BACK_INDEX = 311;
	private static final int WARN_LOAD_INDEX = 312;
	
	// OID Definitions for trap varbinds
	private static final OID OID_USER_NAME = new OID(new int[] {1,3,6,1,4,1,10418,17,2,6,1});				// 1.3.6.1.4.1.10418.17.2.6.1
	private static final OID OID_PDU_NUMBER = new OID(new int[] {1,3,6,1,4,1,10418,17,2,6,17});				// 1.3.6.1.4.1.10418.17.2.6.17
	private static final OID OID_PDU_ID = new OID(new int[] {1,3,6,1,4,1,10418,17,2,6,16});					// 1.3.6.1.4.1.10418.17.2.6.16
	private static final OID OID_PDU_SOCKET_NUMBER = new OID(new int[] {1,3,6,1,4,1,10418,17,2,6,23});				// 1.3.6.1.4.1.10418.17.2.6.23
	private static final OID OID_PDU_SOCKET_NAME = new OID(new int[] {1,3,6,1,4,1,10418,17,2,6,24});			 // 1.3.6.1.4.1.10418.17.2.6.24
	private static final OID OID_PDU_CURRENT_VALUE = new OID(new int[] {1,3,6,1,4,1,10418,17,2,6,22});  	// 1.3.6.1.4.1.10418.17.2.6.22
	
	// Maps above OIDs to event parameter keys used to build out descriptions in events
	private static final Map<OID, EventConstants.ParamKey> s_oidToParamMapV1 = new HashMap <OID, EventConstants.ParamKey>();
	static {  	// Build maps - Note: convertV1Trap currently only supports SNMP v1 traps
		// A varbind appears as an event parameter only if its OID has an entry in this map. Each
		// OID yields at most one parameter.
		s_oidToParamMapV1.put( OID_USER_NAME, EventConstants.ParamKey.userName );
		s_oidToParamMapV1.put( OID_PDU_NUMBER, EventConstants.ParamKey.proxyIndex );
		s_oidToParamMapV1.put( OID_PDU_ID, EventConstants.ParamKey.pduName );
		s_oidToParamMapV1.put( OID_PDU_SOCKET_NUMBER, EventConstants.ParamKey.outletLabel );
		s_oidToParamMapV1.put( OID_PDU_SOCKET_NAME, EventConstants.ParamKey.outletName );
		s_oidToParamMapV1.put( OID_PDU_CURRENT_VALUE, EventConstants.ParamKey.current );

	}
	
	@Override
	public Event trapToEvent(Identity identity, PDU snmpPdu) throws PluginApiPersistenceException, PluginApiActionException {
		ThreadLogger.pushPrefix(LOG4J_CATEGORY);
		Event event = null;
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		try {
			if(log.isDebugEnabled()) {
				log.debug("trapToEvent: converting trap from  pdu id " + identity.getPduHandle());
			}
			// Only SNMPv1 traps produce an event. Informs, v2c/v3 traps and unknown types return
			// null.
			switch(snmpPdu.getType()) {
				case PDU.V1TRAP:
					event = convertV1Trap(identity, snmpPdu); 
					break;
				case PDU.INFORM:	
					log.info("trapToEvent: SNMPv2c/v3 informs not currently supported, discarding...");
					break;
				case PDU.TRAP:
					// SNMPv2c/v3 traps are silently ignored
					break;
				default:
					log.info("trapToEvent: Invalid PDU type received (type="+snmpPdu.getType()+"), discarding.");
			}
		} finally {
			// Pops the prefix pushed on entry even when conversion throws, so the thread's logger
			// prefix stack stays balanced.
			ThreadLogger.popPrefix();
		}
		return event;
	}

	@Override
	public boolean clearActiveEventsRegardlessOfThresholdTypeAndSeverity(EventConfig eventConfig) {
		// Only the critical clear event, set by the MAX_LOAD_BACK_INDEX trap, clears active events
		// regardless of threshold type and severity. All other configs return false.
		if(eventConfig.getName().equals(EventConstants.Name.inletOverCurrentCriticalClear.name())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method performs processing of received PDU_TRAPv1 pdu's and handles each conversion based on the type
	 * of trap identified by the specificTrap index.
	 * 
	 * @param identity - Identity information of the sending PDU via the SNMP ACL.
	 * @param snmpPdu - Trap PDU received by Polaris
	 * @return - Nearly fully populated Event class, or null for unsupported trap indexes
	 */
	private Event convertV1Trap(Identity identity, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if(log.isDebugEnabled()) {
			log.debug("convertV1Trap: entering...");
		}
		// A V1TRAP-typed PDU that is not a PDUv1 instance throws here, and the exception leaves
		// trapToEvent.
		if(!(snmpPdu instanceof PDUv1)) {
			throw new IllegalArgumentException("Only PDUv1 SNMP PDU's supported.");
		}
		Event event = null;			// Event class with Polaris' event parameters (severity, date, etc.)
		PDUv1 snmpV1Pdu = (PDUv1) snmpPdu;
		OID enterpriseOID = snmpV1Pdu.getEnterprise();
		int genericTrap =  snmpV1Pdu.getGenericTrap();
		int specificTrap = snmpV1Pdu.getSpecificTrap();
		if(log.isDebugEnabled()) {
			log.debug("convertV1Trap: enterprise=" + enterpriseOID + ", generic=" + genericTrap + ", specifc=" + specificTrap);
		}
		// Trap OID is the enterprise OID with the specific trap index appended directly.
		String trapOidString = enterpriseOID+"."+specificTrap;
		log.info("TrapOIDString: " + trapOidString);
		
		// Build Event info and resolve the sending PDU from the PDU number varbind
		IdentityFactory identityFactory = AbstractIdentityFactory.getInstance();
		String ipAddress = identityFactory.getIpAddress(identity);
		event = new Event();
	    // The timestamp is the time of conversion, not a time carried in the trap.
	    event.setCreatedAt( new Date() );
	    
		// Example: enterprise 1.3.6.1.4.1.10418.17 with specific trap 303 gives
		// "1.3.6.1.4.1.10418.17.303". The generic trap value is not used.
		event.setTrapOid(trapOidString);
		String proxyIdVbStr = null;
		for(VariableBinding vb : snmpPdu.toArray()){
			// A prefix match lets instance-suffixed OIDs such as 1.3.6.1.4.1.10418.17.2.6.17.0
			// count as the PDU number. Null and empty values are skipped.
			if(vb.getOid().startsWith(OID_PDU_NUMBER) && vb.getVariable() != null && vb.getVariable().toString().length() > 0) {
				proxyIdVbStr = vb.getVariable().toString();
			}
		}
		// A trap without a PDU number varbind, such as a generic cold start, is discarded. The value
		// must be numeric. If several match, the last one in varbind order wins.
		if (proxyIdVbStr == null) {
			return null;
		}
		int proxyIndex = Integer.parseInt(proxyIdVbStr.trim());
		// The event is tied to the PDU found by sending address plus PDU number, not to the
		// identity passed in. That identity is used here only to look up the IP address.
		Identity newIdentity = identityFactory.getIdentity(ipAddress, proxyIndex);
		event.setPduId(newIdentity.getPduHandle());
		event.setSource(1);
		
		// Populate event based on trap index, which is contained in specificTrap
		log.info("Specific Trap : " + specificTrap);
		// Each listed index maps to exactly one event config. An index not listed here produces no
		// event.
		switch(specificTrap) {
			case OUTLET_ON_INDEX:
				event = decodeOutletOnTrap(event, snmpPdu);	
				break;
			case OUTLET_OFF_INDEX:
				event = decodeOutletOffTrap(event, snmpPdu);
				break;
			case MAX_LOAD_HIGH_INDEX:
				event = decodeMaxLoadHighTrap(event, snmpPdu);
				break;
			case MIN_LOAD_LOW_INDEX:
				event = decodeMinLoadLowTrap(event, snmpPdu);
				break;
			case MAX_LOAD_BACK_INDEX:
				event = decodeMaxLoadBackTrap(event, snmpPdu);
				break;
			case WARN_LOAD_INDEX:
				event = decodeWarnLoadTrap(event, snmpPdu);
				break;
			default:
				log.info("Unsupported trap index ("+specificTrap+") encountered, discarding...");
				// Identity lookup has already run, so unsupported indexes still need a numeric PDU
				// number, when one is sent. The partly built event is dropped.
				return null; // Discard unknown events by not returning anything.
		}
		
		if(log.isDebugEnabled()) {
			log.debug("convertV1Trap: finished...returning event");
		}
		
		return event;
	}
	
	// Note: Below methods share the same general structure but set different event configs.
	private Event decodeOutletOnTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if(log.isDebugEnabled()) {
			log.debug("decodeOutletOnTrap: processing snmpv1 'outletOn' trap...");
		}
		// Every decode method adds the same varbind parameters; only this config id differs
		// between them.
		event.setEventConfigId(EventConstants.Name.outletPowerOn.getConfigId());
		
	    List<EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		for (EventParam param : params) {
		    event.addEventParam(param);
		}
		
		return event;
	}
	
	private Event decodeOutletOffTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if(log.isDebugEnabled()) {
			log.debug("decodeOutletOffTrap: processing snmpv1 'outletOff' trap...");
		}
		event.setEventConfigId(EventConstants.Name.outletPowerOff.getConfigId());
		
	    List<EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		for (EventParam param : params) {
		    event.addEventParam(param);
		}
		
		return event;
	}
	
	private Event decodeMaxLoadHighTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if(log.isDebugEnabled()) {
			log.debug("decodeMaxLoadHighTrap: processing snmpv1 'avctPmPduMaxLoadHigh' trap...");
		}
		event.setEventConfigId(EventConstants.Name.inletOverCurrentCritical.getConfigId());
		
	    List<EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		for (EventParam param : params) {
		    event.addEventParam(param);
		}
		
		return event;
	}
	
	private Event decodeMinLoadLowTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if(log.isDebugEnabled()) {
			log.debug("decodeMinLoadLowTrap: processing snmpv1 'avctPmPduMinLoadLow' trap...");
		}
		event.setEventConfigId(EventConstants.Name.inletUnderCurrentCritical.getConfigId());
		
	    List<EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		for (EventParam param : params) {
		    event.addEventParam(param);
		}
		
		return event;
	}
	
	private Event decodeWarnLoadTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		log.info("Inside decode warn load");
		if(log.isDebugEnabled()) {
			log.debug("decodeWarnLoadTrap: processing snmpv1 'avctPmPduWarnLoad' trap...");
		}
		event.setEventConfigId(EventConstants.Name.inletOverCurrentWarning.getConfigId());
		
	    List<EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		for (EventParam param : params) {
		    event.addEventParam(param);
		}
		
		return event;
	}
	
	private Event decodeMaxLoadBackTrap(Event event, PDU snmpPdu) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		if(log.isDebugEnabled()) {
			log.debug("decodeMaxLoadBackTrap: processing snmpv1 'avctPmPduMaxLoadBack' trap...");
		}
		event.setEventConfigId(EventConstants.Name.inletOverCurrentCriticalClear.getConfigId());
		
	    List<EventParam> params = varBindsToEventParams(snmpPdu.toArray(), s_oidToParamMapV1);
		for (EventParam param : params) {
		    event.addEventParam(param);
		}
		
		return event;
	}
	
	// Generic method to process varbinds.
	private static List <EventParam> varBindsToEventParams (VariableBinding varbinds[], Map<OID, EventConstants.ParamKey> oidToParamMap) {
		List <EventParam> params = new ArrayList <EventParam> ();
		// Params follow HashMap key order, not varbind order. Varbinds whose OID is not in the map
		// are ignored, and null or empty values add no param.
		for(OID oid : oidToParamMap.keySet()) {
			Variable variable = SnmpUtils.getVariableFromArray(varbinds, oid);
			if (variable != null && variable.toString().length() > 0) {
				EventParam param = new EventParam();
				param.setParamKey(oidToParamMap.get(oid).toString());
				param.setParamValue(variable.toString());
				params.add(param);
			}
		}
		return params;
	}
}
