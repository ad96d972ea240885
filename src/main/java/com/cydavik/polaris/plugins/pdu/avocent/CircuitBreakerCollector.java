/*
 * Reads per-bank electrical data from a PDU over SNMP and returns it as a map from bank number to
 * named readings. getCircuitBreakerData first asks getBanksCount for the number of banks. It then
 * walks the bank table columns restricted to the given proxy index, bounding the rows by that
 * count. Each returned row becomes a map with keys Number, Name, Current, Power, Voltage,
 * PowerFactor and Energy. Both methods use the SNMP session taken from the activator at
 * construction and a helper that wraps it. The static binding-to-name map is used by the
 * bank-count lookup.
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

/**
 * This class collects the circuit breaker (bank) data from the PDU.
 * 
 */
class CircuitBreakerCollector {
	/**
	 * getBanksCount's result holds the bank count under this key, because s_varbindToNameMapping
	 * gives this name to VB_NUM_BANKS.
	 */
	static final String KEY_NUM_BANKS = "pmPowerMgmtPDUTableNumberOfBanks";
	
    /**
     * Within this class these names appear only as values in s_varbindToNameMapping. The rows
     * built by getCircuitBreakerData use short keys such as Number and Name instead.
     */
    static final String KEY_BANK_NUMBER 			= "pmPowerMgmtBanksTableNumber";
    static final String KEY_BANK_NAME 				= "pmPowerMgmtBanksTableName";
    static final String KEY_BANK_CURRENT 		    = "pmPowerMgmtBanksTableCurrentValue";
    static final String KEY_BANK_POWER 		        = "pmPowerMgmtBanksTablePowerValue";
    static final String KEY_BANK_VOLTAGE 		    = "pmPowerMgmtBanksTableVoltageValue";
    static final String KEY_BANK_POWER_FACTOR 		= "pmPowerMgmtBanksTablePowerFactorValue";
    static final String KEY_BANK_ENERGY             = "pmPowerMgmtBanksTableEnergyValue";

    /**
     * These are column OIDs without a row index. The code appends instance suffixes to copies of
     * them, and also uses them as prefixes to tell which column a returned binding belongs to.
     */
    private static final VariableBinding VB_NUM_BANKS 	            = new VariableBinding(new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 3, 1, 38 }));
    private static final VariableBinding VB_BANK_NUMBER 			= new VariableBinding(new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 11, 1, 3 }));
    private static final VariableBinding VB_BANK_NAME 			    = new VariableBinding(new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 11, 1, 4 }));
    private static final VariableBinding VB_BANK_CURRENT 		    = new VariableBinding(new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 11, 1, 50 }));
    private static final VariableBinding VB_BANK_POWER 		        = new VariableBinding(new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 11, 1, 60 }));
    private static final VariableBinding VB_BANK_VOLTAGE 		    = new VariableBinding(new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 11, 1, 70 }));
    private static final VariableBinding VB_BANK_POWER_FACTOR   	= new VariableBinding(new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 11, 1, 80 }));
    private static final VariableBinding VB_BANK_ENERGY   	        = new VariableBinding(new OID(new int[] { 1, 3, 6, 1, 4, 1, 10418, 17, 2, 5, 11, 1, 105 })); 
					
	
	/**
	 * Taken from the activator's session manager in the constructor. When it is null,
	 * getCircuitBreakerData returns an empty map at once.
	 */
	private Snmp m_snmpSession = null;
    /**
     * Wraps the same session, and is used by getBanksCount for its single-row read.
     */
    private SnmpUtils    m_snmpUtils = null;
		
    /**
     * Maps each bare column binding to its variable name and is filled once when the class loads.
     * It is passed to the SNMP helper so that collected values come back keyed by name.
     */
    private static Map<VariableBinding,String> s_varbindToNameMapping = new HashMap<VariableBinding,String>();
    static {
        loadOidToNameMapping();
    }

    private static void loadOidToNameMapping() {
    	s_varbindToNameMapping.put(VB_NUM_BANKS, KEY_NUM_BANKS);
    	s_varbindToNameMapping.put(VB_BANK_NUMBER, KEY_BANK_NUMBER);
        s_varbindToNameMapping.put(VB_BANK_NAME, KEY_BANK_NAME);
        s_varbindToNameMapping.put(VB_BANK_CURRENT, KEY_BANK_CURRENT);
        s_varbindToNameMapping.put(VB_BANK_POWER, KEY_BANK_POWER);
        s_varbindToNameMapping.put(VB_BANK_VOLTAGE, KEY_BANK_VOLTAGE);
        s_varbindToNameMapping.put(VB_BANK_POWER_FACTOR, KEY_BANK_POWER_FACTOR);
        s_varbindToNameMapping.put(VB_BANK_ENERGY, KEY_BANK_ENERGY);        
    }


	public CircuitBreakerCollector(){
		// The session is fetched once, so a collector keeps using the session that was current
		// when it was built.
		m_snmpSession = Activator.getInstance().getSnmpSessionManager().getSnmpSession();
		m_snmpUtils = new SnmpUtils(m_snmpSession);
	}
	
	/**
	 * Get data about circuit breakers.
	 * @param hostName Name or address of the PDU.
	 * @param credentials SNMP credentials.
	 * @param proxyIndex Proxy index
	 * @return Circuit breaker values keyed by bank number.
	 */
	HashMap<Integer,HashMap<String,String>> getCircuitBreakerData(String hostName, Credentials credentials, int proxyIndex){
		final ThreadLogger log = ThreadLogger.getLogger(getClass());
		HashMap<Integer,HashMap<String,String>> circuitBreakersData = new HashMap<Integer,HashMap<String,String>>();

		if(m_snmpSession == null){
			log.fatal("SNMP session not available!!!");
			return circuitBreakersData;
		}
		if (log.isDebugEnabled()) {
			log.debug("getCircuitBreakerData: collecting CB info for " + hostName);
		}
		// Builds the request target from the credentials and host name, then applies the
		// read-request timeout and retry settings to it.
		Target target = SnmpUtils.credentialsToTarget(m_snmpSession, credentials, hostName);
		SnmpUtils.setTargetTimeoutAndRetries(target, SnmpApiConstants.RequestType.SNMP_READ);
		
		// Banks Table
        OID targetBankNumber = new OID(VB_BANK_NUMBER.getOid());
        // Each column OID is copied and extended with .1 and the proxy index, so the walk stays
        // under that proxy. For example, with proxy index 2 the bank number column becomes its
        // base OID followed by .1.2.
        targetBankNumber.append(1);
        targetBankNumber.append(proxyIndex);
        OID targetBankName = new OID(VB_BANK_NAME.getOid());
        targetBankName.append(1);
        targetBankName.append(proxyIndex);
        OID targetBankCurrent = new OID(VB_BANK_CURRENT.getOid());
        targetBankCurrent.append(1);
        targetBankCurrent.append(proxyIndex);
        OID targetBankPowerValue = new OID(VB_BANK_POWER.getOid());
        targetBankPowerValue.append(1);
        targetBankPowerValue.append(proxyIndex);
        OID targetBankVoltageValue = new OID(VB_BANK_VOLTAGE.getOid());
        targetBankVoltageValue.append(1);
        targetBankVoltageValue.append(proxyIndex);
        OID targetBankPowerFactorValue = new OID(VB_BANK_POWER_FACTOR.getOid());
        targetBankPowerFactorValue.append(1);
        targetBankPowerFactorValue.append(proxyIndex);
        OID targetBankEnergyValue = new OID(VB_BANK_ENERGY.getOid());
        targetBankEnergyValue.append(1);
        targetBankEnergyValue.append(proxyIndex);
        
        // List of variables for the table walk
        OID OIDList[] = new OID[] {
        		targetBankNumber, targetBankName, targetBankCurrent, targetBankPowerValue, targetBankVoltageValue, targetBankPowerFactorValue,
        		targetBankEnergyValue
        };       

        // The bank count bounds the walk. If the count cannot be read, the method returns an empty
        // map without walking the table.
        Map<String, String> bankData = getBanksCount(hostName, credentials, proxyIndex);
        if(bankData.get(KEY_NUM_BANKS) == null){
            log.info("getCircuitBreakerData: Failed to Get Number of Banks");
        	return circuitBreakersData;
        }        
        // Throws NumberFormatException when the collected value is not a decimal integer.
        int numBanks = Integer.parseInt(bankData.get(KEY_NUM_BANKS));
        
        // TableUtils treats the lower bound as exclusive and the upper bound as inclusive. With 4
        // banks, the walk returns rows whose index comes after 0 and not past 4, which is 1
        // through 4 for single-number indexes.
        OID lowerBound = new OID(new int[]{0});
		OID upperBound = new OID(new int[]{numBanks});

		TableUtils tUtils = SnmpUtils.getTableWalker(m_snmpSession);
		// Each list element is expected to be a TableEvent for one row. A null or empty list
		// leaves the result map empty.
		List<?> results = tUtils.getTable(target, OIDList, lowerBound, upperBound);

		if (results != null && results.size() > 0) {
			if (log.isDebugEnabled()) {
				log.debug("getCircuitBreakerData: results from getTable() are not null, results.size()=" + results.size());
			}
			int tableEventCount = 0;
			Iterator<?> iterator = results.iterator();
			while (iterator.hasNext()) {
			    // This stays 0 when a row yields no bank number, so such rows are stored under key
			    // 0 and each replaces the one before.
			    int circuitBreakerNumber = 0; // Bank number, will be used as the key for the hash map
				HashMap<String, String> circuitBreakerValues = new HashMap<String, String>();
				Object obj = iterator.next();

				if (obj instanceof TableEvent) {
					tableEventCount++;
					TableEvent tevent = (TableEvent) obj;
					// Rows that report an error status are skipped entirely and add no entry.
					if (tevent.getStatus() != PDU.noError) {
						log.info("getCircuitBreakerData: skipping TableEvent " + tableEventCount + ", status: " + tevent.getStatus() + ", errorMsg: " + tevent.getErrorMessage());
						continue;
					}
					VariableBinding[] vbs = tevent.getColumns();
					if (vbs != null) {
						if (log.isDebugEnabled()) {
							log.debug("getCircuitBreakerData: TableEvent " + tableEventCount + " has " + vbs.length + " variable bindings");
						}
						int varbindNum = 0;
						for (VariableBinding vb : vbs) {
							// Counts from 1 for every binding in the row, including ones that fail
							// the check. The position is passed with OIDList to
							// checkVarbindValidity.
							varbindNum++;
							if (SnmpUtils.checkVarbindValidity(vb, OIDList, varbindNum)) {
								// OID.startsWith compares whole sub-identifiers, so the bank
								// number column ending in 3 is never mistaken for current ending
								// in 50. A binding that matches no column is ignored.
								if(vb.getOid().startsWith(VB_BANK_NUMBER.getOid())){
									if (log.isDebugEnabled()) {
										log.debug("getCircuitBreakerData: Bank Number  : " + vb);
									}
									Variable var = vb.getVariable();
									if (var != null) {
									    // The bank number becomes both the outer map key and the
									    // Number entry.
									    circuitBreakerNumber = var.toInt();
										circuitBreakerValues.put("Number", var.toString());
									}                            					
								}  else if(vb.getOid().startsWith(VB_BANK_NAME.getOid())){
									if (log.isDebugEnabled()) {
										log.debug("getCircuitBreakerData: Bank Name  : " + vb);
									}
									Variable var = vb.getVariable();
									if (var != null) {
									    circuitBreakerValues.put("Name", var.toString());
									}                            					
								}  else if(vb.getOid().startsWith(VB_BANK_CURRENT.getOid())){
									if (log.isDebugEnabled()) {
										log.debug("getCircuitBreakerData: Bank Current  : " + vb);
									}
									Variable var = vb.getVariable();
									if (var != null) {
									    circuitBreakerValues.put("Current", var.toString());
									}                            					
								}   else if(vb.getOid().startsWith(VB_BANK_POWER.getOid())){
									if (log.isDebugEnabled()) {
										log.debug("getCircuitBreakerData: Bank Power  : " + vb);
									}
									Variable var = vb.getVariable();
									if (var != null) {
									    circuitBreakerValues.put("Power", var.toString());
									}                            					
								}   else if(vb.getOid().startsWith(VB_BANK_VOLTAGE.getOid())){
									if (log.isDebugEnabled()) {
										log.debug("getCircuitBreakerData: Bank Voltage  : " + vb);
									}
									Variable var = vb.getVariable();
									if (var != null) {
									    circuitBreakerValues.put("Voltage", var.toString());
									}                            					
								}   else if(vb.getOid().startsWith(VB_BANK_POWER_FACTOR.getOid())){
									if (log.isDebugEnabled()) {
										log.debug("getCircuitBreakerData: Bank Power Factor  : " + vb);
									}
									Variable var = vb.getVariable();
									if (var != null) {
									    circuitBreakerValues.put("PowerFactor", var.toString());
									}                            					
								}   else if(vb.getOid().startsWith(VB_BANK_ENERGY.getOid())){
									if (log.isDebugEnabled()) {
										log.debug("getCircuitBreakerData: Bank Energy  : " + vb);
									}
									Variable var = vb.getVariable();
									if (var != null) {
									    circuitBreakerValues.put("Energy", var.toString());
									}                            					
								}
							}
						}
					}
				}

				// A row that was not a TableEvent or had no columns is still stored, with an empty
				// value map.
				circuitBreakersData.put(circuitBreakerNumber, circuitBreakerValues);
			}
		}
		return circuitBreakersData;
	}
	
    /**
     * Get number of banks.
     * @param hostName Name or address of the PDU.
     * @param credentials SNMP credentials.
     * @param proxyIndex Proxy index
     * @return Collected values keyed by variable name.
     */
    Map<String, String> getBanksCount(String hostName, Credentials credentials, int proxyIndex) {
        // A fresh map is filled only by the helper. It comes back empty when nothing is collected,
        // and the caller then gives up.
        Map<String, String> values = new HashMap<String, String>();

        OID targetPDUNumBanks = new OID(VB_NUM_BANKS.getOid());
        // The count column is extended with .1, and proxyIndex is passed separately to the helper
        // as the row to read.
        targetPDUNumBanks.append(1);

        OID[] columnOids = new OID[]{targetPDUNumBanks};
        m_snmpUtils.collectTabularDataSpecificRow(
                hostName, credentials, columnOids, proxyIndex, s_varbindToNameMapping, values
        );
        return values;
    }


}
