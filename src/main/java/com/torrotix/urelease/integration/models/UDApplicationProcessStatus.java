/*
 * Summarises the progress of an application process request from a workflow trace JSON. The
 * constructor takes the trace's "rootActivity" object and builds the request, process, application
 * and environment models from objects nested in it. It then passes the same root to
 * computeStatusFromJson, which sets the overall status and tallies the child activities. There are
 * no setters, so everything is fixed once the constructor returns.
 */
package com.torrotix.urelease.integration.models;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The status of an application process request
 */
public class UDApplicationProcessStatus {
    private static final Logger log = Logger.getLogger(UDApplicationProcessStatus.class);

    /**
     * Set by computeStatusFromJson from the root's "result" string: NONE maps to RUNNING,
     * SUCCEEDED to SUCCESS and FAULTED to FAILED.
     */
    public static enum WorkFlowStatus { SUCCESS, FAILED, RUNNING }
    
    private WorkFlowStatus wfStatus;
    private int successCount = 0;
    private int failCount = 0;
    private int incompleteCount = 0;
    private int totalCount = 0;

    private final UDApplicationProcessRequest appProcReq;

    private final UDApplicationProcess appProc;
    private final UDApplicationEnvironment appEnv;
    private final UDApplication app;
    
    public UDApplicationProcessStatus(JSONObject workflowTraceJson) {
        Check.nonNull(workflowTraceJson);
        
        // Every nested model below is read from this root object, not from the top level of the
        // trace.
        JSONObject root = JSONUtilities.getJsonObjectFromJsonObject(workflowTraceJson, "rootActivity");

        JSONObject appProcReq = JSONUtilities.getJsonObjectFromJsonObject(root, "applicationProcessRequest");
        this.appProcReq = new UDApplicationProcessRequest(appProcReq);

        JSONObject appProc = JSONUtilities.getJsonObjectFromJsonObject(root, "applicationProcess");
        this.appProc = new UDApplicationProcess(appProc);
        
        JSONObject app = JSONUtilities.getJsonObjectFromJsonObject(root, "application");
        this.app = new UDApplication(app);
        
        JSONObject appEnv = JSONUtilities.getJsonObjectFromJsonObject(root, "environment");
        this.appEnv = new UDApplicationEnvironment(appEnv);
        
        computeStatusFromJson(root);
    }
    
    /**
     * Any root result other than the three handled strings, or no result at all, leaves wfStatus
     * null.
     */
    private void computeStatusFromJson(JSONObject rootActivityJson) {
        String workflowResult = JSONUtilities.getStringFromJsonObject(rootActivityJson, "result");

        if ("NONE".equals(workflowResult)) {
            wfStatus = WorkFlowStatus.RUNNING;
        }
        else if ("SUCCEEDED".equals(workflowResult)) {
            wfStatus = WorkFlowStatus.SUCCESS;
        }
        else if ("FAULTED".equals(workflowResult)) {
            wfStatus = WorkFlowStatus.FAILED;
        }
        
        // With no "children" array, all four counts stay zero.
        JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(rootActivityJson, "children");
        
        if (children != null) {
            for (int i=0; i<children.length(); i++) {
                JSONObject child = null;
                try {
                    child = children.getJSONObject(i);
                }
                catch (JSONException e) {
                    log.error("Unable to get JSONObject from JSONArray", e);
                }
                
                String childResult = JSONUtilities.getStringFromJsonObject(child, "result");

                // keep tally of values
                if ("SUCCEEDED".equals(childResult)) {
                    successCount++;
                }
                else if ("NONE".equals(childResult)) {
                    incompleteCount++;
                }
                else if ("FAULTED".equals(childResult)) {
                    failCount++;
                }
                // Counted for every child whatever its result, so a child whose result is any
                // other string raises only totalCount; results SUCCEEDED, FAULTED and one other
                // string give success 1, fail 1, incomplete 0 and a total of 3.
                totalCount++;
            }
        }
    }
    
    public UDApplication getApplication() {
        return app;
    }
    
    public UDApplicationProcess getApplicationProcess() {
        return appProc;
    }
    
    public UDApplicationEnvironment getApplicationEnvironment() {
        return appEnv;
    }
    
    public UDApplicationProcessRequest getApplicationProcessRequest() {
        return appProcReq;
    }
    
    public WorkFlowStatus getWfStatus() {
        return wfStatus;
    }
    
    public int getSuccessCount() {
        return successCount;
    }
    
    public int getFailCount() {
        return failCount;
    }
    
    public int getIncompleteCount() {
        return incompleteCount ;
    }
    
    public int getTotalCount() {
        return totalCount;
    }
}
