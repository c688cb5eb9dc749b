/*
 * Base type for turning a list of JenkinsJob into TaskPlan objects, holding the most recently
 * assigned job list.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.release.rest.models.internal.TaskPlan;
import com.torrotix.urelease.rest.JenkinsJob;

import java.util.List;

public abstract class SyncTask 
{
	
	private List<JenkinsJob> inventories;
	public List<JenkinsJob> getInventories() {
		return inventories;
	}

	public void setInventories(List<JenkinsJob> inventories) {
		this.inventories = inventories;
	}
	
	public abstract TaskPlan[] syncTemplateData(List<JenkinsJob> templates);
}
