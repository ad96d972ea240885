// Stands in for the host's SDK: the SNMP work a plugin asks of the host, done with SNMP4J over
// the plugin's session. Devices are reached on the port set by snmp.port (default 161).
package com.cydavik.polaris.plugins.pdu.api.utils;

import com.cydavik.ccnoc.common.java.ThreadLogger;
import com.cydavik.polaris.plugins.pdu.api.data.Credentials;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableUtils;

public class SnmpUtils {
	private static final long READ_TIMEOUT = 1000;
	private static final long WRITE_TIMEOUT = 2000;
	private static final int RETRIES = 1;

	private final Snmp m_session;

	public SnmpUtils(Snmp session) {
		m_session = session;
	}

	/** A v2c target for udp:ip/port, with the credentials' user name as community. */
	public static Target credentialsToTarget(Snmp session, Credentials credentials, String ipAddress) {
		CommunityTarget target = new CommunityTarget(
				GenericAddress.parse("udp:" + ipAddress + "/" + Integer.getInteger("snmp.port", 161)),
				new OctetString(credentials.getUserName()));
		target.setVersion(SnmpConstants.version2c);
		return target;
	}

	public static void setTargetTimeoutAndRetries(Target target, SnmpApiConstants.RequestType type) {
		target.setTimeout(type == SnmpApiConstants.RequestType.SNMP_WRITE ? WRITE_TIMEOUT : READ_TIMEOUT);
		target.setRetries(RETRIES);
	}

	public static TableUtils getTableWalker(Snmp session) {
		return new TableUtils(session, new DefaultPDUFactory(PDU.GETBULK));
	}

	/** True when vb holds a value that lies under the n-th (1-based) column. */
	public static boolean checkVarbindValidity(VariableBinding vb, OID[] columns, int n) {
		return vb != null && !vb.isException() && vb.getOid().startsWith(columns[n - 1]);
	}

	public static Variable getVariableFromArray(VariableBinding[] varbinds, OID oid) {
		for (VariableBinding vb : varbinds) {
			if (vb.getOid().startsWith(oid)) {
				return vb.getVariable();
			}
		}
		return null;
	}

	public Map<String, String> collectScalarData(String ipAddress, Credentials credentials,
			VariableBinding[] varbinds, Map<VariableBinding, String> mapping, int pduType)
			throws SnmpProtocolException {
		return collectScalarData(ipAddress, credentials, varbinds, mapping, pduType, false);
	}

	/**
	 * One request of pduType for the varbinds; each value is stored under the mapping's name for
	 * the varbind requested at its position. With underRequestedOid, a value whose OID is not under
	 * the requested one is dropped.
	 */
	public Map<String, String> collectScalarData(String ipAddress, Credentials credentials,
			VariableBinding[] varbinds, Map<VariableBinding, String> mapping, int pduType,
			boolean underRequestedOid) throws SnmpProtocolException {
		PDU pdu = new PDU();
		pdu.setType(pduType);
		for (VariableBinding vb : varbinds) {
			pdu.add(new VariableBinding(vb.getOid()));
		}
		PDU response = send(pdu, ipAddress, credentials);
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < Math.min(response.size(), varbinds.length); i++) {
			VariableBinding vb = response.get(i);
			String name = mapping.get(varbinds[i]);
			if (name != null && !vb.isException()
					&& (!underRequestedOid || vb.getOid().startsWith(varbinds[i].getOid()))) {
				values.put(name, vb.getVariable().toString());
			}
		}
		return values;
	}

	/**
	 * One GET of column.row for every column; each value goes into values under the name of the
	 * longest mapping OID that is a prefix of its column. Missing values and failures add nothing.
	 */
	public void collectTabularDataSpecificRow(String ipAddress, Credentials credentials, OID[] columns,
			int row, Map<VariableBinding, String> mapping, Map<String, String> values) {
		PDU pdu = new PDU();
		pdu.setType(PDU.GET);
		for (OID column : columns) {
			pdu.add(new VariableBinding(new OID(column).append(row)));
		}
		PDU response;
		try {
			response = send(pdu, ipAddress, credentials);
		} catch (SnmpProtocolException e) {
			ThreadLogger.getLogger(getClass()).warn("collectTabularDataSpecificRow: " + ipAddress + ": " + e.getMessage());
			return;
		}
		for (int i = 0; i < Math.min(response.size(), columns.length); i++) {
			VariableBinding vb = response.get(i);
			VariableBinding longest = null;
			for (VariableBinding key : mapping.keySet()) {
				if (columns[i].startsWith(key.getOid())
						&& (longest == null || key.getOid().size() > longest.getOid().size())) {
					longest = key;
				}
			}
			if (longest != null && !vb.isException()) {
				values.put(mapping.get(longest), vb.getVariable().toString());
			}
		}
	}

	private PDU send(PDU pdu, String ipAddress, Credentials credentials) throws SnmpProtocolException {
		if (m_session == null) {
			throw new SnmpProtocolException("SNMP session not available");
		}
		Target target = credentialsToTarget(m_session, credentials, ipAddress);
		setTargetTimeoutAndRetries(target, SnmpApiConstants.RequestType.SNMP_READ);
		ResponseEvent event;
		try {
			event = m_session.send(pdu, target);
		} catch (IOException e) {
			throw new SnmpProtocolException(e.getMessage());
		}
		PDU response = event.getResponse();
		if (response == null) {
			throw new SnmpProtocolException(event.getError() == null ? "SNMP_ERROR_TIMEOUT" : event.getError().getMessage());
		}
		if (response.getType() == PDU.REPORT) {
			throw new SnmpProtocolException(SnmpErrorUtils.getSnmpv3ReportErrorMessage(response));
		}
		if (response.getErrorStatus() != PDU.noError) {
			throw new SnmpProtocolException(SnmpErrorUtils.getPduErrorMessage(response.getErrorStatus()));
		}
		return response;
	}
}
