/*
 * Runs JenkinsSync.main twice against a Jenkins server serving jenkins-jobs.json and a Release
 * server that knows one integration provider. It then checks that two runs leave one task plan per
 * job, with the job data and provider filled in.
 */
package com.torrotix.urelease.integration.jenkins;

import static org.junit.Assert.assertEquals;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.authentication.PreemptiveBasicAuthScheme;
import com.torrotix.release.rest.models.internal.TaskPlan;
import com.torrotix.stubs.JenkinsStandIn;
import com.torrotix.stubs.ReleaseServerStandIn;
import com.torrotix.stubs.StandIn;

import org.junit.Test;

/**
 * J24: the sync's start, run twice against the Jenkins and Release stand-ins.
 */
public class JenkinsSyncTest {

    @Test
    public void syncLeavesOnePlanPerJobAndUpdatesThemWhenRunAgain() throws Exception {
        StandIn jenkins = JenkinsStandIn.start(0, "src/test/resources/jenkins-jobs.json", "admin", "secret");
        StandIn release = new ReleaseServerStandIn(0,
                "{\"integrationProviders\": [{\"id\": \"jenkins-1\", \"name\": \"Jenkins\"}]}").start();
        try {
            String[] args = { jenkins.url(), "admin", "secret", release.url(), "ops", "pw", "jenkins-1" };
            // Arguments are Jenkins URL, user and password, Release URL, user and password, then
            // the integration provider id.
            JenkinsSync.main(args);
            JenkinsSync.main(args);
            // main leaves RestAssured authenticated as the Release user, which is why the finally
            // block resets it.
            assertEquals("ops", ((PreemptiveBasicAuthScheme) RestAssured.authentication).getUserName());

            TaskPlan[] plans = new TaskPlan().getAll();
            // Two jobs, so exactly two plans after two runs.
            assertEquals(2, plans.length);
            assertEquals("build app", plans[0].name);
            assertEquals(jenkins.url() + "/job/build%20app/", plans[0].propertyValues.get("url"));
            assertEquals("12", plans[0].propertyValues.get("nextBuildNumber"));
            assertEquals("jenkins-1", plans[0].integrationProvider.id);
            assertEquals("deploy", plans[1].name);
            // A 5000 ms timeout must still list both jobs.
            assertEquals("a nonzero timeout is set, not refused", 2,
                    new JenkinsEntityFactory(jenkins.url(), "admin", "secret", 5000).getJenkinsJobs(jenkins.url()).size());
        }
        finally {
            jenkins.stop();
            release.stop();
            RestAssured.reset();
        }
    }
}
