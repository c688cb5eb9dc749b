/*
 * Reads jobs, builds and queue items through JenkinsEntityFactory and JenkinsRestHelper from one
 * Jenkins server started once for the whole class with jenkins-jobs.json and basic credentials. It
 * also checks URL handling: host globalization and refusal of non-HTTP schemes.
 */
package com.torrotix.urelease.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torrotix.release.rest.models.internal.PropDef;
import com.torrotix.stubs.JenkinsStandIn;
import com.torrotix.stubs.StandIn;
import com.torrotix.urelease.integration.jenkins.JenkinsEntityFactory;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J23: reading Jenkins jobs, builds and queue items from the Jenkins stand-in.
 */
public class JenkinsRestHelperTest {
    private static StandIn jenkins;

    @BeforeClass
    public static void start() throws Exception {
        jenkins = JenkinsStandIn.start(0, "src/test/resources/jenkins-jobs.json", "admin", "secret");
    }

    @AfterClass
    public static void stop() {
        jenkins.stop();
    }

    @Test
    public void readsJobsWithTheirParameterSheets() {
        List<JenkinsJob> jobs = new JenkinsEntityFactory(jenkins.url(), "admin", "secret", 0)
                .getJenkinsJobs(jenkins.url());

        assertEquals(2, jobs.size());
        JenkinsJob build = jobs.get(0);
        assertEquals("build app", build.getName());
        // The space in the job name is percent-encoded in the job URL.
        assertEquals(jenkins.url() + "/job/build%20app/", build.getUrl());
        assertEquals(12, build.getNextBuild());
        // getProcessRequestIdList reports the same number as the next build, 12.
        assertEquals(12, build.getProcessRequestIdList());
        // Parameter definitions sit under the job's own name; a parameter without a default gets
        // an empty value, a choice parameter lists its options in allowedValues, and a boolean's
        // value is the string false.
        List<PropDef> defs = build.getProcessPropertiesDef().get("build app").propDefs;
        assertEquals("BRANCH", defs.get(0).name);
        assertEquals("", defs.get(0).value);
        assertEquals("Branch to build", defs.get(0).label);
        assertEquals("", defs.get(1).value);
        assertEquals("prod", defs.get(1).allowedValues.get(1).value);
        assertEquals("false", defs.get(2).value);
        assertNull("a job without parameters gets no sheet", jobs.get(1).getProcessPropertiesDef());
    }

    @Test
    public void readsBuildsAndQueuedBuildNumbers() throws Exception {
        JenkinsRestHelper helper = new JenkinsRestHelper(jenkins.url(), "admin", "secret", false);
        assertEquals("FAILURE",
                helper.getJenkinsJobStatusForBuildNumber(jenkins.url() + "/job/deploy/", "2").getResult());
        // The queue item URL resolves to the number of the build it started.
        assertEquals(3, helper.getJenkinsJobBuildNumber(jenkins.url() + "/queue/item/7/"));
    }

    @Test
    public void globalizesHostsAndRefusesUrlsWithoutHttp() {
        // The non-ASCII host becomes its ASCII punycode form while scheme, port and path are kept.
        assertEquals("http://xn--bcher-kva.example:8080/api/json",
                UrlGlobalizer.globalize("http://bücher.example:8080/api/json"));
        try {
            new JenkinsRestHelper("ftp://jenkins.example/", "admin", "secret", false);
            fail("only http:// and https:// are taken");
        }
        catch (RuntimeException e) {
            // The message quotes the refused URL.
            assertEquals("Missing HTTP protocol in server URL: ftp://jenkins.example/", e.getMessage());
        }
    }
}
