package com.torrotix.release.rest.models.internal;

import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.framework.ClientEntity;
import com.torrotix.release.rest.framework.JsonReadOnly;

/**
 * The run of a scheduled deployment: its plan's segments as executions, with status and planned
 * times.
 */
public class DeploymentExecution extends ClientEntity<DeploymentExecution> {

    @JsonReadOnly public String status;
    @JsonReadOnly public DeploymentPlan deploymentPlan;
    @JsonReadOnly public SegmentExecution[] segments;
    /**
     * Can be null; the data generator then invalidates the cache and reads the timing again.
     */
    @JsonReadOnly public Long startTimePlanned;
    @JsonReadOnly public Long endTimePlanned;

    {
        path = "/deploymentExecutions/";
    }

    /**
     * Makes the server recompute this execution's cached state, such as planned times.
     */
    public DeploymentExecution invalidateCache() {
        // Returns this unchanged, so local planned times stay as they were until the execution is
        // fetched again. A status other than 200 throws.
        RestAssured.given().expect().statusCode(200).when().put(path(id) + "/invalidateCache");
        return this;
    }
}
