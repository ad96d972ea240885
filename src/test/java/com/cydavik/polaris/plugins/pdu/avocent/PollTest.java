/*
 * Tests Poller.doPoll, which builds a PduDescriptor from the agent's data. The descriptor covers
 * unit properties, inlet meters and poles, outlets with meters and switch state, circuit breakers
 * and environmental probes, and every meter must hold exactly one reading. Besides the full
 * pm3000.txt case, the tests cover an agent that never answers and an empty community. Agents
 * serving edited copies of the data file cover a missing phase current, extra probes for unit 2,
 * and a mix of Celsius and Fahrenheit probes.
 */
package com.cydavik.polaris.plugins.pdu.avocent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cydavik.polaris.data.pdudescriptor.EnvironmentalProbe;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.Meter;
import com.cydavik.polaris.data.pdudescriptor.Outlet;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.Unit;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.OperationalStatusTypes;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseType;
import com.cydavik.polaris.data.pdudescriptor.types.SensorStateType;
import com.cydavik.polaris.plugins.pdu.api.AbstractIdentityFactory;
import com.cydavik.polaris.plugins.pdu.api.data.Constants.PollStatusEnum;
import com.cydavik.polaris.plugins.pdu.api.data.Identity;
import com.cydavik.polaris.plugins.pdu.api.data.PollResults;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PduAgent;

class PollTest extends PluginTestBase {
	/**
	 * Fails unless the meter holds exactly one reading, so every check that uses it also rules out
	 * duplicated or missing readings.
	 */
	private static double reading(Meter meter) {
		assertEquals(1, meter.getReadingValues().size());
		return meter.getReadingValues().get(0).getValue();
	}

	@Test
	void pollBuildsTheDescriptorWithScaledReadings() {
		// identity("PM3000") presets the model name on unit 1 of 127.0.0.1.
		PollResults results = new Poller().doPoll(identity("PM3000"));
		assertEquals(PollStatusEnum.Success, results.getPollStatus());
		PduDescriptor pdu = results.getPduDescriptor();

		Unit unit = pdu.getUnit();
		assertEquals("PM3000", unit.getModel());
		assertEquals("pdu-rack12", unit.getName());
		assertEquals("facilities@example.com", unit.getContact());
		assertEquals("Row C Rack 12", unit.getLocation());
		assertEquals("2.1.0", unit.getFirmwareRevision());
		assertEquals(PhaseType.THREE_PHASE, unit.getPhase());
		assertEquals(OperationalStatusTypes.OK, unit.getOperationalStatus());
		// The first unit property must carry the model name as well.
		assertEquals("PM3000", unit.getProperty().get(0).getValue());

		var inlet = pdu.getInlets().getInlet().get(0);
		// The expected values are written as products so the scaling stays visible: active power
		// 334.4 × 10 = 3344.0, and apparent power 15.2 × 230 = 3496.0.
		assertEquals(334.4 * 10, reading(inlet.getMeters().getActivePowerMeter()), 1e-9);
		assertEquals(0.95, reading(inlet.getMeters().getPowerFactorMeter()), 1e-9);
		assertEquals(15.2 * 230, reading(inlet.getMeters().getApparentPowerMeter()), 1e-9);
		InletPole[] poles = inlet.getPoles().getPole();
		// Poles must come in the order L1, L2, L3, GND, so index 1 is L2 and index 3 is the ground
		// pole.
		assertEquals(List.of(LineIdentifiers.L1, LineIdentifiers.L2, LineIdentifiers.L3, LineIdentifiers.GND),
				Arrays.stream(poles).map(InletPole::getLine).collect(Collectors.toList()));
		assertEquals(4.8, reading(poles[1].getMeters().getCurrentMeter()), 1e-9);
		assertEquals(229.0, reading(poles[1].getMeters().getVoltageMeter()), 1e-9);
		// The ground pole gets no meters object at all, not an empty one.
		assertNull(poles[3].getMeters());

		List<Outlet> outlets = pdu.getOutlets().getOutlet();
		// The outlets are picked by ordinal below because the test does not rely on list order.
		assertEquals(4, outlets.size());
		Outlet web01 = outlets.stream().filter(o -> o.getOrdinal() == 1).findFirst().get();
		assertEquals("web-01", web01.getName());
		assertEquals("O1", web01.getLabel());
		assertEquals(1.2, reading(web01.getMeters().getCurrentMeter()), 1e-9);
		// Active power 265.0 is taken as read, while apparent power is 1.2 × 230 = 276.0; 265 /
		// 276 is about 0.96, the power factor expected next.
		assertEquals(265.0, reading(web01.getMeters().getActivePowerMeter()), 1e-9);
		assertEquals(1.2 * 230, reading(web01.getMeters().getApparentPowerMeter()), 1e-9);
		assertEquals(0.96, reading(web01.getMeters().getPowerFactorMeter()), 1e-9);
		assertEquals(5210.0, reading(web01.getMeters().getWattHoursMeter()), 1e-9);
		// Outlet 1 must read CLOSED and outlet 3 OPEN, which covers both switch states.
		assertEquals(SensorStateType.CLOSED, web01.getSensors().getSwitchStateSensor().getState());
		Outlet db01 = outlets.stream().filter(o -> o.getOrdinal() == 3).findFirst().get();
		assertEquals(SensorStateType.OPEN, db01.getSensors().getSwitchStateSensor().getState());

		// Breaker currents must come out in this order, 8.5 then 6.7.
		assertEquals(List.of(8.5, 6.7), pdu.getCircuitBreakers().getCircuitBreaker().stream()
				.map(b -> reading(b.getMeters().getCurrentMeter())).collect(Collectors.toList()));

		// Probe 0 carries a name and a temperature, while probe 1 must carry a humidity meter
		// instead.
		List<EnvironmentalProbe> probes = pdu.getEnvironmentalProbes().getEnvironmentalProbe();
		assertEquals("Inlet temperature", probes.get(0).getName());
		assertEquals(23.5, reading(probes.get(0).getMeters().getTemperatureMeter()), 1e-9);
		assertEquals(45.0, reading(probes.get(1).getMeters().getHumidityMeter()), 1e-9);
	}

	@Test
	void aSilentDeviceIsLostCommunication() throws Exception {
		// An agent that never replies still gives a successful poll. The failure shows only as
		// LOSTCOMM on the unit, and the outlets stay null.
		pointAtSilentPort();
		PollResults results = new Poller().doPoll(identity("PM3000"));
		assertEquals(PollStatusEnum.Success, results.getPollStatus());
		assertEquals(OperationalStatusTypes.LOSTCOMM, results.getPduDescriptor().getUnit().getOperationalStatus());
		assertNull(results.getPduDescriptor().getOutlets());
	}

	@Test
	void noCredentialsFailsThePoll() {
		// Unlike the silent case, an empty community fails the poll itself with
		// Failed_NoCredentials.
		System.setProperty("snmp.community", "");
		assertEquals(PollStatusEnum.Failed_NoCredentials, new Poller().doPoll(identity("PM3000")).getPollStatus());
	}

	/**
	 * Reads the file on each call, so every test edits its own copy of the full data.
	 */
	private static List<String> standInLines() throws Exception {
		return Files.readAllLines(Paths.get("stubs/pm3000.txt"));
	}

	@Test
	void aPhaseWithoutACurrentReadsZeroAmps(@TempDir Path dir) throws Exception {
		// The trailing space in the prefix makes the filter drop only that exact OID, not longer
		// OIDs that start with the same digits.
		PduAgent other = agentWith(dir, standInLines().stream()
				.filter(line -> !line.startsWith("1.3.6.1.4.1.10418.17.2.5.9.1.50.1.1.2 ")).toArray(String[]::new));
		try {
			InletPole pole = new Poller().doPoll(identity("PM3000")).getPduDescriptor()
					.getInlets().getInlet().get(0).getPoles().getPole()[1];
			// Pole index 1 must read 0.0 for its current while its voltage of 229.0 is unchanged.
			assertEquals(0.0, reading(pole.getMeters().getCurrentMeter()), 1e-9);
			assertEquals(229.0, reading(pole.getMeters().getVoltageMeter()), 1e-9);
		} finally {
			other.close();
		}
	}

	@Test
	void eachUnitsOwnSensorCountBoundsItsProbes(@TempDir Path dir) throws Exception {
		// Extends the full data with a count of 3 at an OID ending in .2, which the test name
		// treats as unit 2's own sensor count.
		String sensors = "1.3.6.1.4.1.10418.17.2.5.13.1.";
		List<String> lines = new ArrayList<String>(standInLines());
		lines.add("1.3.6.1.4.1.10418.17.2.5.3.1.40.1.2 i 3");
		for (int sensor = 1; sensor <= 3; sensor++) {
			// Each sensor n gets three rows: its index n, the integer 2, and the text "2n.0oC",
			// for example 21.0oC for sensor 1.
			lines.add(sensors + "3.1.2." + sensor + " i " + sensor);
			lines.add(sensors + "7.1.2." + sensor + " i 2");
			lines.add(sensors + "20.1.2." + sensor + " s 2" + sensor + ".0oC");
		}
		PduAgent other = agentWith(dir, lines.toArray(new String[0]));
		try {
			Identity unit2 = AbstractIdentityFactory.getInstance().getIdentity("127.0.0.1", 2);
			unit2.setModelName("PM3000");
			// Polling unit 2 must yield exactly 3 probes, bounded by unit 2's count rather than
			// unit 1's.
			assertEquals(3, new Poller().doPoll(unit2).getPduDescriptor()
					.getEnvironmentalProbes().getEnvironmentalProbe().size());
		} finally {
			other.close();
		}
	}

	@Test
	void aFahrenheitProbeWithoutATypeGetsATemperatureMeter(@TempDir Path dir) throws Exception {
		String sensors = "1.3.6.1.4.1.10418.17.2.5.13.1.";
		// The data holds only a name, a count of 2 for unit 1, and two sensors reading 30.0oC and
		// 74.3oF, with no type rows.
		PduAgent other = agentWith(dir, "1.3.6.1.2.1.1.5.0 s pdu-f",
				"1.3.6.1.4.1.10418.17.2.5.3.1.40.1.1 i 2",
				sensors + "3.1.1.1 i 1", sensors + "3.1.1.2 i 2",
				sensors + "20.1.1.1 s 30.0oC", sensors + "20.1.1.2 s 74.3oF");
		try {
			List<EnvironmentalProbe> probes = new Poller().doPoll(identity("PM3000")).getPduDescriptor()
					.getEnvironmentalProbes().getEnvironmentalProbe();
			// Only one probe must come out, the Fahrenheit one, and its 74.3 must be kept as read
			// with no unit conversion.
			assertEquals(1, probes.size());
			assertEquals(74.3, reading(probes.get(0).getMeters().getTemperatureMeter()), 1e-9);
		} finally {
			other.close();
		}
	}
}
