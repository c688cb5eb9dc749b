/*
 * Segment plan model under /segmentPlans/, tied to its deployment plan. Tasks are attached by a
 * separate POST for each task, which can only happen once both the segment and the task have ids.
 */
package com.torrotix.release.rest.models.internal;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.framework.JsonReadOnly;

/**
 * A segment of a deployment plan.
 */
public class SegmentPlan extends Segment<SegmentPlan> {

    public DeploymentPlan deploymentPlan;

    @JsonReadOnly public TaskPlan[] tasks;

    {
        path = "/segmentPlans/";
    }

    public SegmentPlan deploymentPlan(DeploymentPlan deploymentPlan) {
        this.deploymentPlan = deploymentPlan;
        return this;
    }

    /**
     * Replaces the inherited prerequisiteIds with the ids of the given segments.
     */
    public SegmentPlan prerequisites(SegmentPlan... prerequisites) {
        this.prerequisiteIds = ids(prerequisites);
        return this;
    }

    public SegmentPlan addTask(TaskPlan task) {
        // Both this segment and the task must already be saved, because both ids go into the URL;
        // any status other than 200 fails the expectation.
        RestAssured.given().expect().statusCode(200).when().post(path(id) + "/tasks/" + task.id);
        return this;
    }
}
