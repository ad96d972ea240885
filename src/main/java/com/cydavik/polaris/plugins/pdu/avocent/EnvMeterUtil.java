/*
 * Turns the per-sensor maps produced by EnvMeterTableCollector into EnvironmentalProbe entries on
 * a PduDescriptor. Each non-empty map becomes a probe whose ordinal is its "Number" value. It gets
 * a temperature or humidity meter chosen from the numeric "Type" entry or, when that is absent,
 * from unit text in "Value". The descriptor passed in is modified and returned; the small factory
 * and parsing helpers support that conversion.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbe;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbeMeters;
import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbes;
import com.cydavik.polaris.data.pdudescriptor.HumidityMeter;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.TemperatureMeter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class EnvMeterUtil {
	
	/**
	 * Add the environmental sensor info to the PDU Descriptor
	 */
	public PduDescriptor addEnvSensorsToDynamicPduDescriptor(PduDescriptor pduDescriptor, HashMap<Integer, HashMap<String, String>> envSensorData) {
		ThreadLogger log = ThreadLogger.getLogger(this.getClass());
		
		// An empty input leaves the descriptor untouched; otherwise the same object is modified
		// and returned.
		if (envSensorData.size() == 0) {
			log.info("addEnvSensorsToDynamicPduDescriptor: No collected environmental sensor info to add, skipping...");
			return pduDescriptor;
		}
		
		
		EnvironmentalProbes sensors = new EnvironmentalProbes();
		
		Set<Integer> envSensorSet = envSensorData.keySet();
		for(Iterator<Integer>iterator=envSensorSet.iterator();iterator.hasNext();) {
			
			int currentEnvSensorIndex = iterator.next();
			HashMap<String, String> currentEnvSensorData = envSensorData.get(currentEnvSensorIndex);
			
			// Skips the empty maps EnvMeterTableCollector stores for rows that returned no data.
			if (currentEnvSensorData.size() == 0 ) {
				continue;
			}
						
			EnvironmentalProbe currentEnvSensor = new EnvironmentalProbe();
			// Any non-empty map must carry a numeric "Number" entry; a missing or non-numeric one
			// makes parseInt throw NumberFormatException and aborts the whole conversion.
			int currentEnvSensorNumber = Integer.parseInt(currentEnvSensorData.get("Number"));
			currentEnvSensor.setOrdinal(currentEnvSensorNumber);
			EnvironmentalProbeMeters envProbeMeters = new EnvironmentalProbeMeters();
			
			boolean sensorTypeAvailable = false;
			int sensorType = 0;
			
			String envSensorType = currentEnvSensorData.get("Type");
			// A present Type must parse as an integer; codes other than EXTERNAL_TEMP_METER and
			// EXTERNAL_HUMIDITY_METER still add the probe, but with no meter set.
			if (envSensorType != null) {
				sensorTypeAvailable = true;
				sensorType = Integer.parseInt(envSensorType);
			}
			
			if(sensorTypeAvailable){
				if (sensorType == EnvMeterTableCollector.EXTERNAL_TEMP_METER) {
					// Both meter kinds are created with 2 decimal digits, whichever branch chose
					// them.
					TemperatureMeter tempMeter = createTemperatureMeter(2);
					envProbeMeters.setTemperatureMeter(tempMeter);
				}
				else if (sensorType ==  EnvMeterTableCollector.EXTERNAL_HUMIDITY_METER) {
					HumidityMeter humidityMeter = createHumidityMeter(2);
					envProbeMeters.setHumidityMeter(humidityMeter);
				}
			}else{	
				if(currentEnvSensorNumber == 1){ //Skip the internal sensor
					continue;
				}
				String envProbeValue = currentEnvSensorData.get("Value");
				if(envProbeValue != null){					
					// Constructing a collector just for this lookup also fetches the SNMP session
					// from Activator's session manager.
					sensorType = new EnvMeterTableCollector().getSensorType(envProbeValue);
				
					if (sensorType == EnvMeterTableCollector.EXTERNAL_TEMP_METER) {
						TemperatureMeter tempMeter = createTemperatureMeter(2);
						envProbeMeters.setTemperatureMeter(tempMeter);
					}
					else if (sensorType ==  EnvMeterTableCollector.EXTERNAL_HUMIDITY_METER) {
						HumidityMeter humidityMeter = createHumidityMeter(2);
						envProbeMeters.setHumidityMeter(humidityMeter);
					}
				}				
			}
			
			// The probe is added even when no meter was set, for example when the Value is missing
			// or has no recognised unit.
			currentEnvSensor.setMeters(envProbeMeters);
			sensors.addEnvironmentalProbe(currentEnvSensor);	
		}
		
		// The descriptor's probes are set only when at least one probe was built.
		if(sensors.getEnvironmentalProbeCount()!=0)
			pduDescriptor.setEnvironmentalProbes(sensors);
		
		return pduDescriptor;
   }
	
	/**
	 * Both factories mark the meter available and copy the requested decimal digits.
	 */
	HumidityMeter createHumidityMeter(int decimalDigits) {
		HumidityMeter humidityMeter = new HumidityMeter();
		humidityMeter.setAvailable(true);
		humidityMeter.setDecimalDigits(decimalDigits);
		return humidityMeter;
	}


	TemperatureMeter createTemperatureMeter(int decimalDigits) {
		TemperatureMeter tempMeter = new TemperatureMeter();
		tempMeter.setAvailable(true);
		tempMeter.setDecimalDigits(decimalDigits);
		return tempMeter;
	}
	
	/**
	 * Truncates to one decimal place rather than rounding: "23.47oC" becomes "23.4", parsed as
	 * 23.4. Text without '.' returns null, and a '.' with nothing after it makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	Double getSensorValueAsDouble(String valueString) {
		
		Double sensorValue = null;
		
		int indexOfDecimal = valueString.indexOf('.');
		if(indexOfDecimal  != -1) {
			int indexOfFirstDecimalDigit = indexOfDecimal + 1;
			//Keep only the first decimal digit
			valueString = valueString.substring(0, indexOfFirstDecimalDigit + 1);
			sensorValue = Double.parseDouble(valueString);
		}
				
		return sensorValue;
	}

	/**
	 * Matches "oC" but not "oF"; addEnvSensorsToDynamicPduDescriptor takes the collector's
	 * version, which matches both.
	 */
	int getSensorType(String sensorVal) {
		if(sensorVal.indexOf("oC") >= 0 ){
			return EnvMeterTableCollector.EXTERNAL_TEMP_METER;
		}else if(sensorVal.indexOf("%") >= 0){
			return EnvMeterTableCollector.EXTERNAL_HUMIDITY_METER;
		}else{
			return EnvMeterTableCollector.EXTERNAL_UNKNOWN_SENSOR;
		}
	}
	
}
