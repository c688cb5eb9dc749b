/*
 * Builds UDApplicationProcessStatus from a hand-written rootActivity JSON and checks the mapped
 * workflow status, the child counts and the environment name.
 */
package com.torrotix.urelease.integration.models;

import static org.junit.Assert.assertEquals;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

public class UDApplicationProcessStatusTest {

    @Test
    public void countsChildrenAndReadsTheRootResult() throws Exception {
        // Each pair maps a root result to the expected WfStatus name: NONE to RUNNING, SUCCEEDED
        // to SUCCESS, FAULTED to FAILED.
        String[][] results = {{"NONE", "RUNNING"}, {"SUCCEEDED", "SUCCESS"}, {"FAULTED", "FAILED"}};
        for (String[] result : results) {
            UDApplicationProcessStatus status = new UDApplicationProcessStatus(new JSONObject("{'rootActivity': {"
                + "'result': '" + result[0] + "', 'applicationProcessRequest': {'onlyChanged': false},"
                + "'applicationProcess': {'name': 'Deploy all', 'active': true}, 'application': {'name': 'Shop'},"
                + "'environment': {'name': 'DEV'}, 'children': [{'result': 'SUCCEEDED'}, {'result': 'FAULTED'},"
                + "{'result': 'NONE'}, {'result': 'SUCCEEDED'}, {'result': 'CANCELED'}]}}"));
            assertEquals(result[1], status.getWfStatus().name());
            // Of five children, the two SUCCEEDED count as success, the FAULTED one as failure and
            // the NONE one as incomplete; CANCELED counts only toward the total of 5.
            assertEquals("2 1 1 5", status.getSuccessCount() + " " + status.getFailCount() + " "
                + status.getIncompleteCount() + " " + status.getTotalCount());
            assertEquals("DEV", status.getApplicationEnvironment().getName());
        }
    }
}
