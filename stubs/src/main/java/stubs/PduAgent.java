// Stands in for the PDU, a device: an SNMP agent on 127.0.0.1 that serves the OID values of a
// data file (one "OID type value" a line; i Integer32, s OctetString, o OID) and switches an
// outlet's status when its control column is written.
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class PduAgent implements CommandResponder {
	private static final OID OUTLET_STATUS = new OID("1.3.6.1.4.1.10418.17.2.5.5.1.5.1");
	private static final OID OUTLET_CONTROL = new OID("1.3.6.1.4.1.10418.17.2.5.5.1.6.1");

	private final TreeMap<OID, Variable> m_values = new TreeMap<OID, Variable>();
	private final DefaultUdpTransportMapping m_transport;
	private final Snmp m_snmp;

	/** Serves dataFile on 127.0.0.1:port; port 0 takes a free one. */
	public PduAgent(int port, Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile)) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length < 2 || parts[0].startsWith("#")) {
				continue;
			}
			String value = parts.length > 2 ? parts[2] : "";
			m_values.put(new OID(parts[0]), parts[1].equals("i") ? new Integer32(Integer.parseInt(value))
					: parts[1].equals("o") ? new OID(value) : new OctetString(value));
		}
		m_transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port));
		m_snmp = new Snmp(m_transport);
		m_snmp.addCommandResponder(this);
		m_snmp.listen();
	}

	public int getPort() {
		return m_transport.getListenAddress().getPort();
	}

	public void close() throws IOException {
		m_snmp.close();
	}

	@Override
	public synchronized void processPdu(CommandResponderEvent event) {
		PDU request = event.getPDU();
		if (request == null) {
			return;
		}
		List<? extends VariableBinding> requested = request.getVariableBindings();
		PDU response = new PDU();
		response.setType(PDU.RESPONSE);
		response.setRequestID(request.getRequestID());
		switch (request.getType()) {
			case PDU.GET:
				for (VariableBinding vb : requested) {
					// Any OID missing from the data gets noSuchInstance here, while a standard
					// SNMPv2 agent answers noSuchObject when no object type of that name exists at
					// all.
					Variable value = m_values.get(vb.getOid());
					response.add(new VariableBinding(vb.getOid(), value == null ? Null.noSuchInstance : value));
				}
				break;
			case PDU.GETNEXT:
				for (VariableBinding vb : requested) {
					response.add(next(vb.getOid()));
				}
				break;
			case PDU.GETBULK:
				int nonRepeaters = Math.min(Math.max(request.getNonRepeaters(), 0), requested.size());
				List<OID> cursors = new ArrayList<OID>();
				for (int i = 0; i < requested.size(); i++) {
					if (i < nonRepeaters) {
						response.add(next(requested.get(i).getOid()));
					} else {
						cursors.add(requested.get(i).getOid());
					}
				}
				for (int r = 0; r < request.getMaxRepetitions(); r++) {
					for (int j = 0; j < cursors.size(); j++) {
						VariableBinding vb = next(cursors.get(j));
						response.add(vb);
						cursors.set(j, vb.getOid());
					}
				}
				break;
			case PDU.SET:
				set(requested, response);
				break;
			default:
				return;
		}
		event.setProcessed(true);
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
					event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
					event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch (MessageException e) {
			System.err.println("PduAgent: no response sent: " + e.getMessage());
		}
	}

	private VariableBinding next(OID oid) {
		Map.Entry<OID, Variable> entry = m_values.higherEntry(oid);
		return entry == null ? new VariableBinding(oid, Null.endOfMibView)
				: new VariableBinding(entry.getKey(), entry.getValue());
	}

	/**
	 * Only OIDs the data file holds can be written. Writing an outlet's control column switches its
	 * status: 2 (on) and 4 (cycle, which ends on) give 2, 3 (off) gives 1.
	 */
	private void set(List<? extends VariableBinding> requested, PDU response) {
		for (int i = 0; i < requested.size(); i++) {
			response.add(requested.get(i));
			// Every OID the data holds counts as writable here, status columns included, while a
			// standard agent answers notWritable for objects whose access is read-only.
			if (!m_values.containsKey(requested.get(i).getOid())) {
				response.setErrorStatus(PDU.notWritable);
				response.setErrorIndex(i + 1);
			}
		}
		if (response.getErrorStatus() != PDU.noError) {
			return;
		}
		for (VariableBinding vb : requested) {
			// Values are stored with whatever type the request carries, while a standard agent
			// rejects a value of the wrong type with wrongType and changes nothing.
			m_values.put(vb.getOid(), vb.getVariable());
			OID oid = vb.getOid();
			if (oid.startsWith(OUTLET_CONTROL) && oid.size() == OUTLET_CONTROL.size() + 2) {
				int request = vb.getVariable().toInt();
				OID status = new OID(OUTLET_STATUS).append(new OID(oid.getValue(), OUTLET_CONTROL.size(), 2));
				if (request == 2 || request == 4) {
					m_values.put(status, new Integer32(2));
				} else if (request == 3) {
					m_values.put(status, new Integer32(1));
				}
			}
		}
	}

	/** Arguments: port and data file. Runs until stopped. */
	public static void main(String[] args) throws Exception {
		PduAgent agent = new PduAgent(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.err.println("PDU stand-in serving " + args[1] + " on 127.0.0.1/" + agent.getPort());
		Thread.currentThread().join();
	}
}
