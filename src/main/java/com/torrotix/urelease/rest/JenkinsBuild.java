/*
 * Holds a snapshot of one Jenkins build. The constructor copies it once from the build's JSON into
 * final string fields, which are exposed through getters. JenkinsRestHelper creates one from a
 * build's api/json response, and JenkinsJob keeps one as its latest build.
 */
package com.torrotix.urelease.rest;

import com.torrotix.commons.webext.util.JSONUtilities;

import org.codehaus.jettison.json.JSONObject;

class JenkinsBuild {

    /*
        "fullDisplayName":"jenkinsJOB1 #3",
        "id":"3",
        "result":"ABORTED",
        "duration":24470,
        "displayName":"#3",
        "timestamp":1392318297920,
        "estimatedDuration":53480,
        "name":"jenkinsJOB1","number":3,"queueId":13,"url":"http://localhost:8080/job/jenkinsJOB1/3/",
        "changeSet":{"items":[],
        "kind":null
    */

    private final String id;
    /**
     * Build outcome as Jenkins reports it, for example ABORTED in the sample above.
     */
    private final String result;
    private final String duration;
    private final String number;
    private final String processRequestIdList;
    private final String building;

    /**
     * Every field is read as a string, including numeric ones such as duration and number, so
     * callers parse them when they need arithmetic; nothing changes after construction.
     */
    public JenkinsBuild(JSONObject buildJson) {
        this.id = JSONUtilities.getStringFromJsonObject(buildJson, "id");
        this.result = JSONUtilities.getStringFromJsonObject(buildJson, "result");
        this.duration = JSONUtilities.getStringFromJsonObject(buildJson, "duration");
        this.number = JSONUtilities.getStringFromJsonObject(buildJson, "number");
        this.processRequestIdList = JSONUtilities.getStringFromJsonObject(buildJson, "number");
        this.building = JSONUtilities.getStringFromJsonObject(buildJson, "building");
    }

    public String getId() {
        return id;
    }

    public String getResult() {
        return result;
    }

    public String getDuration() {
        return duration;
    }

    public String getNumber() {
        return number;
    }

    public String getProcessRequestIdList() {
        return processRequestIdList;
    }

    public String getBuilding() {
        return building;
    }


}
