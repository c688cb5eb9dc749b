package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * The run of a checkpoint plan in a deployment execution.
 */
public class CheckpointExecution extends ClientDescribed<CheckpointExecution> {

	{
		// Set at construction, so every instance uses this collection path.
		path = "/checkpointExecutions/";
	}
}
