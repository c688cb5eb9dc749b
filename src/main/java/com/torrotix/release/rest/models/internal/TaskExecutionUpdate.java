package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientEntity;

/**
 * A change made to a task execution.
 */
public class TaskExecutionUpdate extends ClientEntity<TaskExecutionUpdate> {

	{
		// Trailing slash lets ids append directly.
		path = "/taskExecutionUpdates/";
	}
}
