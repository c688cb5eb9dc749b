/*
 * Models one segment execution: it holds the fields it sends, plus status, planning times and a
 * task list that are marked @JsonReadOnly. Its action methods send REST calls through
 * RestAssured's static given() to URLs built from path(id). The instance initializer sets path
 * before any constructor body runs. Every action method concatenates id into its URL, so id must
 * be set before any of them is called.
 */
package com.torrotix.release.rest.models.internal;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.framework.JsonReadOnly;

public class SegmentExecution extends Segment<SegmentExecution> {
    public Long overrideStartTime;
    public ScheduledDeployment scheduledDeployment;
    @JsonReadOnly public DeploymentExecution deploymentExecution;

    @JsonReadOnly public SegmentExecution[] prerequisites;

    // readonly
    @JsonReadOnly public String status;
    @JsonReadOnly public Integer durationPlanned;
    @JsonReadOnly public Integer durationRemaining;
    @JsonReadOnly public Long startTimePlanned;
    @JsonReadOnly public Long endTimePlanned;
    @JsonReadOnly public Boolean prerequisiteOverride;
    @JsonReadOnly public Boolean userCanExecute;
    @JsonReadOnly public Boolean syncProperties;
    @JsonReadOnly public Boolean syncTasks;

    @JsonReadOnly public TaskExecution[] tasks;


    {
        path = "/segmentExecutions/";
    }

    public SegmentExecution() {
    }

    public SegmentExecution scheduledDeployment(ScheduledDeployment sd){
        this.scheduledDeployment = sd;
        return this;
    }

    @Deprecated
    public SegmentExecution deploymentExecution(DeploymentExecution de){
        this.deploymentExecution = de;
        return this;
    }

    /**
     * Stores the objects and their ids together so prerequisites and prerequisiteIds stay
     * consistent; calling with no arguments passes an empty array.
     */
    public SegmentExecution prerequisites(SegmentExecution... prerequisites){
        this.prerequisites = prerequisites;
        this.prerequisiteIds = ids(prerequisites);
        return this;
    }

    /**
     * Only sends the PUT and returns this; local fields such as status are not refreshed here.
     */
    public SegmentExecution execute(){
        RestAssured.given().put(path(id) + "/execute");
        return this;
    }

    public SegmentExecution addTask(TaskExecution task){
        RestAssured.given().post(path(id) + "/tasks/" + task.id);
        return this;
    }

    public SegmentExecution removeTask(TaskExecution task){
        RestAssured.given().delete(path(id) + "/tasks/" + task.id);
        return this;
    }

    /**
     * Reads the local tasks array, so it must already be filled: a null array or an index outside
     * 0..tasks.length-1 throws. For example removeTask(0) sends DELETE to path(id) + "/tasks/" +
     * tasks[0].id, and this.tasks itself is left unchanged.
     */
    public SegmentExecution removeTask(int index) {
        return removeTask(this.tasks[index]);
    }
}
