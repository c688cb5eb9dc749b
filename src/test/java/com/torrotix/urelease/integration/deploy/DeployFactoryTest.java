/*
 * Runs DeployFactory against a DeployServerStandIn loaded from deploy-server.json, started on a
 * free port before each test and stopped after it. The tests read the factory's listings, check
 * how a wrong token surfaces, submit and annotate an application process request, and move
 * statuses between versions and snapshots. Results are read back through the factory or a raw
 * Rester, and the id constants are the ids the tests expect in that data file.
 */
package com.torrotix.urelease.integration.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.stubs.DeployServerStandIn;
import com.torrotix.stubs.StandIn;
import com.torrotix.urelease.integration.models.UDApplication;
import com.torrotix.urelease.integration.models.UDApplicationEnvironment;
import com.torrotix.urelease.integration.models.UDApplicationProcess;
import com.torrotix.urelease.integration.models.UDApplicationProcessRequest;
import com.torrotix.urelease.integration.models.UDComponent;
import com.torrotix.urelease.integration.models.UDSnapshot;
import com.torrotix.urelease.integration.models.UDStatus;
import com.torrotix.urelease.integration.models.UDVersion;
import com.torrotix.urelease.rest.Rester;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DeployFactoryTest {
    private static final String DATA = "src/test/resources/deploy-server.json";
    private static final String APP = "00000000-0000-0000-0000-0000000000a1";
    private static final String ENV = "00000000-0000-0000-0000-0000000000e1";
    private static final String PROCESS = "00000000-0000-0000-0000-0000000000f1";
    private static final String V1 = "00000000-0000-0000-0000-0000000000b1";
    private static final String V2 = "00000000-0000-0000-0000-0000000000b2";
    private static final String SNAPSHOT = "00000000-0000-0000-0000-000000000051";
    private StandIn deploy;
    private DeployFactory factory;

    @Before
    public void startDeploy() throws Exception {
        // start() returns the StandIn, so url() gives the base that the factory and the raw Rester
        // calls use.
        deploy = new DeployServerStandIn(0, DeployServerStandIn.data(DATA)).start();
        factory = new DeployFactory(deploy.url(), "tok-1", 0);
    }

    @After
    public void stopDeploy() {
        deploy.stop();
    }

    /**
     * Joins names with commas; an empty list yields an empty string, which is why changesStatuses
     * expects a leading comma.
     */
    private static <T> String names(List<T> items, Function<T, String> name) {
        return items.stream().map(name).collect(Collectors.joining(","));
    }

    @Test
    public void readsTheServersItems() throws Exception {
        // With 0 as the third constructor argument both applications and both component versions
        // come back; compare recent below.
        assertEquals(3, factory.getIntegrationVersion());
        assertTrue(factory.getServerCurrentTime() > 0);
        List<UDApplication> applications = factory.getApplications();
        assertEquals("Shop,Billing", names(applications, UDApplication::getName));
        assertEquals("web,db", names(applications.get(0).getComponents(), UDComponent::getName));
        assertEquals("DEV,PROD", names(factory.getEnvironments(), UDApplicationEnvironment::getName));
        assertEquals(APP, factory.getEnvironments().get(0).getApplicationId());
        assertEquals("Deploy all", names(factory.getApplicationProcesses(), UDApplicationProcess::getName));
        assertEquals("db", names(factory.getApplication(UUID.fromString("00000000-0000-0000-0000-0000000000a2")).getComponents(),
            UDComponent::getName));
        // An unknown application id yields null rather than an exception.
        assertNull(factory.getApplication(UUID.randomUUID()));
        assertEquals("web,db", names(factory.getComponents(), UDComponent::getName));
        UDVersion version = factory.getComponentVersions().get(0);
        assertEquals("1.0 Tested 00000000-0000-0000-0000-0000000000c1",
            version.getName() + " " + names(version.getStatuses(), UDStatus::getName) + " " + version.getComponentId());
        assertEquals(V1, factory.getInventories().get(0).getComponentVersionId());
        UDSnapshot snapshot = factory.getSnapshots().get(0);
        assertEquals("R1 Approved 1.0 " + APP, snapshot.getName() + " " + names(snapshot.getStatuses(), UDStatus::getName) + " "
            + names(snapshot.getVersions(), UDVersion::getName) + " " + snapshot.getApplicationId());
        assertEquals("Approved,Released", names(factory.getAvailableSnapshotStatuses(), UDStatus::getName));

        // With 2000 as the third argument only Billing and version 1.1 come back.
        DeployFactory recent = new DeployFactory(deploy.url(), "tok-1", 2000);
        assertEquals("Billing", names(recent.getApplications(), UDApplication::getName));
        assertEquals("1.1", names(recent.getComponentVersions(), UDVersion::getName));

        // Removing integrationVersion from the data makes the factory report 1.
        JSONObject older = DeployServerStandIn.data(DATA);
        older.remove("integrationVersion");
        StandIn olderDeploy = new DeployServerStandIn(0, older).start();
        try {
            assertEquals(1, new DeployFactory(olderDeploy.url(), "tok-1", 0).getIntegrationVersion());
        }
        finally {
            olderDeploy.stop();
        }
    }

    @Test
    public void serverErrorsAreNotTakenForData() throws Exception {
        // A wrong token must raise a RuntimeException instead of returning data, both for the
        // version check and for a listing.
        DeployFactory wrongToken = new DeployFactory(deploy.url(), "tok-2", 0);
        assertThrows(RuntimeException.class, wrongToken::getIntegrationVersion);
        assertThrows(RuntimeException.class, wrongToken::getApplications);
    }

    @Test
    public void runsAProcess() throws Exception {
        UDApplicationProcessRequest request = factory.createApplicationProcessRequest(APP, SNAPSHOT, PROCESS, ENV,
            true, "http://release/put", "sd-link", "task-7");
        // Submission returns the request id, which reads back as the external id with state
        // PENDING and the environment's name.
        String id = factory.submitApplicationProcessRequest(request);
        UDApplicationProcessRequest read = factory.getApplicationProcessRequestForId(id);
        assertEquals(id + " PENDING DEV true", read.getExternalId() + " " + read.getState() + " "
            + read.getEnvironmentName() + " " + read.isOnlyChanged());
        // getProcessUrl returns an HTML anchor to the request page on the deploy server, opening
        // in a new tab.
        assertEquals("<a href='" + deploy.url() + "/#applicationProcessRequest/" + id + "' target='_blank'>View Execution</a>",
            factory.getProcessUrl(id));
        // The link is stored as a request property keyed link:Release, and the task id given at
        // creation sits as JSON in the post-deploy-message property; both are read from the raw
        // request with a separate Rester.
        factory.addLinkToApplicationProcessRequest(id, "Release", "http://release/sd");
        JSONObject properties = new JSONObject(new Rester(deploy.url(), "tok-1")
            .getOnUrl("/deploy/applicationProcessRequest/" + id)).getJSONObject("properties");
        assertEquals("http://release/sd", properties.getString("link:Release"));
        assertEquals("task-7", new JSONObject(properties.getString("post-deploy-message")).getString("taskId"));
    }

    @Test
    public void changesStatuses() throws Exception {
        // The new status id must show up as the second version status.
        String id = factory.createStatus("Passed QA", "#00ff00", "QA done", "VERSION");
        assertEquals(id, factory.getAvailableVersionStatuses().get(1).getExternalId().toString());
        factory.addStatusToVersion("Passed QA", V2);
        // Statuses are added and removed by name: the first version loses Tested, the second gains
        // Passed QA, and the snapshot swaps Approved for Released.
        factory.removeStatusFromVersion("Tested", V1);
        factory.addStatusToSnapshot("Released", SNAPSHOT);
        factory.removeStatusFromSnapshot("Approved", SNAPSHOT);
        List<UDVersion> versions = factory.getComponentVersions();
        // The first version now has no status, so its part is empty and the joined text starts
        // with a comma.
        assertEquals(",Passed QA", names(versions.get(0).getStatuses(), UDStatus::getName) + "," + names(versions.get(1).getStatuses(), UDStatus::getName));
        assertEquals("Released", names(factory.getSnapshots().get(0).getStatuses(), UDStatus::getName));
    }
}
