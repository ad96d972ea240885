// Stands in for the host's SDK: keeps each model's descriptor XML and parses it anew on every
// call, so one poll's readings never land in the next. Only the unit's manufacturer, model and
// default-model flag are read.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.data.pdudescriptor.Inlet;
import com.cydavik.polaris.data.pdudescriptor.InletPole;
import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.Unit;
import com.cydavik.polaris.data.pdudescriptor.types.LineIdentifiers;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AbstractPduDescriptorFactory implements PduDescriptorFactory {
	private static final AbstractPduDescriptorFactory s_instance = new AbstractPduDescriptorFactory();

	private final Map<String, byte[]> m_xmlByModel = new ConcurrentHashMap<String, byte[]>();

	public static PduDescriptorFactory getInstance() {
		return s_instance;
	}

	@Override
	public PduDescriptor getCachedStaticPduDescriptor(String model) {
		byte[] xml = m_xmlByModel.get(model);
		return xml == null ? null : parse(xml);
	}

	@Override
	public PduDescriptor updateStaticPduDescriptorCacheFromStream(String model, InputStream in) {
		try (InputStream stream = in) {
			byte[] xml = stream.readAllBytes();
			PduDescriptor pduDescriptor = parse(xml);
			if (pduDescriptor != null) {
				m_xmlByModel.put(model, xml);
			}
			return pduDescriptor;
		} catch (IOException e) {
			return null;
		}
	}

	/** THREE_PHASE for an inlet with three line poles, else SINGLE_PHASE. */
	@Override
	public PhaseType determinePhaseTypeFromInletInfo(PduDescriptor pduDescriptor) {
		if (pduDescriptor.getInlets() != null) {
			for (Inlet inlet : pduDescriptor.getInlets().getInlet()) {
				int linePoles = 0;
				for (InletPole pole : inlet.getPoles().getPole()) {
					LineIdentifiers line = pole.getLine();
					if (line == LineIdentifiers.L1 || line == LineIdentifiers.L2 || line == LineIdentifiers.L3) {
						linePoles++;
					}
				}
				if (linePoles == 3) {
					return PhaseType.THREE_PHASE;
				}
			}
		}
		return PhaseType.SINGLE_PHASE;
	}

	private static PduDescriptor parse(byte[] xml) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml));
			Unit unit = new Unit();
			unit.setManufacturer(text(document, "Manufacturer"));
			unit.setModel(text(document, "Model"));
			unit.setIsDefaultModel(Boolean.parseBoolean(text(document, "IsDefaultModel")));
			PduDescriptor pduDescriptor = new PduDescriptor();
			pduDescriptor.setUnit(unit);
			return pduDescriptor;
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
