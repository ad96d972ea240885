// Stands in for the host's SDK: the host's cache of static PDU descriptors.
package com.cydavik.polaris.plugins.pdu.api;

import com.cydavik.polaris.data.pdudescriptor.PduDescriptor;
import com.cydavik.polaris.data.pdudescriptor.types.PhaseType;

import java.io.InputStream;

public interface PduDescriptorFactory {
	PduDescriptor getCachedStaticPduDescriptor(String model);

	PduDescriptor updateStaticPduDescriptorCacheFromStream(String model, InputStream in);

	PhaseType determinePhaseTypeFromInletInfo(PduDescriptor pduDescriptor);
}
