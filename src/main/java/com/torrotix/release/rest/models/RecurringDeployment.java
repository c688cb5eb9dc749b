package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * The rule that repeats a scheduled deployment.
 */
public class RecurringDeployment extends ClientDescribed<RecurringDeployment> {

	{
		// Each new instance takes this path when it is constructed.
		path = "/recurringDeployments/";
	}
}
