/*
 * Jenkins-specific factory that hands listed jobs to a TaskPlanSync. syncJobTemplate stores the
 * jobs on the sync object, stamps each one with this factory's provider, and then syncs them into
 * task plans.
 */
package com.torrotix.urelease.integration.jenkins;

import com.torrotix.urelease.integration.models.SyncTask;
import com.torrotix.urelease.integration.models.TaskPlanSync;
import com.torrotix.urelease.rest.JenkinsJob;
import com.torrotix.urelease.rest.Rester;

import java.util.List;

public class JenkinsEntityFactory extends EntityFactory {

	public static final String INVENTORY = "inventory";

	public static final String JOB_TEMPLATE = "job_template";
	public static final String WORKFLOW_JOB_TEMPLATE = "workflow_job_template";

	/**
	 * The sync object is created only by the credentials constructor.
	 */
	private SyncTask sync;

	public JenkinsEntityFactory(String jenkinsURL, String userName, String password, int overriddenTimeout) {

		super(jenkinsURL, userName, password, overriddenTimeout);
		sync = new TaskPlanSync();
	}
	public JenkinsEntityFactory(Rester rester, int timeout) {
		super(rester, timeout);
	}

	@Override
	protected void syncJobTemplate(List<JenkinsJob> jobs) {
		sync.setInventories(jobs);
		/* Assigning the job provider reference */
		for(JenkinsJob job : jobs)
		{
			// Set before syncing, because TaskPlanSync reads each job's provider when it builds
			// the plan; call setProvider first.
			job.setProvider(provider);
		}
		// Build and sync a task plan for each job
		sync.syncTemplateData(jobs);
	}
}
