package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A phase of a lifecycle model, from which releases take their phases.
 */
public class PhaseModel extends ClientDescribed<PhaseModel> {

	{
		// Set at construction, so each instance uses this path.
		path = "/phaseModels/";
	}
}
