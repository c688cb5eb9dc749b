package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.models.Release;

/**
 * A release's plan of segments and tasks that its deployments run.
 */
public class DeploymentPlan extends ClientDescribed<DeploymentPlan> {

    public Release release;

    @JsonReadOnly public SegmentPlan[] segments;

    {
        path = "/deploymentPlans/";
    }

    public DeploymentPlan release(Release release) {
        this.release = release;
        return this;
    }

    /**
     * Saves a plan for the release with numSegments sequential segments of numTasksPerSegment
     * manual tasks each.
     */
    public static DeploymentPlan createSimpleDeploymentPlan(String name, Release release, int numSegments, int numTasksPerSegment) {
        // The plan is saved first so that segments can reference it. Segments get no
        // prerequisites, and zero segments leaves an empty plan.
        DeploymentPlan plan = new DeploymentPlan().name(name).release(release).save();
        for (int i = 0; i < numSegments; i++) {
            SegmentPlan segment = InternalClients.segmentPlan().name("Segment " + i).executionPattern("SEQUENTIAL").deploymentPlan(plan).save();
            for (int j = 0; j < numTasksPerSegment; j++) {
                // Each task is saved before addTask links it; names come out as "Task 0Seg 1".
                segment.addTask(InternalClients.taskPlan().taskType(Task.TaskType.ManualTask).name("Task " + j + "Seg " + i).save());
            }
        }
        return plan;
    }
}
