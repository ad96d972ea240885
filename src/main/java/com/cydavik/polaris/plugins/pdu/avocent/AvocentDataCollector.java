/*
 * Reads power-distribution unit data over SNMP and switches single outlets with SNMP SET requests.
 * A static map, filled when the class loads, ties every fixed variable binding below to a string
 * key. The scalar and single-row reads hand that map to the SnmpUtils helper, so their results
 * come back as key/value maps. Phase and outlet data come from a table walk whose upper bound is a
 * count fetched first through getNumberOfPhases or getOutletCount, and rows are grouped by the
 * number each row reports. A write sends the SET asynchronously and blocks on a per-call lock
 * until the response listener records an error message and raises a flag, both instance fields, or
 * until the timeout runs out.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpApiConstants;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpErrorUtils;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpProtocolException;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * 
 * Collects SNMP data from Avocent pdu devices.
 * 
 */
class AvocentDataCollector {
	
	/**
	 * Timeout in milliseconds for SET requests other than on or off, such as cycle. The total wait in
	 * setOutletState is this value times (retries + 1).
	 */
	static final int DEFAULT_CYCLE_TIMEOUT = 10000;
	
	/*
	 * static field declarations
	 */
    
	static final String KEY_MIB2_SYSTEM_OBJECT_ID = "sysobjectID";
    static final String KEY_MIB2_SYSTEM_NAME = "sysName";
    static final String KEY_MIB2_SYSTEM_DESC = "sysDescr";
    static final String KEY_MIB2_SYSTEM_CONTACT = "sysContact";
    static final String KEY_MIB2_SYSTEM_LOCATION = "sysLocation";

    static final String KEY_AVOCENT_PRODUCT_MODEL = "productModel";
    static final String KEY_AVOCENT_FIRMWARE_VERSION = "firmwareVersion";

    /**
     * The pre-201 and 201-onwards keys name two separate objects each for unit current and unit
     * voltage; collectSystemLevelInfo puts both forms in one request, so callers of its result may
     * find either or both keys.
     */
    static final String KEY_UNIT_CURRENT_PRE_201 = "pmPowerMgmtPDUTableCurrent1Value";
    static final String KEY_UNIT_CURRENT_201_ONWARDS = "pmPowerMgmtPDUTableCurrentValue";
    static final String KEY_UNIT_VOLTAGE_PRE_201 = "pmPowerMgmtPDUTableVoltage1Value";
    static final String KEY_UNIT_VOLTAGE_201_ONWARDS = "pmPowerMgmtPDUTableVoltageValue";   
    static final String KEY_UNIT_POWER_VALUE = "pmPowerMgmtPDUTablePowerValue";
    static final String KEY_UNIT_POWER_FACTOR = "pmPowerMgmtPDUTablePowerFactorValue";
    static final String KEY_UNIT_ENERGY_VALUE = "pmPowerMgmtPDUTableEnergyValue";
    static final String KEY_NUM_OUTLETS = "pmPowerMgmtPDUTableNumberOfOutlets";
    static final String KEY_NUM_PHASES = "pmPowerMgmtPDUTableNumberOfPhases";
    static final String KEY_NUM_SENSORS = "pmPowerMgmtPDUTableNumberOfSensors";

    static final String KEY_OUTLET_NUMBER = "pmPowerMgmtOutletsTableNumber";
    static final String KEY_OUTLET_NAME = "pmPowerMgmtOutletsTableName";
    static final String KEY_OUTLET_CURRENT_VALUE = "pmPowerMgmtOutletsTableCurrentValue";
    static final String KEY_OUTLET_POWER_VALUE = "pmPowerMgmtOutletsTablePowerValue";
    static final String KEY_OUTLET_CONTROL_STATUS = "pmPowerMgmtOutletsTableStatus";
    static final String KEY_OUTLET_CONTROL_STATE = "pmPowerMgmtOutletsTablePowerControl";	
    static final String KEY_OUTLET_VOLTAGE_VALUE = "pmPowerMgmtOutletsTableVoltageValue";
    static final String KEY_OUTLET_POWER_FACTOR_VALUE = "pmPowerMgmtOutletsTablePowerFactorValue";
    static final String KEY_OUTLET_ENERGY_VALUE = "pmPowerMgmtOutletsTableEnergyValue";

    static final String KEY_PHASE_NUMBER = "pmPowerMgmtPhasesTableNumber";
    static final String KEY_PHASE_NAME = "pmPowerMgmtPhasesTableName";
    static final String KEY_PHASE_CURRENT_VALUE = "pmPowerMgmtPhasesTableCurrentValue";
    static final String KEY_PHASE_POWER_VALUE = "pmPowerMgmtPhasesTablePowerValue";
    static final String KEY_PHASE_VOLTAGE_VALUE = "pmPowerMgmtPhasesTableVoltageValue";
    static final String KEY_PHASE_POWER_FACTOR_VALUE = "pmPowerMgmtPhasesTablePowerFactorValue";

    /**
     * These short keys are used inside each per-phase or per-outlet map that getLineData and
     * getOutletData build, so that the inner maps share one key set whatever column they came
     * from.
     */
    static final String NUMBER = "Number";
    static final String NAME = "Name";
    static final String CURRENT = "Current";
    static final String VOLTAGE = "Voltage";
    static final String POWER = "Power";
    static final String POWERFACTOR = "PowerFactor";
    static final String ENERGY = "Energy";
    static final String STATUS = "Status";
    static final String POWER_CONTROL_STATE = "State";
    static final String TYPE = "Type";
    static final String VALUE = "Value";

    /*
     * static field definitions
     */

	private static final VariableBinding VB_SYS_OBJECT_ID = new VariableBinding(
			new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 2 }));

	/**
	 * The 1.3.6.1.2.1.1 bindings are the standard MIB-2 system-group scalars. They are read with
	 * GETNEXT, so the base OID without the .0 instance suffix is enough to reach the value.
	 */
	private static final VariableBinding VB_SYS_OBJECT_NAME = new VariableBinding(
			new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 5 }));

    private static final VariableBinding VB_SYS_OBJECT_DESC = new VariableBinding(
			new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 1 }));
    
    private static final VariableBinding VB_SYS_OBJECT_CONTACT = new VariableBinding(
			new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 4 }));
    
    private static final VariableBinding VB_SYS_OBJECT_LOCATION = new VariableBinding(
			new OID(new int[] { 1, 3, 6, 1, 2, 1, 1, 6 }));
    
    /**
     * The enterprise bindings fall into three groups by their third-from-last subidentifier:
     * 5.3.1.x holds unit-level values, 5.5.1.x holds outlet columns and 5.9.1.x holds phase
     * columns, matching how the methods below group and address them.
     */
    private static final VariableBinding VB_AVOCENT_PRODUCT_MODEL = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,3,1,5 }));
    private static final VariableBinding VB_AVOCENT_FIRMWARE_VERSION = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,3,1,7 }));

    private static final VariableBinding VB_UNIT_CURRENT_PRE_201= new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,3,1,10 }));
    private static final VariableBinding VB_UNIT_CURRENT_201_ONWARDS= new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,3,1,50 }));
    private static final VariableBinding VB_UNIT_VOLTAGE_PRE_201= new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,3,1,31 }));
    private static final VariableBinding VB_UNIT_VOLTAGE_201_ONWARDS= new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,3,1,70 }));
    
    private static final VariableBinding VB_UNIT_POWER_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,3,1,60 }));
    private static final VariableBinding VB_UNIT_POWER_FACTOR_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,3,1,80 }));
    private static final VariableBinding VB_UNIT_ENERGY_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,3,1,105 }));

    /**
     * Outlet columns are narrowed with .1 and the proxy index before they are walked, and
     * setOutletState adds the outlet id as well, so these constants only ever act as column
     * prefixes.
     */
    private static final VariableBinding VB_OUTLET_NUMBER = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,5,1,3 }));
    private static final VariableBinding VB_OUTLET_NAME = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,5,1,4 }));
    private static final VariableBinding VB_OUTLET_CURRENT_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,5,1,50 }));
    private static final VariableBinding VB_OUTLET_POWER_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,5,1,60 }));

    /**
     * The status column ends in 5 and is the one read by getOutletState and getOutletData; the
     * control column ends in 6 and is the one setOutletState writes.
     */
    private static final VariableBinding VB_OUTLET_CONTROL_STATUS = new VariableBinding(
    		new OID( new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,5,1,5 }));
    private static final VariableBinding VB_OUTLET_CONTROL_STATE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,5,1,6 }));
    private static final VariableBinding VB_OUTLET_VOLTAGE_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,5,1,70 }));
    private static final VariableBinding VB_OUTLET_POWER_FACTOR_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,5,1,80 }));
    private static final VariableBinding VB_OUTLET_ENERGY_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,5,1,105 }));

    /**
     * The outlet and phase counts are read per unit, and each one becomes the upper bound of the
     * matching table walk.
     */
    private static final VariableBinding VB_NUM_OUTLETS= new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,3,1,8 }));
   	private static final VariableBinding VB_NUM_PHASES= new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,3,1,37 }));
	private static final VariableBinding VB_NUM_SENSORS= new VariableBinding(
			new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,3,1,40 }));
	
    private static final VariableBinding VB_PHASE_NUMBER = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,9,1,3 }));
    private static final VariableBinding VB_PHASE_NAME = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,9,1,4 }));
    private static final VariableBinding VB_PHASE_CURRENT_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,9,1,50 }));
    private static final VariableBinding VB_PHASE_POWER_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,9,1,60 }));  
    private static final VariableBinding VB_PHASE_VOLTAGE_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5,9,1,70 }));
    private static final VariableBinding VB_PHASE_POWER_FACTOR_VALUE = new VariableBinding(
    		new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2,5,9,1,80 }));
   
    static final int PowerMgmtPDUTablePortNumber = 1;

    /**
     * OUTLET_STATE_UNKNOWN is also the value getOutletState returns when no status value could be
     * read.
     */
    static final int OUTLET_STATE_UNKNOWN = 0;
    static final int OUTLET_STATE_IMMEDIATE_ON = 2;
    static final int OUTLET_STATE_IMMEDIATE_OFF = 1;
    static final int OUTLET_STATE_LOCKED_ON = 4;
    static final int OUTLET_STATE_LOCKED_OFF = 3;

    /**
     * These codes are sent as the Integer32 value of the SET. On (2) and off (3) keep the write
     * timeout, while cycle (4), like any other code, gets DEFAULT_CYCLE_TIMEOUT.
     */
    static final int REQ_OUTLET_ON = 2;
    static final int REQ_OUTLET_OFF = 3;
    static final int REQ_OUTLET_CYCLE = 4;
    
    /*
     * static variables
     */
    private static Map<VariableBinding, String> s_varbindToNameMapping = new HashMap<VariableBinding, String>();

    static {
    	// Static initializers run in textual order, so this block must stay below the VB_ fields.
    	// If it moved above them, every put would store a null key.
    	loadOidToNameMapping();
    }
    
    /*
     * instance variable definitions
     */
    
    private Snmp m_snmpSession = null;
    /**
     * Built over the same session, the helper performs the scalar and single-row reads that
     * getDiscoveryInfo, getOutletState, getOutletCount, collectSystemLevelInfo and
     * getNumberOfPhases rely on.
     */
    private SnmpUtils m_snmpUtils = null;
    /**
     * Written by the response listener thread and read by setOutletState after the wait. Null
     * after a call is the only sign that the SET succeeded.
     */
    private String m_errorMessage = null;
	/**
	 * Raised by the listener under the per-call lock, and cleared by setOutletState before each
	 * send; the wait loop tests it to tell an answered request from a timeout.
	 */
	private boolean m_responseReceived = false;

    /**
     * Initializes map of varbinds to names. Walking the map after the GET
     * request produces a list of varbindName-value key/value pairs
     */
    private static void loadOidToNameMapping() {
 
    	// Each entry pairs a base OID with the key under which the helpers report its value, which
    	// is why callers can look results up by the KEY_ constants, as getOutletState does with
    	// KEY_OUTLET_CONTROL_STATUS.
    	s_varbindToNameMapping.put(VB_SYS_OBJECT_ID, KEY_MIB2_SYSTEM_OBJECT_ID);
    	s_varbindToNameMapping.put(VB_SYS_OBJECT_NAME, KEY_MIB2_SYSTEM_NAME);
    	s_varbindToNameMapping.put(VB_SYS_OBJECT_DESC, KEY_MIB2_SYSTEM_DESC);
    	s_varbindToNameMapping.put(VB_SYS_OBJECT_CONTACT, KEY_MIB2_SYSTEM_CONTACT);
    	s_varbindToNameMapping.put(VB_SYS_OBJECT_LOCATION, KEY_MIB2_SYSTEM_LOCATION);
    	
    	s_varbindToNameMapping.put(VB_AVOCENT_PRODUCT_MODEL, KEY_AVOCENT_PRODUCT_MODEL);
    	s_varbindToNameMapping.put(VB_AVOCENT_FIRMWARE_VERSION, KEY_AVOCENT_FIRMWARE_VERSION);
    	
    	s_varbindToNameMapping.put(VB_UNIT_CURRENT_PRE_201, KEY_UNIT_CURRENT_PRE_201);
    	s_varbindToNameMapping.put(VB_UNIT_CURRENT_201_ONWARDS, KEY_UNIT_CURRENT_201_ONWARDS);
    	s_varbindToNameMapping.put(VB_UNIT_VOLTAGE_PRE_201, KEY_UNIT_VOLTAGE_PRE_201);
    	s_varbindToNameMapping.put(VB_UNIT_VOLTAGE_201_ONWARDS, KEY_UNIT_VOLTAGE_201_ONWARDS);
    	
    	s_varbindToNameMapping.put(VB_OUTLET_NUMBER, KEY_OUTLET_NUMBER);
    	s_varbindToNameMapping.put(VB_OUTLET_NAME,KEY_OUTLET_NAME);
    	s_varbindToNameMapping.put(VB_OUTLET_CURRENT_VALUE, KEY_OUTLET_CURRENT_VALUE);
    	s_varbindToNameMapping.put(VB_OUTLET_POWER_VALUE, KEY_OUTLET_POWER_VALUE);
    	s_varbindToNameMapping.put(VB_OUTLET_CONTROL_STATUS, KEY_OUTLET_CONTROL_STATUS);
    	s_varbindToNameMapping.put(VB_OUTLET_CONTROL_STATE, KEY_OUTLET_CONTROL_STATE);
    	
    	s_varbindToNameMapping.put(VB_NUM_OUTLETS, KEY_NUM_OUTLETS);
    	s_varbindToNameMapping.put(VB_NUM_PHASES, KEY_NUM_PHASES);
    	s_varbindToNameMapping.put(VB_NUM_SENSORS, KEY_NUM_SENSORS);

    	s_varbindToNameMapping.put(VB_UNIT_POWER_VALUE, KEY_UNIT_POWER_VALUE);
    	s_varbindToNameMapping.put(VB_UNIT_POWER_FACTOR_VALUE, KEY_UNIT_POWER_FACTOR);
    	s_varbindToNameMapping.put(VB_UNIT_ENERGY_VALUE, KEY_UNIT_ENERGY_VALUE);
    	
    	s_varbindToNameMapping.put(VB_OUTLET_VOLTAGE_VALUE, KEY_OUTLET_VOLTAGE_VALUE);
    	s_varbindToNameMapping.put(VB_OUTLET_POWER_FACTOR_VALUE, KEY_OUTLET_POWER_FACTOR_VALUE);
    	s_varbindToNameMapping.put(VB_OUTLET_ENERGY_VALUE, KEY_OUTLET_ENERGY_VALUE);
    	
    	s_varbindToNameMapping.put(VB_PHASE_NUMBER, KEY_PHASE_NUMBER);
    	s_varbindToNameMapping.put(VB_PHASE_NAME, KEY_PHASE_NAME);
    	s_varbindToNameMapping.put(VB_PHASE_CURRENT_VALUE, KEY_PHASE_CURRENT_VALUE);
    	s_varbindToNameMapping.put(VB_PHASE_POWER_VALUE, KEY_PHASE_POWER_VALUE);
    	s_varbindToNameMapping.put(VB_PHASE_VOLTAGE_VALUE, KEY_PHASE_VOLTAGE_VALUE);
    	s_varbindToNameMapping.put(VB_PHASE_POWER_FACTOR_VALUE, KEY_PHASE_POWER_FACTOR_VALUE);
    }

    /**
     * Constructor method for the class. Obtains the shared SNMP session and
     * creates the SNMP helper used by the collection methods.
     */
    public AvocentDataCollector() {
    	// The session comes from the shared session manager. If it is null, getLineData and
    	// getOutletData detect that and return empty maps instead of walking.
    	this.m_snmpSession = Activator.getInstance().getSnmpSessionManager()
				.getSnmpSession();
		this.m_snmpUtils = new SnmpUtils(this.m_snmpSession);
	}

	/**
     * The purpose of this method is to collect one-time or infrequently-changed
     * device facts. This information should change only if parts are replaced
     * on the device.
     * 
     * @return Map. containing key/value pairs of the system object id and
     *         the product model.
     */
    Map<String, String> getDiscoveryInfo(String ipAddress, Credentials credentials, int proxyIndex) {
    	// Only sysObjectID is requested as a scalar here. With GETNEXT on the base OID, the agent
    	// answers with the next instance, which is the .0 scalar.
    	VariableBinding[] varbinds = new VariableBinding[] {VB_SYS_OBJECT_ID};
        Map<String, String> values = null;
    	
		// A failed scalar read is absorbed so that the product-model row can still be added; the
		// map then holds only what that row read contributes.
		try {
			values = m_snmpUtils.collectScalarData(ipAddress, credentials,
					varbinds, s_varbindToNameMapping, PDU.GETNEXT);
		} catch (SnmpProtocolException e) {
			// scalar collection failed, continue with an empty map
			values = new HashMap<String, String>();
		} 
		
		// get product model for additional info
		OID targetPDUProductModel = new OID(VB_AVOCENT_PRODUCT_MODEL.getOid());
		// Appending .1 turns the product-model column into the unit-table column, and proxyIndex
		// is handed to the helper as the row, which selects one unit.
		targetPDUProductModel = targetPDUProductModel.append(1);
		OID[] columnOids = new OID[] { targetPDUProductModel };
		
		// The row read adds its results into the same values map instead of returning a new one,
		// so the scalar and tabular keys end up in a single result.
		m_snmpUtils.collectTabularDataSpecificRow(ipAddress, credentials,
				columnOids, proxyIndex, s_varbindToNameMapping, values);	
		
		return values;
    }
        
	/**
	 * Reads one outlet's status column and returns it as an int. It returns OUTLET_STATE_UNKNOWN
	 * when the helper puts no status value into the map.
	 */
	int getOutletState(String ipAddress, Credentials credentials, int proxyIndex,int outletID) {
		int state= AvocentDataCollector.OUTLET_STATE_UNKNOWN;
		Map<String, String> values = new HashMap<String,String>();
	
		// get outlet status
		OID targetPDUOutletStatus = new OID(VB_OUTLET_CONTROL_STATUS.getOid());
		// The status column is narrowed to .1.proxyIndex and outletID is passed as the row. This
		// gives the same column.1.proxyIndex.outletId layout that setOutletState uses for the
		// control column.
		targetPDUOutletStatus = targetPDUOutletStatus.append(1);
		targetPDUOutletStatus = targetPDUOutletStatus.append(proxyIndex);
		OID[] columnOids = new OID[] { targetPDUOutletStatus };

		m_snmpUtils.collectTabularDataSpecificRow(ipAddress, credentials,
				columnOids, outletID, s_varbindToNameMapping, values);
		// A missing status key, from a failed read or an absent row, leaves the state unknown.
		if (values.get(KEY_OUTLET_CONTROL_STATUS) != null) {
			// The helper reports the value in string form, so it is parsed back to the int the
			// caller receives.
			state = Integer.parseInt(values.get(KEY_OUTLET_CONTROL_STATUS));
		}
			
		return state;
	}
	
    /**
     * The purpose of this method is to collect total number of outlets on the
     * unit.
     * 
     * @param ipAddress
     *            IP address string, with dots between octets. No FQDN.
     * @param credentials
     *            FLAT design. Object containing SNMP credentials
     * @param proxyIndex
     *            representing the unit id.
     * @return Map. containing key/value pairs of total outlet count.
     */
	Map<String, String> getOutletCount(String ipAddress, Credentials credentials, int proxyIndex) {
		// The map is filled only by the helper. A missing KEY_NUM_OUTLETS is how getOutletData
		// detects that this read failed.
		Map<String, String> values = new HashMap<String,String>();
	
		// get number of outlets
		OID targetPDUNumOutlets = new OID(VB_NUM_OUTLETS.getOid());
		// The count column gets .1 and is read at row proxyIndex, the same addressing used for the
		// other unit-level values.
		targetPDUNumOutlets = targetPDUNumOutlets.append(1);
		OID[] columnOids = new OID[] { targetPDUNumOutlets };
		m_snmpUtils.collectTabularDataSpecificRow(ipAddress, credentials,
				columnOids, proxyIndex, s_varbindToNameMapping, values);
			
		return values;
	}

	/**
     * The purpose of this method is to collect system level attribute
     * information
     * 
     * @param ipAddress
     *            IP address string, with dots between octets. No FQDN.
     * @param credentials
     *            FLAT design. Object containing SNMP credentials
     * @param proxyIndex
     *            representing the unit id.
     * @return Map. containing key/value pairs of system level attribute
     *         information.
     */
	Map<String, String> collectSystemLevelInfo(String ipAddress, Credentials credentials, int proxyIndex) {

    	// The four system-group scalars are fetched in one GETNEXT request, and sysObjectID is
    	// left to getDiscoveryInfo.
    	VariableBinding[] varbinds = new VariableBinding[] {
    			VB_SYS_OBJECT_NAME, 
    			VB_SYS_OBJECT_DESC, 
    			VB_SYS_OBJECT_CONTACT,
    			VB_SYS_OBJECT_LOCATION
        }; 

    	Map<String, String> values = null;
    	
		// As in getDiscoveryInfo, a failed scalar read is absorbed so that the unit-table values
		// below can still be collected into an empty map.
		try {
			values = m_snmpUtils.collectScalarData(ipAddress, credentials,
					varbinds, s_varbindToNameMapping, PDU.GETNEXT);
		} catch (SnmpProtocolException e) {
			// scalar collection failed, continue with an empty map
			values = new HashMap<String, String>();
		} 
		
		// get product model for additional info
		OID targetPDUProductModel = new OID(VB_AVOCENT_PRODUCT_MODEL.getOid());
		targetPDUProductModel = targetPDUProductModel.append(1);
		
		// get firmware version for additional info
		OID targetPDUFirmwareVersion = new OID(VB_AVOCENT_FIRMWARE_VERSION.getOid());
		targetPDUFirmwareVersion = targetPDUFirmwareVersion.append(1);
		
		// get total current pre 201 of the unit for additional info
		OID targetPDUUnitCurrentPre201 = new OID(VB_UNIT_CURRENT_PRE_201.getOid());
		// The current and voltage objects for both firmware ranges are appended the same way and
		// sent together, so no firmware check is needed before the request.
		targetPDUUnitCurrentPre201 = targetPDUUnitCurrentPre201.append(1);
		
		// get total current 201 onwards of the unit for additional info
		OID targetPDUUnitCurrent201Onwards = new OID(VB_UNIT_CURRENT_201_ONWARDS.getOid());
		targetPDUUnitCurrent201Onwards = targetPDUUnitCurrent201Onwards.append(1);
		
		// get total voltage pre 201 of the unit for additional info
		OID targetPDUUnitVoltagePre201 = new OID(VB_UNIT_VOLTAGE_PRE_201.getOid());
		targetPDUUnitVoltagePre201 = targetPDUUnitVoltagePre201.append(1);
		
		// get total voltage 201 onwards of the unit for additional info
		OID targetPDUUnitVoltage201Onwards = new OID(VB_UNIT_VOLTAGE_201_ONWARDS.getOid());
		targetPDUUnitVoltage201Onwards = targetPDUUnitVoltage201Onwards.append(1);
		
		// get number of phases
		OID targetPDUUnitNumPhases = new OID(VB_NUM_PHASES.getOid());
		targetPDUUnitNumPhases = targetPDUUnitNumPhases.append(1);
		
		// get number of sensors for additional info
		OID targetPDUUnitNumSensors = new OID(VB_NUM_SENSORS.getOid());
		targetPDUUnitNumSensors = targetPDUUnitNumSensors.append(1);
				
		// get power for additional info
		OID targetPDUUnitPowerValue = new OID(VB_UNIT_POWER_VALUE.getOid());
		targetPDUUnitPowerValue = targetPDUUnitPowerValue.append(1);
		
		// get power factor for additional info
		OID targetPDUUnitPowerFactorValue = new OID(VB_UNIT_POWER_FACTOR_VALUE.getOid());
		targetPDUUnitPowerFactorValue = targetPDUUnitPowerFactorValue.append(1);
		
		// get energy for additional info
		OID targetPDUUnitEnergyValue = new OID(VB_UNIT_ENERGY_VALUE.getOid());
		targetPDUUnitEnergyValue = targetPDUUnitEnergyValue.append(1);
		
		// All eleven unit-level columns go into one row read at proxyIndex, which merges into the
		// map that already holds the system scalars.
		OID[] columnOids = new OID[] { 
				targetPDUProductModel,
				targetPDUFirmwareVersion,
				targetPDUUnitCurrentPre201,
				targetPDUUnitVoltagePre201,
				targetPDUUnitCurrent201Onwards,
				targetPDUUnitVoltage201Onwards,
				targetPDUUnitNumPhases,
				targetPDUUnitNumSensors,
				targetPDUUnitPowerValue,
				targetPDUUnitPowerFactorValue,
				targetPDUUnitEnergyValue
		};
		
		m_snmpUtils.collectTabularDataSpecificRow(ipAddress, credentials,
				columnOids, proxyIndex, s_varbindToNameMapping, values);	
		
		return values;
	}
	
    /**
     * The purpose of this method is to collect number of phases on the unit.
     * 
     * @param ipAddress
     *            IP address string, with dots between octets. No FQDN.
     * @param credentials
     *            FLAT design. Object containing SNMP credentials
     * @param proxyIndex
     *            representing the unit id.
     * @return Map. containing key/value pair of number of phases
     */
	Map<String, String> getNumberOfPhases(String ipAddress, Credentials credentials, int proxyIndex) {
		// The map is filled only by the helper. getLineData treats a missing KEY_NUM_PHASES as a
		// failed read and stops.
		Map<String, String> values = new HashMap<String,String>();
		
		// get number of phases
		OID targetPDUNumPhases = new OID(VB_NUM_PHASES.getOid());
		targetPDUNumPhases = targetPDUNumPhases.append(1);
		OID[] columnOids = new OID[] { targetPDUNumPhases };
		m_snmpUtils.collectTabularDataSpecificRow(ipAddress, credentials,
				columnOids, proxyIndex, s_varbindToNameMapping, values);
			
		return values;
	}

    /**
     * The purpose of this method is to collect line data including
     * power/current/voltage, etc.
     * 
     * @param ipAddress
     *            IP address string, with dots between octets. No FQDN.
     * @param credentials
     *            FLAT design. Object containing SNMP credentials
     * @param proxyIndex
     *            representing the unit id.
     * @return Map of Maps. containing line level data. The outer key is the
     *         phase number, each inner Map represents a line.
     * 
     */
    HashMap<Integer, HashMap<String, String>> getLineData(String ipAddress, Credentials credentials, int proxyIndex) {

    	// On every failure path the method returns an empty map, never null, so callers can
    	// iterate the result without a null check.
    	ThreadLogger log = ThreadLogger.getLogger(getClass());
    	HashMap<Integer, HashMap<String, String>> values = new HashMap<Integer, HashMap<String, String>>();

    	if (m_snmpSession == null) {
			log.fatal("SNMP session not available");
			return values;
		}
		if (log.isDebugEnabled()) {
			log.debug("getLineData: collecting line info for " + ipAddress 
					 + " and proxyIndex " + proxyIndex);
		}
		// The target carries the credentials, and the read profile sets its timeout and retries,
		// which apply to every request of the table walk.
		Target target = SnmpUtils.credentialsToTarget(m_snmpSession,
				credentials, ipAddress);
		SnmpUtils.setTargetTimeoutAndRetries(target, SnmpApiConstants.RequestType.SNMP_READ);

		// Each phase column is narrowed to base.1.proxyIndex. The walk therefore stays inside this
		// unit's rows, and the index after that prefix is the phase index.
		OID targetPDUPhaseNumber = new OID(VB_PHASE_NUMBER.getOid());
		targetPDUPhaseNumber = targetPDUPhaseNumber.append(1);
		targetPDUPhaseNumber = targetPDUPhaseNumber.append(proxyIndex);

		OID targetPDUPhaseName = new OID(VB_PHASE_NAME.getOid());
		targetPDUPhaseName = targetPDUPhaseName.append(1);
		targetPDUPhaseName = targetPDUPhaseName.append(proxyIndex);

		OID targetPDUPhaseCurrent = new OID(VB_PHASE_CURRENT_VALUE.getOid());
		targetPDUPhaseCurrent = targetPDUPhaseCurrent.append(1);
		targetPDUPhaseCurrent = targetPDUPhaseCurrent.append(proxyIndex);

		OID targetPDUPhaseVoltage = new OID(VB_PHASE_VOLTAGE_VALUE.getOid());
		targetPDUPhaseVoltage = targetPDUPhaseVoltage.append(1);
		targetPDUPhaseVoltage = targetPDUPhaseVoltage.append(proxyIndex);

		OID targetPDUPhasePower = new OID(VB_PHASE_POWER_VALUE.getOid());
		targetPDUPhasePower = targetPDUPhasePower.append(1);
		targetPDUPhasePower = targetPDUPhasePower.append(proxyIndex);

		OID targetPDUPhasePowerFactor = new OID(VB_PHASE_POWER_FACTOR_VALUE.getOid());
		targetPDUPhasePowerFactor = targetPDUPhasePowerFactor.append(1);
		targetPDUPhasePowerFactor = targetPDUPhasePowerFactor.append(proxyIndex);
		
		// The order of this array sets the order of the bindings inside each TableEvent, and
		// checkVarbindValidity is given both this array and the 1-based position of each binding.
		OID[] columnOids = new OID[] {
				targetPDUPhaseNumber,
				targetPDUPhaseName, 
				targetPDUPhaseCurrent, 
				targetPDUPhaseVoltage,
				targetPDUPhasePower, 
				targetPDUPhasePowerFactor 
		};

		// get number of phases
		Map<String, String> phaseData = this.getNumberOfPhases(ipAddress, credentials, proxyIndex);
		// The phase count bounds the walk, so without it no walk is made at all.
		if (phaseData.get(AvocentDataCollector.KEY_NUM_PHASES) == null) {
			log.info("getLineData: Failed to Get Number of Phases");
			return values;
		}
		
		int numPhases = Integer.parseInt(phaseData
				.get(AvocentDataCollector.KEY_NUM_PHASES));

		int tableEventCount;
		// TableUtils returns only rows whose index is above the lower bound and at most the upper
		// bound. With numPhases = 3, the bounds 0 and 3 admit indices 1, 2 and 3 and end the walk
		// there.
		OID lower = new OID(new int[] { 0 });
		OID upper = new OID(new int[] {numPhases});
		TableUtils walker = SnmpUtils.getTableWalker(this.m_snmpSession);
		// getTable blocks until the walk ends. It yields one TableEvent per row, or an event that
		// carries an error status.
		List<?> results = walker.getTable(target, columnOids, lower, upper);
		

		if (results == null || results.size() <= 0) {
			return values;
		}
		
		int phaseNumber = 0;

		tableEventCount = 0;
		for (Iterator<?> iterator = results.iterator(); iterator.hasNext();) {
			HashMap<String, String> phaseValues = new HashMap<String, String>();
			// Reset for each row. A row without a usable number column is stored under key 0, and
			// a later row of the same kind replaces it.
			phaseNumber = 0;
			Object obj = iterator.next();
			if (obj instanceof TableEvent) {
				tableEventCount++;
				TableEvent event = (TableEvent) obj;
				// The row is skipped before anything is stored for it.
				if (event.getStatus() != PDU.noError) {
					log.info("getLineData: skipping TableEvent "
							+ tableEventCount + ", status: "
							+ event.getStatus() + ", errorMsg: "
							+ event.getErrorMessage());
					// failed rows are left out of the result
					continue;
				} else {
					// A row's column array can hold null where a column is missing for that row;
					// the validity check at each position decides which bindings are processed.
					VariableBinding[] varBinds = event.getColumns();
					if (varBinds != null) {
						if (log.isDebugEnabled()) {
							log.debug("getLineData: TableEvent "
									+ tableEventCount + " has "
									+ varBinds.length + " variable bindings");
						}

						int varbindNum = 0;
						for (VariableBinding vb : varBinds) {
							varbindNum++;
							if (!SnmpUtils.checkVarbindValidity(vb, columnOids,
									varbindNum)) {
								continue;
							}

							// The prefix test matches a binding to its column whatever row index
							// follows. For example, the number column followed by .1.proxyIndex.2
							// is phase 2's number.
							if (vb.getOid().startsWith(
									VB_PHASE_NUMBER.getOid())) {
								Variable variable = vb.getVariable();
								
								if (variable != null) {
									// toInt supplies the row key, while the string form is what
									// goes into the inner map.
									phaseNumber = variable.toInt();
									phaseValues.put(NUMBER, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_PHASE_NAME.getOid())) {
								Variable variable = vb.getVariable();
								
								if (variable != null) {
									phaseValues.put(NAME, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_PHASE_CURRENT_VALUE.getOid())) {
								Variable variable = vb.getVariable();
								
								if (variable != null) {
									phaseValues.put(CURRENT, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_PHASE_VOLTAGE_VALUE.getOid())) {
								Variable variable = vb.getVariable();
								
								if (variable != null) {
									phaseValues.put(VOLTAGE, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_PHASE_POWER_VALUE.getOid())) {
								Variable variable = vb.getVariable();
								
								if (variable != null) {
									phaseValues.put(POWER, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_PHASE_POWER_FACTOR_VALUE.getOid())) {
								Variable variable = vb.getVariable();
								
								if (variable != null) {
									phaseValues.put(POWERFACTOR, variable.toString());
								}
							}
						}
					}
				}
			}
			// Rows are keyed by the phase number they report, not by their table index, so two
			// rows that report the same number leave only the later one.
			values.put(phaseNumber, phaseValues);
		}

		return values;
    }
    
   /**
     * The purpose of this method is to collect outlet data which includes 
     * power/current/voltage, etc.
     * 
     * @param ipAddress
     *            IP address string, with dots between octets. No FQDN.
     * @param credentials
     *            FLAT design. Object containing SNMP credentials
     * @param proxyIndex
     *            representing the unit id.
     * @return Map of Maps. containing outlet level data. The outer key
     *         represents the outlet number.
     */
	HashMap<Integer, HashMap<String, String>> getOutletData(String ipAddress,
			Credentials credentials, int proxyIndex) {
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		HashMap<Integer, HashMap<String, String>> outletsData = new HashMap<Integer, HashMap<String, String>>();

		// This is the same guard as in getLineData: without a session the method returns an empty
		// map rather than null.
		if (m_snmpSession == null) {
			log.fatal("SNMP session not available");
			return outletsData;
		}
		if (log.isDebugEnabled()) {
			log.debug("getOutletData: collecting outlet info for " + ipAddress
					+ " and proxy index " + proxyIndex);
		}
		// The read profile's timeout and retries apply to every request of the outlet walk.
		Target target = SnmpUtils.credentialsToTarget(m_snmpSession,
				credentials, ipAddress);
		SnmpUtils.setTargetTimeoutAndRetries(target, SnmpApiConstants.RequestType.SNMP_READ);

		// Every outlet column is narrowed to base.1.proxyIndex, so the walk covers only this
		// unit's outlets.
		OID targetPDUOutletIndex = new OID(VB_OUTLET_NUMBER.getOid());
		targetPDUOutletIndex = targetPDUOutletIndex.append(1);
		targetPDUOutletIndex = targetPDUOutletIndex.append(proxyIndex);

		OID targetPDUOutletName = new OID(VB_OUTLET_NAME.getOid());
		targetPDUOutletName = targetPDUOutletName.append(1);
		targetPDUOutletName = targetPDUOutletName.append(proxyIndex);

		OID targetPDUOutletStatus = new OID(VB_OUTLET_CONTROL_STATUS.getOid());
		targetPDUOutletStatus = targetPDUOutletStatus.append(1);
		targetPDUOutletStatus = targetPDUOutletStatus.append(proxyIndex);

		OID targetPDUOutletCurrent = new OID(VB_OUTLET_CURRENT_VALUE.getOid());
		targetPDUOutletCurrent = targetPDUOutletCurrent.append(1);
		targetPDUOutletCurrent = targetPDUOutletCurrent.append(proxyIndex);

		OID targetPDUOutletPower = new OID(VB_OUTLET_POWER_VALUE.getOid());
		targetPDUOutletPower = targetPDUOutletPower.append(1);
		targetPDUOutletPower = targetPDUOutletPower.append(proxyIndex);

		OID targetPDUOutletVoltage = new OID(VB_OUTLET_VOLTAGE_VALUE.getOid());
		targetPDUOutletVoltage = targetPDUOutletVoltage.append(1);
		targetPDUOutletVoltage = targetPDUOutletVoltage.append(proxyIndex);

		OID targetPDUOutletPowerFactor = new OID(VB_OUTLET_POWER_FACTOR_VALUE.getOid());
		targetPDUOutletPowerFactor = targetPDUOutletPowerFactor.append(1);
		targetPDUOutletPowerFactor = targetPDUOutletPowerFactor.append(proxyIndex);
		
		OID targetPDUOutletEnergy = new OID(VB_OUTLET_ENERGY_VALUE.getOid());
		targetPDUOutletEnergy = targetPDUOutletEnergy.append(1);
		targetPDUOutletEnergy = targetPDUOutletEnergy.append(proxyIndex);

		// The order here sets the binding positions within each row that are passed to
		// checkVarbindValidity.
		OID[] columnOIDs = new OID[] {
			targetPDUOutletIndex, 
			targetPDUOutletName,
			targetPDUOutletStatus, 
			targetPDUOutletCurrent, 
			targetPDUOutletPower,
			targetPDUOutletVoltage,
			targetPDUOutletPowerFactor,
			targetPDUOutletEnergy
		};

		// get number of outlets
		Map<String, String> numOutletsMap = this.getOutletCount(ipAddress, credentials, proxyIndex);
		// Without an outlet count there is no upper bound for the walk, so the method stops with
		// an empty map.
		if (numOutletsMap.get(AvocentDataCollector.KEY_NUM_OUTLETS) == null) {
			log.info("getOutletData: Failed to Get Number of Outlets");
			return outletsData;
		}
		
		int numOutlets = Integer.parseInt(numOutletsMap
				.get(AvocentDataCollector.KEY_NUM_OUTLETS));

		int tableEventCount;
		OID lower = new OID(new int[] { 0 });
		// Same bounds rule as the phase walk: with numOutlets = 8, the walk returns rows with
		// index 1 through 8.
		OID upper = new OID(new int[] {numOutlets});
		TableUtils walker = SnmpUtils.getTableWalker(this.m_snmpSession);
		List<?> results = walker.getTable(target, columnOIDs, lower, upper);

		if (results == null || results.size() <= 0) {
			return outletsData;
		}
		
		int outletNumber = 0;

		tableEventCount = 0;
		for (Iterator<?> iterator = results.iterator(); iterator.hasNext();) {
			HashMap<String, String> outletValues = new HashMap<String, String>();
			// Reset for each row, so a row whose number column is missing lands under key 0.
			outletNumber = 0;
			Object obj = iterator.next();
			if (obj instanceof TableEvent) {
				tableEventCount++;
				TableEvent event = (TableEvent) obj;
				// The row is skipped entirely and none of its columns are stored.
				if (event.getStatus() != PDU.noError) {
					log.info("getOutletData: skipping TableEvent "
							+ tableEventCount + ", status: "
							+ event.getStatus() + ", errorMsg: "
							+ event.getErrorMessage());
					// failed rows are left out of the result
					continue;
				} else {
					VariableBinding[] varBinds = event.getColumns();
					if (varBinds != null) {
						if (log.isDebugEnabled()) {
							log.debug("getOutletData: TableEvent "
									+ tableEventCount + " has "
									+ varBinds.length + " variable bindings");
						}
						int varbindNum = 0;
						for (VariableBinding vb : varBinds) {
							varbindNum++;
							if (!SnmpUtils.checkVarbindValidity(vb, columnOIDs,
									varbindNum)) {
								continue;
							}

							// OID.startsWith compares whole subidentifiers, so the status column
							// ending in 5 does not absorb the current column ending in 50, even
							// though the decimal text of one begins with the other.
							if (vb.getOid().startsWith(
									VB_OUTLET_NUMBER.getOid())) {

								Variable variable = vb.getVariable();

								if (variable != null) {
									// toInt supplies the outer key, while the string form is what
									// goes into the outlet's map.
									outletNumber = variable.toInt();
									outletValues.put(NUMBER, variable.toString());
								}

							} else if (vb.getOid().startsWith(
									VB_OUTLET_NAME.getOid())) {
								Variable variable = vb.getVariable();

								if (variable != null) {
									outletValues.put(NAME, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_OUTLET_CONTROL_STATUS.getOid())) {
								Variable variable = vb.getVariable();

								if (variable != null) {
									outletValues.put(STATUS, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_OUTLET_CONTROL_STATE.getOid())) {
								Variable variable = vb.getVariable();

								if (variable != null) {
									outletValues.put(POWER_CONTROL_STATE,
											variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_OUTLET_CURRENT_VALUE.getOid())) {
								Variable variable = vb.getVariable();

								if (variable != null) {
									outletValues.put(CURRENT, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_OUTLET_VOLTAGE_VALUE.getOid())) {
								Variable variable = vb.getVariable();

								if (variable != null) {
									outletValues.put(VOLTAGE, variable.toString());
								}
							}  else if (vb.getOid().startsWith(
									VB_OUTLET_POWER_VALUE.getOid())) {
								Variable variable = vb.getVariable();

								if (variable != null) {
									outletValues.put(POWER, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_OUTLET_POWER_FACTOR_VALUE.getOid())) {
								Variable variable = vb.getVariable();

								if (variable != null) {
									outletValues.put(POWERFACTOR, variable.toString());
								}
							} else if (vb.getOid().startsWith(
									VB_OUTLET_ENERGY_VALUE.getOid())) {
								Variable variable = vb.getVariable();

								if (variable != null) {
									outletValues.put(ENERGY, variable.toString());
								}
							}
						}
					}
				}
			}
			// Outlets are keyed by the number they report. A row whose number column holds 7 is
			// stored at key 7, whatever its table index is.
			outletsData.put(outletNumber, outletValues);
		}

		return outletsData;
	}
    
    /**
     * attempts turns on, turns off, or cycle the network device (outlet) having
     * outletNumber
     * 
     * @param ipAddress
     *            IP address string, with dots between octets. No FQDN.
     * @param credentials
     *            collection of SNMP credentials
     * @param proxyIndex
     *            representing the unit id.
     * @param outletId
     *            representing the power control outlet id.
     * @param requestedState
     *            representing the requested network device (outlet) state.
     * @throws UnknownHostException
     * @throws SnmpProtocolException
     * 
     */
    synchronized void setOutletState(String ipAddress, Credentials credentials,
			int proxyIndex, int outletId, int requestedState) throws UnknownHostException, SnmpProtocolException {
		ThreadLogger log = ThreadLogger.getLogger(getClass());
		// A new lock for each call. The listener closes over it, so only this call's response can
		// wake this call's wait.
		final Object syncObj = new Object();
		
		if (log.isDebugEnabled()) {
			log.debug("setOutletState: ipAddress=" + ipAddress + " proxyIndex=" + proxyIndex
					+ " outletId=" + outletId +" requestedState="+requestedState);
		}
		
		// The listener runs on a session thread, not on the caller's. It only records an error
		// message and raises the flag, and the caller decides afterwards whether to throw.
		ResponseListener listener = new ResponseListener() {
			public void onResponse(ResponseEvent event) {
				ThreadLogger log = ThreadLogger
						.getLogger(AvocentDataCollector.class);
				if (log.isDebugEnabled()) {
					log.debug("onResponse(set): inside onResponse()...");
				}
				// The library reports a timeout as a null response. An attached error instead
				// means the request failed while it was being sent or processed.
				PDU responsePDU = event.getResponse();
				if (responsePDU == null) {
					if (event.getError() == null) {
						log
								.error("onResponse: response PDU is null but no error associated with ResponseEvent, mapping error to SNMP_ERROR_TIMEOUT");
						m_errorMessage = "SNMP_ERROR_TIMEOUT";
					} else {
						log
								.error(
										"onResponse: ResponseEvent has an associated error, text: "
												+ event.getError().getMessage(),
										event.getError());
						m_errorMessage = event.getError().getMessage();
					}
				} else { // check the response for errors
					// An error status from the agent, such as notWritable, is turned into message
					// text by SnmpErrorUtils, and the bindings are then not examined.
					if (responsePDU.getErrorStatus() != PDU.noError) {
						m_errorMessage = SnmpErrorUtils
								.getPduErrorMessage(responsePDU.getErrorStatus());
					} else {
						// A REPORT PDU in answer to an SNMPv3 request signals a protocol-level
						// problem rather than a SET result, so it is mapped to an error as a
						// whole.
						if (responsePDU.getType() != PDU.REPORT) {
							if (log.isDebugEnabled()) {
								log.debug("onResponse(set): Received PDU SET response: "
										+ responsePDU);
							}
							VariableBinding[] responseVarBinds = responsePDU.toArray();
							for (VariableBinding vb : responseVarBinds) {
								// Even with no error status, a binding can carry an exception
								// value such as noSuchObject or noSuchInstance. The first one
								// found becomes the error and the rest are ignored.
								if (vb.isException()) {
									m_errorMessage = SnmpErrorUtils
											.mapASNSyntaxIdentifierToSnmpErrorMessage(vb
													.getSyntax());
									break;
								}
							}
						} else { // we received a REPORT PDU
							if (log.isDebugEnabled()) {
								log
										.debug("onResponse: Received PDU REPORT: "
												+ responsePDU);
							}
							m_errorMessage = SnmpErrorUtils
									.getSnmpv3ReportErrorMessage(responsePDU);
						}
					}
				} // else response was not null
				// wake up main thread (notifyAll()) so that it can stop
				// waiting. The flag is set last, under syncObj, so the main thread never sees it
				// before the error message.
				synchronized (syncObj) {
					m_responseReceived = true;
					syncObj.notifyAll();
				}
			}
		};
		
		// verify ip is resolvable
		try {
			// The resolved address is discarded. The call only makes an unresolvable name fail
			// here with UnknownHostException, logged and rethrown before any PDU is built.
			InetAddress.getByName(ipAddress).getHostAddress();
		} catch (UnknownHostException e) {
			log.error("Unable to resolve IP address " + ipAddress);
			throw (e);
		}
		
		Target target = SnmpUtils.credentialsToTarget(m_snmpSession, credentials, ipAddress);
		// The write profile supplies the base timeout and retry count that both the send and the
		// wait below use.
		SnmpUtils.setTargetTimeoutAndRetries(target, SnmpApiConstants.RequestType.SNMP_WRITE);
		
		// requests other than on/off get the longer cycle timeout
		if (requestedState != AvocentDataCollector.REQ_OUTLET_ON
				&& requestedState != AvocentDataCollector.REQ_OUTLET_OFF) {
			// This must come after setTargetTimeoutAndRetries, which would otherwise replace it.
			// Any requestedState other than 2 or 3 gets the 10000 ms timeout.
			target.setTimeout(AvocentDataCollector.DEFAULT_CYCLE_TIMEOUT);
		}
				
		// The requested code goes out unchanged as the SET value, for example 4 for a cycle.
		Variable variable = new Integer32(requestedState);

		if (log.isDebugEnabled()) {
			log.debug("setOutletState: Integer32 variable value= " + variable.toString());
		}
		
		// The control column is addressed as .1.proxyIndex.outletId. For example, proxyIndex 1 and
		// outletId 4 target the control column followed by .1.1.4.
		OID stateChangeOid = new OID(VB_OUTLET_CONTROL_STATE.getOid());
		stateChangeOid = stateChangeOid.append(1);
		stateChangeOid = stateChangeOid.append(proxyIndex);
		stateChangeOid = stateChangeOid.append(outletId);
		
        // The factory picks the PDU class from the target's version, so an SNMPv3 target gets a
        // scoped PDU without extra code here.
        PDU pdu = DefaultPDUFactory.createPDU(target, PDU.SET);
		
        pdu.add(new VariableBinding(stateChangeOid, variable));
		
		// send asynchronously and wait for the listener to signal a response
		try {
			// Both fields are reset before sending because the listener may run as soon as send
			// returns. A value left over from an earlier call would otherwise be read as this
			// call's result.
			m_responseReceived = false;
			m_errorMessage = null;
			m_snmpSession.send(pdu, target, null, listener);
			if (log.isDebugEnabled()) {
				log
						.debug("setOutletState: back from sending PDU request, sleeping for max of "
								+ target.getTimeout() * (target.getRetries() + 1)
								+ "ms to allow time for target to respond...");
			}
			synchronized (syncObj) {
				// The flag is checked before waiting so that a response arriving before this lock
				// was taken does not leave the caller sleeping through a notify it already missed.
				if (!m_responseReceived) {
					// The wait covers every retry. With the 10000 ms cycle timeout and, say, 2
					// retries, the caller blocks for at most 30000 ms.
					syncObj.wait(target.getTimeout() * (target.getRetries() + 1));
				}
				// If the flag is still down after the wait, no answer came in time. This is
				// reported with the same timeout message the listener uses for a null response.
				if (!m_responseReceived) {
					m_errorMessage = "SNMP_ERROR_TIMEOUT";
				}
			}
			// Cancelling drops the pending request from the session, so a late answer can no
			// longer reach this listener and overwrite the shared fields.
			m_snmpSession.cancel(pdu, listener);
		} catch (IOException e) {
			log.error("Failed to send PDU, reason: "
					+ e.getLocalizedMessage());
			// A send failure ends the attempt without waiting, and its message becomes the error
			// that is thrown below.
			m_errorMessage = e.getLocalizedMessage();
		} catch (InterruptedException e) {
			log.info("Interrupted while waiting for response: ", e);
			// The request is cancelled here as well, because the interrupt skipped the cancel in
			// the normal path.
			m_snmpSession.cancel(pdu, listener);
			// The exception from wait carries no message, so its name is the error.
			m_errorMessage = e.toString();
		}

		// A null message is the only success signal. Any recorded message, whether from the
		// listener, the wait, a send failure or an interrupt, is logged and thrown as
		// SnmpProtocolException.
		if (m_errorMessage == null) {
			log
					.info("SNMP set succeeded on " + ipAddress + " for OID "
							+ stateChangeOid.toString());
		} else {
			log.info("SNMP set failed on " + ipAddress + " for OID "
					+ stateChangeOid.toString() + ", reason: "
					+ m_errorMessage);
			throw (new SnmpProtocolException(m_errorMessage));
		}
	}
}
