/*
 * Tests Trap.trapToEvent, which turns an SNMPv1 enterprise trap from a sender into an Event, and
 * tests clearActiveEventsRegardlessOfThresholdTypeAndSeverity. The expected event takes its config
 * from the specific trap number and its trap OID from the enterprise plus that number. It takes
 * its PDU from the sender's host and the first binding's value, and its parameters from all four
 * bindings. Unknown trap numbers and PDUs that are not v1 must yield null.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cydavik.polaris.data.db.event.Event;
import com.cydavik.polaris.data.db.event.EventConfig;
import com.cydavik.polaris.data.db.event.EventConstants.Name;
import com.cydavik.polaris.data.db.event.EventParam;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

class TrapTest {
	private static final String ENTERPRISE = "1.3.6.1.4.1.10418.17";
	private final Identity sender = AbstractIdentityFactory.getInstance().getIdentity("127.0.0.2", 1);

	/**
	 * Every trap gets the same enterprise and four bindings and differs only in its specific trap
	 * number.
	 */
	private static PDUv1 trap(int specificTrap) {
		PDUv1 pdu = new PDUv1();
		pdu.setEnterprise(new OID(ENTERPRISE));
		pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
		pdu.setSpecificTrap(specificTrap);
		// This 3 must become both the proxyIndex parameter and the unit number of the event's PDU.
		pdu.add(new VariableBinding(new OID(ENTERPRISE + ".2.6.17"), new Integer32(3)));
		pdu.add(new VariableBinding(new OID(ENTERPRISE + ".2.6.1"), new OctetString("admin")));
		pdu.add(new VariableBinding(new OID(ENTERPRISE + ".2.6.23"), new Integer32(2)));
		pdu.add(new VariableBinding(new OID(ENTERPRISE + ".2.6.24"), new OctetString("web-02")));
		return pdu;
	}

	@Test
	void anOutletOnTrapBecomesAnEventOfTheNumberedPdu() throws Exception {
		// Specific trap 351 must map to outletPowerOn, with a trap OID of ENTERPRISE followed by
		// ".351".
		Event event = new Trap().trapToEvent(sender, trap(351));
		assertEquals(Name.outletPowerOn.getConfigId(), event.getEventConfigId());
		assertEquals(ENTERPRISE + ".351", event.getTrapOid());
		assertEquals(AbstractIdentityFactory.getInstance().getIdentity("127.0.0.2", 3).getPduHandle(), event.getPduId());
		// Bindings map to keys by their last arc: .17 to proxyIndex, .1 to userName, .23 to
		// outletLabel and .24 to outletName; the Integer32 value 2 arrives as the text "2".
		assertEquals(Map.of("proxyIndex", "3", "userName", "admin", "outletLabel", "2", "outletName", "web-02"),
				event.getEventParams().stream().collect(Collectors.toMap(EventParam::getParamKey, EventParam::getParamValue)));
	}

	@Test
	void eachTrapIndexPicksItsConfigAndOthersAreDiscarded() throws Exception {
		// Six trap numbers with distinct configs; Map.of has no fixed iteration order, and these
		// independent checks do not need one.
		Map<Integer, Name> configs = Map.of(351, Name.outletPowerOn, 353, Name.outletPowerOff,
				303, Name.inletOverCurrentCritical, 304, Name.inletUnderCurrentCritical,
				311, Name.inletOverCurrentCriticalClear, 312, Name.inletOverCurrentWarning);
		for (Map.Entry<Integer, Name> config : configs.entrySet()) {
			assertEquals(config.getValue().getConfigId(), new Trap().trapToEvent(sender, trap(config.getKey())).getEventConfigId());
		}
		// 999 has no config, so no event may be made.
		assertNull(new Trap().trapToEvent(sender, trap(999)));
		// A plain PDU of type TRAP, not a PDUv1 and with no bindings, must also give null.
		PDU v2c = new PDU();
		v2c.setType(PDU.TRAP);
		assertNull(new Trap().trapToEvent(sender, v2c));
	}

	@Test
	void onlyTheCriticalClearConfigClearsActiveEvents() {
		// Goes over every Name, and only inletOverCurrentCriticalClear may return true; each
		// EventConfig is built from the enum constant's name.
		for (Name name : Name.values()) {
			assertEquals(name == Name.inletOverCurrentCriticalClear,
					new Trap().clearActiveEventsRegardlessOfThresholdTypeAndSeverity(new EventConfig(name.name())));
		}
	}
}
