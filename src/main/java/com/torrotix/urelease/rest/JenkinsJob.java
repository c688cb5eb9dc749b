/*
 * Models one Jenkins job. The constructor copies name, description, URL and next build number from
 * the job's JSON, and the remaining fields are filled afterwards through setters or addBuild. Only
 * one build is kept, the latest, either parsed from JSON by addBuild or set directly. The provider
 * and property definitions link the job to the release model, and toString prints every field for
 * logging.
 */
package com.torrotix.urelease.rest;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.release.rest.models.internal.IntegrationProvider;
import com.torrotix.release.rest.models.internal.PropSheetDef;

import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public class JenkinsJob {

    /**
     * Name, description, url, id, nextBuild, processRequestIdList and latestBuild are public as
     * well as having accessors, so they can be changed without going through the setters.
     */
    public String name;
    public String description;
    public String url;
    /**
     * Not read from the job JSON; it stays null until setId is called.
     */
    public String id;
    /**
     * Holds the job's nextBuildNumber, the number Jenkins will give its next build; 12 in the
     * sample below.
     */
    public int nextBuild;
    
    /**
     * Stays null unless setProvider is called; this class reads it only in the getter and
     * toString.
     */
    private IntegrationProvider provider;
    
	private Map<String, PropSheetDef> processPropertiesDef;

    /**
     * Not set by the constructor, so it is 0 until setProcessRequestIdList is called.
     */
    public int processRequestIdList;

    public JenkinsBuild latestBuild;
   
    /*
        {
            "actions":[],
            "description":"",
            "displayName":"ABC",
            "displayNameOrNull":null,
            "name":"ABC",
            "url":"http://localhost:8080/job/ABC/",
            "buildable":true,
            "builds":[{"number":11,"url":"http://localhost:8080/job/ABC/11/"},
                {"number":10,"url":"http://localhost:8080/job/ABC/10/"},
                {"number":9,"url":"http://localhost:8080/job/ABC/9/"},
                {"number":8,"url":"http://localhost:8080/job/ABC/8/"},
                {"number":7,"url":"http://localhost:8080/job/ABC/7/"},
                {"number":6,"url":"http://localhost:8080/job/ABC/6/"},
                {"number":5,"url":"http://localhost:8080/job/ABC/5/"},
                {"number":4,"url":"http://localhost:8080/job/ABC/4/"},
                {"number":3,"url":"http://localhost:8080/job/ABC/3/"},
                {"number":2,"url":"http://localhost:8080/job/ABC/2/"},
                {"number":1,"url":"http://localhost:8080/job/ABC/1/"},

            ],
            "color":"blue",
            "firstBuild":{"number":1,"url":"http://localhost:8080/job/ABC/1/"},
            "healthReport":[
                {"description":"Build stability: All recent builds failed.","iconUrl":"health-80plus.png","score":0}
            ],
            "inQueue":false,
            "keepDependencies":false,
            "lastBuild":{"number":11,"url":"http://localhost:8080/job/ABC/11/"},
            "lastCompletedBuild":{"number":11,"url":"http://localhost:8080/job/ABC/11/"},
            "lastFailedBuild":{"number":11,"url":"http://localhost:8080/job/ABC/11/"},
            "lastStableBuild":null,
            "lastSuccessfulBuild":null,
            "lastUnstableBuild":null,
            "lastUnsuccessfulBuild":{"number":11,"url":"http://localhost:8080/job/ABC/11/"},
            "nextBuildNumber":12,
            "property":[{"parameterDefinitions":[
                    {"defaultParameterValue":{"name":"ABC","value":""},
                    "description":"","name":"ABC","type":"StringParameterDefinition"}]},{}],
            "queueItem":null,
            "concurrentBuild":false,
            "downstreamProjects":[],
            "scm":{},
            "upstreamProjects":[]
          }
    */

    public JenkinsJob(JSONObject jobJson) {
        // Only these four keys are read; builds, lastBuild and the other entries in the sample are
        // ignored, so the latest build has to be supplied separately through addBuild or
        // setLatestBuild.
        this.name = JSONUtilities.getStringFromJsonObject(jobJson, "name");
        this.description = JSONUtilities.getStringFromJsonObject(jobJson, "description");
        this.url = JSONUtilities.getStringFromJsonObject(jobJson, "url");
        this.nextBuild = JSONUtilities.getIntegerFromJsonObject(jobJson, "nextBuildNumber");
    }

    /**
     * Parses buildJson into a JenkinsBuild on every call, but keeps it only when isLatest is true;
     * with false the parsed build is dropped and latestBuild is unchanged. A later call with
     * isLatest true replaces the earlier latest build.
     */
    public void addBuild(JSONObject buildJson, boolean isLatest) {
        JenkinsBuild newBuild = new JenkinsBuild(buildJson);
        if (isLatest) {
            this.latestBuild = newBuild;
        }
    }

    public JenkinsBuild getLatestBuild() {
        return latestBuild;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
    	this.url = url;
    }

    public IntegrationProvider getProvider() {
        return provider;
    }

    public void setProvider(IntegrationProvider provider) {
        this.provider = provider;
    }

    /**
     * Sets the latest build directly without JSON parsing; passing null clears it.
     */
    public void setLatestBuild(JenkinsBuild latestBuild){
    	this.latestBuild = latestBuild;
    }
    
    public int getNextBuild() {
		return nextBuild;
	}

	public void setNextBuild(int nextBuild) {
		this.nextBuild = nextBuild;
	}

	public int getProcessRequestIdList() {
		return processRequestIdList;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setProcessRequestIdList(int processRequestIdList) {
		this.processRequestIdList = processRequestIdList;
	}

	public Map<String, PropSheetDef> getProcessPropertiesDef() {
		return processPropertiesDef;
	}

	public void setProcessPropertiesDef(Map<String, PropSheetDef> processPropertiesDef) {
		this.processPropertiesDef = processPropertiesDef;
	}

	@Override
	public String toString() {
		// Prints provider, the property map and latestBuild through their own toString methods;
		// null fields print as null.
		return "JenkinsJob{" +
				"name='" + name + '\'' +
				", description='" + description + '\'' +
				", url='" + url + '\'' +
				", id='" + id + '\'' +
				", nextBuild=" + nextBuild +
				", provider=" + provider +
				", processPropertiesDef=" + processPropertiesDef +
				", processRequestIdList=" + processRequestIdList +
				", latestBuild=" + latestBuild +
				'}';
	}
}
