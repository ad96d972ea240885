// Stands in for the host program: starts the plugin's Activator, runs one command through the
// plugin, prints its result as JSON on stdout and stops the Activator.
package stubs;

import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.avocent.Activator;
import com.cydavik.polaris.plugins.pdu.avocent.Capabilities;
import com.cydavik.polaris.plugins.pdu.avocent.Discovery;
import com.cydavik.polaris.plugins.pdu.avocent.MetaData;
import com.cydavik.polaris.plugins.pdu.avocent.Poller;
import com.cydavik.polaris.plugins.pdu.avocent.PowerControl;
import com.cydavik.polaris.plugins.pdu.avocent.Trap;
import com.cydavik.polaris.plugins.pdu.core.IPduCapabilities;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.Snmp;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class Host {
	private static final ObjectMapper JSON = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.enable(SerializationFeature.INDENT_OUTPUT);

	/**
	 * discover IP SYSOBJECTID [PROXYINDEX] | poll IP MODEL [PROXYINDEX] | outlet IP OUTLETID 0|1|2
	 * [PROXYINDEX] | capabilities IP MODEL | traps PORT [COUNT]. The proxy index defaults to 1.
	 */
	public static void main(String[] args) throws Exception {
		Activator activator = new Activator();
		activator.start(null);
		try {
			new MetaData();
			String command = args[0];
			if (command.equals("traps")) {
				receiveTraps(Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : -1);
				return;
			}
			int proxyIndexArg = command.equals("outlet") ? 4 : 3;
			Identity identity = AbstractIdentityFactory.getInstance().getIdentity(args[1],
					args.length > proxyIndexArg ? Integer.parseInt(args[proxyIndexArg]) : 1);
			if (command.equals("discover")) {
				Discovery discovery = new Discovery();
				Map<String, Object> result = new TreeMap<String, Object>();
				result.put("supportsSystemObjectId", discovery.supportsSystemObjectId(args[2]));
				if (discovery.supportsSystemObjectId(args[2])) {
					result.put("discoverResults", discovery.discover(identity, args[2]));
				}
				print(result);
			} else if (command.equals("poll")) {
				identity.setModelName(args[2]);
				print(new Poller().doPoll(identity));
			} else if (command.equals("outlet")) {
				print(changeOutlet(identity, Integer.parseInt(args[2]), Integer.parseInt(args[3])));
			} else if (command.equals("capabilities")) {
				identity.setModelName(args[2]);
				Capabilities capabilities = new Capabilities();
				Map<String, Object> result = new TreeMap<String, Object>();
				for (Method method : IPduCapabilities.class.getMethods()) {
					result.put(method.getName(), method.invoke(capabilities, identity));
				}
				print(result);
			} else {
				throw new IllegalArgumentException("Unknown command " + command);
			}
		} finally {
			activator.stop(null);
		}
	}

	private static Map<String, String> changeOutlet(Identity identity, int outletId, int requestedState) {
		Map<String, String> outcome = new TreeMap<String, String>();
		try {
			new PowerControl().doOutletStateChange(identity, outletId, requestedState);
			outcome.put("outcome", "done");
		} catch (Exception e) {
			outcome.put("outcome", e.getClass().getName());
			outcome.put("message", e.getMessage());
		}
		return outcome;
	}

	/**
	 * Hands each trap that arrives on 127.0.0.1:port with the configured community to the plugin,
	 * as from the sender's address and proxy index 1; stops after count traps, or runs until
	 * stopped when count is negative.
	 */
	private static void receiveTraps(int port, int count) throws Exception {
		String community = System.getProperty("snmp.community", "public");
		Trap trap = new Trap();
		Semaphore received = new Semaphore(0);
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)));
		snmp.addCommandResponder((CommandResponderEvent event) -> {
			if (event.getPDU() == null || !community.equals(new String(event.getSecurityName()))) {
				return;
			}
			event.setProcessed(true);
			String sender = ((IpAddress) event.getPeerAddress()).getInetAddress().getHostAddress();
			try {
				Object result = trap.trapToEvent(AbstractIdentityFactory.getInstance().getIdentity(sender, 1),
						event.getPDU());
				print(result != null ? result : Map.of("discarded", event.getPDU().toString()));
			} catch (Exception e) {
				print(Map.of("exception", e.getClass().getName(), "message", String.valueOf(e.getMessage())));
			}
			received.release();
		});
		snmp.listen();
		System.err.println("Listening for traps on 127.0.0.1/" + port);
		try {
			received.acquire(count < 0 ? Integer.MAX_VALUE : count);
		} finally {
			snmp.close();
		}
	}

	private static synchronized void print(Object result) {
		try {
			System.out.println(JSON.writeValueAsString(result));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
