package com.torrotix.release.rest.models.internal;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.internal.mapper.ObjectMapperType;

import java.util.List;

/**
 * A task of a deployment plan; executions are made from it.
 */
public class TaskPlan extends Task<TaskPlan> {

    public Boolean requireApplicationVersion;

    {
        path = "/taskPlans/";
    }

    public TaskPlan requireApplicationVersion(boolean requireApplicationVersion) {
        this.requireApplicationVersion = requireApplicationVersion;
        return this;
    }

    /**
     * Sends the plans of an integration: the server creates or updates each by its provider and
     * external id, and answers with the stored plans.
     */
    public TaskPlan[] sync(List<TaskPlan> plans) {
        StringBuilder body = new StringBuilder("[");
        for (TaskPlan plan : plans) {
            // A comma goes before every plan but the first, since length above 1 means the bracket
            // has content. Two plans give [a,b], and an empty list sends [].
            body.append(body.length() > 1 ? "," : "").append(plan.toJson());
        }
        // Any status but 200 fails. The returned plans are new objects, not the ones passed in.
        return RestAssured.given().contentType(ContentType.JSON).body(body.append("]").toString())
                .expect().statusCode(200).when().put(path() + "sync")
                .as(TaskPlan[].class, ObjectMapperType.GSON);
    }
}
