/*
 * Reads environmental sensor data from an Avocent PDU over SNMP. getEnvironmentalSensorData first
 * asks getnumSensors for the unit's sensor count. It then walks five columns of the sensors table,
 * limited to this unit's rows (suffix 1.proxyIndex), and builds one map of column values per row,
 * keyed by sensor number. The SNMP session comes from Activator at construction; if it is null,
 * collection returns an empty map. EnvMeterUtil uses the sensor type codes and getSensorType to
 * decide which meter a probe gets.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpApiConstants;
import com.cydavik.polaris.plugins.pdu.api.utils.SnmpUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

class EnvMeterTableCollector {
	
	/**
	 * Names under which column values are reported; s_varbindToNameMapping pairs each name with
	 * its column OID.
	 */
	final static String KEY_NUM_SENSORS = "pmPowerMgmtPDUTableNumberOfSensors";
	final static String KEY_SENSOR_NUMBER = "pmPowerMgmtSensorsTableNumber"; 
	final static String KEY_SENSOR_NAME = "pmPowerMgmtSensorsTableName";
	final static String KEY_SENSOR_TYPE = "pmPowerMgmtSensorsTableType";
	final static String KEY_SENSOR_STATUS = "pmPowerMgmtSensorsTableStatus";
	final static String KEY_SENSOR_VALUE = "pmPowerMgmtSensorsTableValue";
	
	/**
	 * Base column OIDs without any row index; getEnvironmentalSensorData appends 1.proxyIndex to
	 * the sensors-table columns and matches returned bindings against these prefixes to tell the
	 * columns apart.
	 */
	private static final VariableBinding VB_NUM_SENSORS = new VariableBinding(new OID(new int[] {
			1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 3, 1,40 }));
	private static final VariableBinding VB_SENSOR_NUMBER = new VariableBinding(new OID(new int[] {
		1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 13, 1,3 }));
	private static final VariableBinding VB_SENSOR_NAME = new VariableBinding(new OID(new int[] {
		1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 13, 1,4 }));
	private static final VariableBinding VB_SENSOR_TYPE = new VariableBinding(new OID(new int[] {
		1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 13, 1,7 }));
	private static final VariableBinding VB_SENSOR_STATUS = new VariableBinding(new OID(new int[] {
		1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 13, 1,8 }));
	private static final VariableBinding VB_SENSOR_VALUE = new VariableBinding(new OID(new int[] {
		1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 13, 1,20 }));
	

	/**
	 * getnumSensors hands this table to collectTabularDataSpecificRow and then reads the count
	 * under KEY_NUM_SENSORS, so the count column's entry here must keep that name.
	 */
	private static Map<VariableBinding, String> s_varbindToNameMapping = new HashMap<VariableBinding, String>();
	
	static{
		// Runs at class load, so the mapping is complete before any instance can call
		// getnumSensors.
		loadOidToNameMapping();
	}
	
	private static void loadOidToNameMapping(){
		s_varbindToNameMapping.put(VB_NUM_SENSORS, KEY_NUM_SENSORS);
		s_varbindToNameMapping.put(VB_SENSOR_NUMBER, KEY_SENSOR_NUMBER);
		s_varbindToNameMapping.put(VB_SENSOR_NAME, KEY_SENSOR_NAME);
		s_varbindToNameMapping.put(VB_SENSOR_TYPE, KEY_SENSOR_TYPE);
		s_varbindToNameMapping.put(VB_SENSOR_STATUS, KEY_SENSOR_STATUS);
		s_varbindToNameMapping.put(VB_SENSOR_VALUE, KEY_SENSOR_VALUE);
	}
	
	/**
	 * Codes of the sensors-table Type column as compared by EnvMeterUtil; in this code only
	 * EXTERNAL_TEMP_METER and EXTERNAL_HUMIDITY_METER lead to a meter, and getSensorType returns
	 * those two or EXTERNAL_UNKNOWN_SENSOR.
	 */
	static final int INTERNAL_SENSOR = 1;
	static final int EXTERNAL_TEMP_METER = 2;
	static final int EXTERNAL_HUMIDITY_METER = 3;
	static final int EXTERNAL_AIRFLOW_SENSOR = 4;
	static final int EXTERNAL_SMOKE_SENSOR = 5;
	static final int EXTERNAL_DRY_CONTACT_SENSOR = 6;
	static final int EXTERNAL_WATER_SENSOR = 7;
	static final int EXTERNAL_MOTION_SENSOR = 8;
	static final int EXTERNAL_UNPLUGGED_SENSOR = 9;
	static final int EXTERNAL_UNKNOWN_SENSOR = 10;
	
	// SNMP session
	private Snmp m_snmpSession = null;
	private SnmpUtils m_snmpUtils = null;
	
	/**
	 * The session is taken once from Activator's session manager, and every call on this instance
	 * reuses it together with the SnmpUtils built on it.
	 */
	public EnvMeterTableCollector(){
		m_snmpSession = 
			Activator.getInstance().getSnmpSessionManager().getSnmpSession();
		m_snmpUtils = new SnmpUtils(m_snmpSession);
	}
	
	/**
	 * Returns one map per sensors-table row, keyed by that row's sensor number and holding any of
	 * "Number", "Name", "Type", "Status" and "Value" as strings. Rows with an error status are
	 * left out. Rows with no columns, non-TableEvent results and rows without a usable Number
	 * column are all stored under key 0, so such entries overwrite each other.
	 */
	public HashMap<Integer, HashMap<String, String>> getEnvironmentalSensorData(String ipAddress, Credentials credentials, int proxyIndex) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		HashMap<Integer,HashMap<String,String>> environmentalSensorsData = new HashMap<Integer,HashMap<String,String>>();
		
		if(m_snmpSession == null){
			log.fatal("SNMP session not available!!!");
			return environmentalSensorsData;
		}			
		if(log.isDebugEnabled()) {
			log.debug("getEnvironmentalSensorData: collecting Environmental Sensor info for " + ipAddress);
		}
				
		// Target is built from the credentials and address, and read-request timeout and retry
		// settings are applied before any request is sent.
		Target target = SnmpUtils.credentialsToTarget(m_snmpSession, credentials, ipAddress);
		SnmpUtils.setTargetTimeoutAndRetries(target, SnmpApiConstants.RequestType.SNMP_READ);
		
		// Each column OID gets the fixed 1 and the proxy index appended, so the walk covers only
		// this unit's rows; for example, proxyIndex 2 turns the Number column into ...13.1.3.1.2.
		OID targetSensorNumber = new OID(VB_SENSOR_NUMBER.getOid());							
		targetSensorNumber.append(1); // First index is always 1
		targetSensorNumber.append(proxyIndex); // second index is the proxy (PDU) index
		
		OID targetSensorName = new OID(VB_SENSOR_NAME.getOid());							
		targetSensorName.append(1); // First index is always 1
		targetSensorName.append(proxyIndex); // second index is the proxy (PDU) index
		
		OID targetSensorType = new OID(VB_SENSOR_TYPE.getOid());							
		targetSensorType.append(1); // First index is always 1
		targetSensorType.append(proxyIndex); // second index is the proxy (PDU) index
		
		OID targetSensorStatus = new OID(VB_SENSOR_STATUS.getOid());							
		targetSensorStatus.append(1); // First index is always 1
		targetSensorStatus.append(proxyIndex); // second index is the proxy (PDU) index
		
		OID targetSensorValue = new OID(VB_SENSOR_VALUE.getOid());							
		targetSensorValue.append(1); // First index is always 1
		targetSensorValue.append(proxyIndex); // second index is the proxy (PDU) index
		
		// Each row's returned columns follow this order, and checkVarbindValidity is given this
		// array together with each binding's 1-based position.
		OID[] OIDList = new OID[] {
				targetSensorNumber,
				targetSensorName,
				targetSensorType,
				targetSensorStatus,
				targetSensorValue,
				};
		
		// The count is read before the walk because it sets the upper row bound; a failed count
		// read gives 0.
		int numSensor = getnumSensors(ipAddress, credentials, proxyIndex);
		
		// Row bounds are relative to the column prefixes: SNMP4J returns rows whose index is above
		// lower and at most upper, so numSensor 3 limits the walk to sensor rows 1 to 3.
		OID lower = new OID(new int[]{0});	
		OID upper = new OID(new int[]{numSensor});
		
		TableUtils walker = SnmpUtils.getTableWalker(m_snmpSession);
		List<?> results;
		
		int varbindNum = 0;
		int tableEventCount = 0;		
		results = walker.getTable(target, OIDList, lower, upper);
					
		// A null or empty result leaves the returned map empty.
		if (results != null && results.size()>0) {
			if(log.isDebugEnabled()){
				log.debug("getEnvironmentalSensorData: results from getTable() are not null, results.size()=" + results.size());
			}
			
			int sensorNumber;
			for (Iterator<?> iterator = results.iterator(); iterator.hasNext();) {
				// Reset for each row, so a row whose Number column is missing or rejected falls
				// back to key 0.
				sensorNumber = 0;
				HashMap<String, String> sensorValues = new HashMap<String,String>();
				Object obj = iterator.next();
				
				if (obj instanceof TableEvent) {					
					tableEventCount++;					
					TableEvent event = (TableEvent) obj;
					// Rows reported with an error status are dropped entirely, with no entry in
					// the result.
					if (event.getStatus() != PDU.noError) {
						log.info("getEnvironmentalSensorData: skipping TableEvent " + 
								tableEventCount + ", status: " + event.getStatus() + ", errorMsg: "
								+ event.getErrorMessage());
						continue;
					}
					
					VariableBinding[] varBinds = event.getColumns();
					// A row with no columns still gets an entry: an empty map under key 0, which
					// EnvMeterUtil skips.
					if (varBinds == null) {
						environmentalSensorsData.put(sensorNumber, sensorValues);
						continue;
					}							
					
					if(log.isDebugEnabled()){
						log.debug("getEnvironmentalSensorData: TableEvent " + tableEventCount + 
								" has " + varBinds.length + " variable bindings");
					}

					// The position restarts for each row and is incremented before the validity
					// check, so a skipped binding still advances it.
					varbindNum = 0;					
					for (VariableBinding vb : varBinds) {						
						varbindNum++;						
						if (SnmpUtils.checkVarbindValidity(vb, OIDList, varbindNum) == false) { 
							continue;
						}
						
						//Check for each OID and store the value into the sensorValues
					
						if(vb.getOid().startsWith(VB_SENSOR_NUMBER.getOid())) {
							if(log.isDebugEnabled()){
								log.debug("getEnvironmentalSensorData: Sensor Number: " + vb);
							}
							Variable variable = vb.getVariable();
							if(variable != null){
								// The Number column supplies the row's key as an int and, as text,
								// the "Number" entry that EnvMeterUtil parses into the probe
								// ordinal.
								sensorNumber = variable.toInt();
								sensorValues.put("Number", variable.toString());
							}							
						}
						else if(vb.getOid().startsWith(VB_SENSOR_NAME.getOid())) {
							if(log.isDebugEnabled()){
								log.debug("getEnvironmentalSensorData: Sensor Name  : " + vb);
							}	
							
							Variable variable = vb.getVariable();
							if(variable != null){
								sensorValues.put("Name", variable.toString());
							}
						
						}
						else if(vb.getOid().startsWith(VB_SENSOR_TYPE.getOid())) {
							if(log.isDebugEnabled()){
								log.debug("getEnvironmentalSensorData: Sensor Type  : " + vb);
							}
							Variable variable = vb.getVariable();
							if(variable != null) {
								// Kept as text; EnvMeterUtil parses it with Integer.parseInt to
								// compare it against the type constants.
								sensorValues.put("Type", variable.toString());
							}							
						}
						else if(vb.getOid().startsWith(VB_SENSOR_STATUS.getOid())) {
							if(log.isDebugEnabled()){
								log.debug("getEnvironmentalSensorData: Sensor Status  : " + vb);
							}
							Variable variable = vb.getVariable();
							if(variable != null) {
								sensorValues.put("Status", variable.toString());
							}							
						}
						else if(vb.getOid().startsWith(VB_SENSOR_VALUE.getOid())) {
							if(log.isDebugEnabled()){
								log.debug("getEnvironmentalSensorData: Sensor Value : " + vb);
							}
							Variable variable = vb.getVariable();
							if(variable != null) {
								// Stored as the device returns it; EnvMeterUtil looks for unit
								// text such as "oC" or "%" in it when no Type column arrived.
								sensorValues.put("Value", variable.toString());
							}							
						}						
					}
				}
				// Non-TableEvent results also reach here and add an empty map under key 0; a later
				// row with the same sensor number replaces an earlier one.
				environmentalSensorsData.put(sensorNumber, sensorValues);
			}
		}		
		return environmentalSensorsData;
	}

	/**
	 * Reads the count from the unit's row of the PDU table. Returns 0 when the request fails or the
	 * value is missing. A non-numeric value makes parseInt throw NumberFormatException.
	 */
	int getnumSensors(final String ipAddress, final Credentials credentials, final int proxyIndex) {
		
		// The count is read from this unit's row, 1.proxyIndex, of the PDU table.
		OID[] columnOids = new OID[] { new OID(VB_NUM_SENSORS.getOid()).append(1) };
		// Result map passed to collectTabularDataSpecificRow together with s_varbindToNameMapping;
		// the count is then looked up by its mapped name.
		Map<String,String> values = new HashMap<String,String>();
		m_snmpUtils.collectTabularDataSpecificRow(ipAddress, credentials,
				columnOids, proxyIndex, s_varbindToNameMapping, values);
		String numSensors = values.get(KEY_NUM_SENSORS);
		if (numSensors == null){
			return 0;
		}
		
		return Integer.parseInt(numSensors);
	}

	/**
	 * Classifies a reading by its unit text: "21.5oC" or "70.1oF" gives EXTERNAL_TEMP_METER, "45%"
	 * gives EXTERNAL_HUMIDITY_METER and anything else gives EXTERNAL_UNKNOWN_SENSOR. The
	 * temperature test comes first, so text with both markers counts as temperature. A null
	 * argument throws NullPointerException.
	 */
	int getSensorType(String sensorVal) {
		if(sensorVal.indexOf("oC") >= 0 || sensorVal.indexOf("oF") >= 0){
			return EXTERNAL_TEMP_METER;
		}else if(sensorVal.indexOf("%") >= 0){
			return EXTERNAL_HUMIDITY_METER;
		}else{
			return EXTERNAL_UNKNOWN_SENSOR;
		}
	}
}
