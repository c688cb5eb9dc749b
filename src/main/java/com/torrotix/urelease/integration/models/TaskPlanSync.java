/*
 * Converts each JenkinsJob into a TaskPlan that runs the "ExecuteTask" step as an automated plugin
 * task. It then syncs the whole batch through TaskPlan.sync and returns what that call yields.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.release.rest.models.internal.Task;
import com.torrotix.release.rest.models.internal.TaskPlan;
import com.torrotix.urelease.rest.JenkinsJob;

import java.util.ArrayList;
import java.util.List;

public class TaskPlanSync extends SyncTask {

	public TaskPlan createAndGetCommonData(JenkinsJob item) {
		TaskPlan task = null;
		String name = item.getName();
		// String.hashCode is fixed by Java, so the same job name always yields the same
		// externalId. A negative hash gives an id such as "ext-42".
		String externalId = "ext" + name.hashCode();
		if(item.getProcessPropertiesDef()!=null){
			// The "modified" property is the current time, so building a plan twice for the same
			// job gives different values.
			task = new TaskPlan()
				.name(name)
				.description(item.getDescription())
				.integrationProvider(item.getProvider())
				.externalId(externalId).taskType(Task.TaskType.PluginTask)
				.executionStep("ExecuteTask").requireApplicationVersion(false)
				.property("url", String.valueOf(item.getUrl()))
				.property("processRequestIdList", String.valueOf(item.getNextBuild()))
				.property("modified", String.valueOf(System.currentTimeMillis()))
				.property("nextBuildNumber", String.valueOf(item.getNextBuild()))
				.active(true).automated(true);
		}else{
			task = new TaskPlan()
					.name(item.getName())
					.description(item.getDescription())
					.integrationProvider(item.getProvider())
					.externalId(externalId).taskType(Task.TaskType.PluginTask)
					.executionStep("ExecuteTask").requireApplicationVersion(false)
					.property("url", String.valueOf(item.getUrl()))
					.property("processRequestIdList", String.valueOf(item.getNextBuild()))
					.property("modified", String.valueOf(System.currentTimeMillis()))
					.property("nextBuildNumber", String.valueOf(item.getNextBuild()))
					.active(true).automated(true);
		}
		
						
		return task;
	}

	@Override
	public TaskPlan[] syncTemplateData(List<JenkinsJob> templates) {
		List<TaskPlan> plans = new ArrayList<TaskPlan>();
		TaskPlan[] taskplans = null;
		for (JenkinsJob item : templates) {

			TaskPlan process = createAndGetCommonData(item);
			plans.add(process);

		}
		// An empty job list skips the sync entirely and returns null rather than an empty array.
		if(plans.size()>0){
			taskplans  = createTaskPlans(plans);
		
		System.out.println("Printing Size :" + taskplans.length);
		}
		return taskplans;
	}

	
	/**
	 * The sync call goes through a freshly created TaskPlan, and its result is returned unchanged.
	 */
	private TaskPlan[] createTaskPlans(List<TaskPlan> plans) {
		TaskPlan plan = new TaskPlan();
		return plan.sync(plans);		
	}
}
