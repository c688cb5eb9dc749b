/*
 * Exercises ScheduledDeployment and its helper models against the Release server started by
 * ReleaseStandInTest, so each save, get and update goes over HTTP. Most tests build their own
 * deployment through deployment(), which fixes environment DEV_1 and the scheduled date DATE. They
 * then chain the model's fluent calls and check both the returned objects and what the server
 * reports back, sometimes read raw through RestAssured.
 */
package com.torrotix.release.rest;

import static com.torrotix.release.rest.framework.ClientEntity.ids;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.framework.Clients;
import com.torrotix.release.rest.framework.IncompatibleUCRVersionException;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.User;
import com.torrotix.release.rest.models.Version;
import com.torrotix.release.rest.models.internal.DeploymentExecutionUpdate;
import com.torrotix.release.rest.models.internal.DeploymentExternalLink;
import com.torrotix.release.rest.models.internal.InternalClients;
import com.torrotix.release.rest.models.internal.Phase;
import com.torrotix.release.rest.models.internal.ReleaseEnvironment;
import com.torrotix.release.rest.models.internal.ScheduledDeployment;
import com.torrotix.release.rest.models.internal.ScheduledDeployment.CacheFormats;
import com.torrotix.release.rest.models.internal.ScheduledDeployment.StatusState;
import com.torrotix.release.rest.models.internal.SegmentExecution;
import com.torrotix.release.rest.models.internal.TaskExecution;
import com.torrotix.release.rest.models.internal.TaskTag;

import org.junit.Test;

/** Jobs J12-J18: scheduled deployments against the Release server stand-in. */
public class ScheduledDeploymentTest extends ReleaseStandInTest {
    /**
     * Scheduled start in epoch milliseconds; j18 derives the planned start and end times from it.
     */
    private static final long DATE = 1402517280000L;

    private static ScheduledDeployment deployment() {
        return InternalClients.scheduledDeployment().environment(ReleaseEnvironment.DEV_1).scheduledDate(DATE).save();
    }

    private static Version version(String name, Application app) {
        return Clients.version().name(name).application(app).save();
    }

    /**
     * Duration is in minutes, as j18 adds minutes times 60000 to DATE; in j18 a task saved with a
     * null app stays applicable when an application is excluded.
     */
    private static TaskExecution task(long minutes, Application app) {
        return InternalClients.taskExecution().name("Task").duration(minutes).application(app).save();
    }

    @Test
    public void j12Versions() {
        ScheduledDeployment sd = deployment();
        Application app = Clients.application().name("App").save();
        Version v1 = version("1", app), v2 = version("2", app), v3 = version("3", app);
        // addVersion and addVersions return the deployment so the calls chain; the three versions
        // are counted after get().
        assertEquals(3, sd.addVersion(v1).addVersions(v2, v3).get().versions.length);
        assertTrue(sd.hasVersion(v2));

        sd.createReleaseVersion("Release 1");
        // createReleaseVersion is checked through the server's raw /releaseVersions list: the
        // first entry must carry the given name and all three version ids.
        JsonObject made = JsonParser.parseString(RestAssured.get("/releaseVersions").asString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Release 1", made.get("name").getAsString());
        assertEquals(3, made.getAsJsonArray("versionIds").size());

        sd.removeVersion(v1).removeVersions(v2).get();
        assertFalse(sd.hasVersion(v1) || sd.hasVersion(v2));
        assertTrue(sd.hasVersion(v3));
        // Excluding by a version lists that version's application under notApplicableApplications.
        assertEquals(app.id, sd.excludeApplication(v3).get().notApplicableApplications[0].id);
    }

    /**
     * Checks the status both on the deployment and on its deploymentExecution, which must agree
     * after each transition.
     */
    private static void assertRun(ScheduledDeployment sd, String status) {
        assertEquals(status, sd.get().status);
        assertEquals(status, sd.deploymentExecution.get().status);
    }

    @Test
    public void j13RunStatusAndDelete() {
        ScheduledDeployment sd = deployment();
        // Walks PLANNED, then execute to EXECUTING, abort to ABORTED and reopen back to EXECUTING;
        // each call returns the deployment so it feeds assertRun directly.
        assertRun(sd, "PLANNED");
        assertRun(sd.execute(), "EXECUTING");
        assertRun(sd.abort(), "ABORTED");
        assertRun(sd.reopen(), "EXECUTING");

        // statusText is set on the local object at once, while statusState and statusText are also
        // checked on a fresh instance read by id, so both reached the server.
        sd.updateDeploymentStatus(StatusState.YELLOW, "Late");
        assertEquals("Late", sd.statusText);
        ScheduledDeployment read = new ScheduledDeployment().id(sd.id).get();
        assertEquals("YELLOW", read.statusState);
        assertEquals("Late", read.statusText);

        // After a 200 on delete, a GET on the deployment's own path must give 404.
        assertEquals(200, sd.delete().getStatusCode());
        assertEquals(404, RestAssured.get(sd.path(sd.id)).getStatusCode());
    }

    @Test
    public void j14TaskTags() {
        ScheduledDeployment sd = deployment();
        TaskTag a = TaskTag.getOrCreateByName("A", "#000000"), b = TaskTag.getOrCreateByName("B", "#ffffff");
        // Tag order follows the calls: set gives a,b; taskTags(b.id) replaces the tags with b
        // alone; addTaskTags appends a after b; deleteTaskTags(b) leaves only a.
        assertArrayEquals(ids(a, b), ids(sd.setTaskTags(new TaskTag[] {a, b}).getTaskTags()));
        assertArrayEquals(ids(b), ids(sd.taskTags(b.id).getTaskTags()));
        assertArrayEquals(ids(b, a), ids(sd.addTaskTags(a).getTaskTags()));
        assertArrayEquals(ids(a), ids(sd.deleteTaskTags(b).getTaskTags()));
    }

    @Test
    public void j15ExternalLinks() {
        ScheduledDeployment sd = deployment();
        // Links come back in the order added, each with an id that the update and delete calls
        // below use.
        DeploymentExternalLink[] links = sd.addExternalLink("http://a.example", "A", "first")
                .addExternalLink("http://b.example", "B", "second").getExternalLinks();
        assertEquals("first", links[0].description);
        sd.updateExternalLink(links[0].id, "http://c.example", "C", "changed");
        assertEquals("http://c.example", sd.getExternalLinks()[0].link);
        // getExternalLinks also refreshes the externalLinks field, so the field shows the changed
        // name.
        assertEquals("C", sd.externalLinks[0].name);
        assertArrayEquals(ids(links[1]), ids(sd.deleteExternalLink(links[0].id).getExternalLinks()));
    }

    @Test
    public void j16Owner() {
        ScheduledDeployment sd = deployment();
        // The owner defaults to admin, the user of the base class credentials, who is also the
        // creator.
        assertEquals("admin", sd.getOwner().name);
        User other = new User().name("Casey").save();
        // Possible owners list the current owner first, then the newly saved user; changing the
        // owner leaves creator as admin.
        assertArrayEquals(new String[] {sd.getOwner().id, other.id}, ids(sd.getpossibleOwners()));
        assertEquals("Casey", sd.updateOwner(other).getOwner().name);
        assertEquals("admin", sd.get().creator.name);
    }

    @Test
    public void j17DeploymentsForReleasePhaseEnvironment() {
        Release r1 = Clients.release().name("R1").save(), r2 = Clients.release().name("R2").save();
        Phase p1 = new Phase().name("QA").save(), p2 = new Phase().name("PROD").save();
        ReleaseEnvironment e1 = ReleaseEnvironment.DEV_1, e2 = new ReleaseEnvironment().name("PROD-1").save();
        ScheduledDeployment[] all = new ScheduledDeployment[5];
        // Rows 0 and 4 share the key r1, p1, DEV_1; each other row differs in exactly one of
        // release, phase or environment, so the lookup must return only deployments 0 and 4, in
        // creation order.
        Object[][] keys = {{r1, p1, e1}, {r2, p1, e1}, {r1, p2, e1}, {r1, p1, e2}, {r1, p1, e1}};
        for (int i = 0; i < keys.length; i++) {
            all[i] = InternalClients.scheduledDeployment().release((Release) keys[i][0]).phase((Phase) keys[i][1])
                    .environment((ReleaseEnvironment) keys[i][2]).save();
        }
        assertArrayEquals(ids(all[0], all[4]), ids(ScheduledDeployment.getDeploymentsForReleasePhaseEnvironment(r1, p1, e1)
                .toArray(new ScheduledDeployment[0])));
    }

    @Test
    public void j18TimingAndUpdates() throws Exception {
        Application app = Clients.application().name("App").save();
        Version version = version("1", app);
        ScheduledDeployment sd = deployment().addVersion(version);
        // First is SEQUENTIAL with tasks of 10 and 20 minutes, 30 in all; Second is PARALLEL with
        // 5 and 15 minutes, so it takes 15, and it lists First as its prerequisite.
        SegmentExecution first = new SegmentExecution().name("First").executionPattern("SEQUENTIAL").scheduledDeployment(sd).save();
        new SegmentExecution().name("Second").executionPattern("PARALLEL").scheduledDeployment(sd).prerequisites(first).save()
                .addTask(task(5, null)).addTask(task(15, null));
        first.addTask(task(10, null)).addTask(task(20, app));

        // Planned end is DATE plus 30 + 15 = 45 minutes; the second task of First starts 10
        // minutes in, after the 10-minute task before it.
        ScheduledDeployment timed = sd.getTiming();
        assertEquals(DATE, (long) timed.deploymentExecution.startTimePlanned);
        assertEquals(DATE + 45 * 60000, (long) timed.deploymentExecution.endTimePlanned);
        assertEquals(DATE + 10 * 60000, (long) timed.deploymentExecution.segments[0].tasks[1].startTimePlanned);

        assertFalse(sd.get().getUpdatedDeployment().needsRefresh());
        assertTrue(sd.deploymentExecution.segments[0].tasks[1].isApplicable);
        // Excluding the version's application turns off only the task bound to App; the local copy
        // reports needsRefresh until getUpdatedDeployment reloads it.
        sd.excludeApplication(version);
        assertFalse(sd.getUpdatedDeployment().deploymentExecution.segments[0].tasks[1].isApplicable);
        assertTrue(sd.deploymentExecution.segments[0].tasks[0].isApplicable);
        assertTrue(sd.needsRefresh());
        assertFalse(sd.getUpdatedDeployment().needsRefresh());

        // The update format matches until something changes: startOverride bumps
        // cacheVersionStatus and adding a task bumps cacheVersionStructure, each read through
        // getRefreshedCache with the matching format name.
        assertTrue(sd.get().getUpdateFormat().matches(sd));
        long status = sd.cacheVersionStatus, structure = sd.cacheVersionStructure;
        sd.deploymentExecution.segments[1].tasks[0].startOverride();
        assertFalse(sd.getUpdateFormat().matches(sd));
        assertTrue(sd.getRefreshedCache(CacheFormats.StatusFormat.name).cacheVersionStatus > status);
        first.addTask(task(1, null));
        assertTrue(sd.getRefreshedCache(CacheFormats.StructureFormat.name).cacheVersionStructure > structure);

        // getUpdate also stores its result in the update field, as the same instance.
        DeploymentExecutionUpdate update = sd.getUpdate();
        assertSame(update, sd.update);
        assertEquals("PLANNED", update.scheduledDeployment.status);

        // Registering a server record with this version through /servers makes getTiming throw
        // IncompatibleUCRVersionException.
        RestAssured.given().body("{\"id\": \"installed\", \"version\": \"6.2.1.9\"}").post("/servers");
        assertThrows(IncompatibleUCRVersionException.class, sd::getTiming);
    }
}
