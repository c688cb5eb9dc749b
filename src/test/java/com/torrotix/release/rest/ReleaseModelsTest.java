package com.torrotix.release.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jayway.restassured.RestAssured;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.Role;
import com.torrotix.release.rest.models.internal.EnvironmentTag;
import com.torrotix.release.rest.models.internal.InternalClients;
import com.torrotix.release.rest.models.internal.SegmentExecution;
import com.torrotix.release.rest.models.internal.TaskExecution;
import com.torrotix.release.rest.models.internal.TaskExecution.Result;
import com.torrotix.release.rest.models.internal.TaskExecution.Status;
import com.torrotix.release.rest.models.internal.UCDPluginIntegrationProvider;
import com.torrotix.release.rest.models.internal.UCDPluginIntegrationProvider.UCDIntegrationSteps;
import com.torrotix.release.rest.models.internal.UCMobilePluginIntegrationProvider;
import com.torrotix.stubs.ReleaseServerStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs J6-J11 of the Release REST models against the Release server stand-in. */
public class ReleaseModelsTest {
    private ReleaseServerStandIn server;

    @Before
    public void start() throws Exception {
        server = startStandIn();
    }

    /** Starts the stand-in on the seed and points RestAssured at it, as user admin. */
    static ReleaseServerStandIn startStandIn() throws Exception {
        ReleaseServerStandIn server = new ReleaseServerStandIn(0, new String(Files.readAllBytes(
                Paths.get("src/test/resources/release-seed.json")), StandardCharsets.UTF_8));
        server.start();
        RestAssured.baseURI = "http://127.0.0.1";
        RestAssured.port = server.port();
        RestAssured.authentication = RestAssured.preemptive().basic("admin", "secret");
        return server;
    }

    @After
    public void stop() {
        server.stop();
        RestAssured.reset();
    }

    private static TaskExecution task(String name) {
        return InternalClients.taskExecution().name(name).save();
    }

    private static void assertState(TaskExecution task, Status status, Result result) {
        TaskExecution read = task.get();
        assertEquals(status.name(), read.status);
        assertEquals(result == null ? null : result.name(), read.result);
    }

    @Test
    public void j6TaskExecutionLifecycle() {
        TaskExecution task = task("Deploy");
        assertEquals("admin", task.claim().get().userName);
        assertState(task.start(), Status.EXECUTING, null);
        assertState(task.complete(), Status.CLOSED, Result.SUCCESS);
        assertTrue(task.isSucceded());
        assertState(task.reopen(), Status.OPEN, null);
        assertState(task.skip(), Status.CLOSED, Result.SKIPPED);
        assertFalse(task.isSucceded());
        assertState(task.reopen().fail(), Status.CLOSED, Result.FAILURE);
        assertFalse(task.isSucceded());

        TaskExecution blocked = task("After").addPrerequisites(task.reopen());
        blocked.startExpectForbidden();
        assertState(blocked.startOverride(), Status.EXECUTING, null);
        assertState(blocked.completeOverride(), Status.CLOSED, Result.SUCCESS);
        assertState(blocked.skipOverride(), Status.CLOSED, Result.SKIPPED);
        assertState(blocked.failOverride(), Status.CLOSED, Result.FAILURE);
        // On JDK 17 RestAssured's failed expectation arrives wrapped by Groovy, not as an AssertionError.
        assertTrue(assertThrows(Throwable.class, task::startExpectForbidden).getMessage().contains("<403>"));
        assertState(task, Status.EXECUTING, null);
    }

    @Test
    public void j7Prerequisites() {
        TaskExecution first = task("First");
        TaskExecution second = task("Second");
        TaskExecution task = task("Third").addPrerequisites(first, second);
        assertArrayEquals(new String[] {first.id, second.id}, task.prerequisiteIds);
        assertEquals("Second", task.prerequisites[1].name);
        assertArrayEquals(new String[] {second.id}, task.removePrerequisites(first).prerequisiteIds);
    }

    @Test
    public void j8ExecutingTasksOfAProvider() {
        UCDPluginIntegrationProvider deploy = new UCDPluginIntegrationProvider().id("deploy-provider").get();
        TaskExecution running = InternalClients.taskExecution().integrationProvider(deploy).name("Run").save().startOverride();
        InternalClients.taskExecution().integrationProvider(deploy).name("Waiting").save();
        task("Elsewhere").startOverride();

        TaskExecution[] executing = new TaskExecution().getAllExecutingForProvider(deploy.id);
        assertEquals(1, executing.length);
        assertEquals(running.id, executing[0].id);
        executing[0].externalStatus(TaskExecution.ExternalStatus.CLOSED).externalResult(TaskExecution.ExternalResult.SUCCEEDED);
        assertEquals("SUCCEEDED", new TaskExecution().saveExecutingTasks(executing)[0].getExternalResult());
        assertEquals("CLOSED", running.get().getExternalStatus());
    }

    @Test
    public void j9SegmentExecutions() {
        SegmentExecution first = new SegmentExecution().name("Prepare").save();
        SegmentExecution segment = new SegmentExecution().name("Deploy").prerequisites(first).save();
        assertArrayEquals(new String[] {first.id}, segment.get().prerequisiteIds);
        assertEquals("Prepare", segment.prerequisites[0].name);

        segment.addTask(task("Copied")).get();
        TaskExecution added = task("Added");
        String template = added.id;
        added.addToSegmentExpectingStatus(segment, 200);
        assertNotEquals(template, added.id);
        assertEquals(added.id, segment.get().tasks[1].id);
        TaskExecution missing = new TaskExecution().id("missing").addToSegmentExpectingStatus(segment, 404);
        assertEquals("missing", missing.id);
        assertEquals(2, segment.get().tasks.length);

        assertEquals(1, segment.removeTask(0).get().tasks.length);
        assertEquals("Added", segment.tasks[0].name);
        assertEquals("EXECUTING", segment.execute().get().status);
    }

    @Test
    public void j10DeployIntegrationProvider() {
        UCDPluginIntegrationProvider saved = new UCDPluginIntegrationProvider().name("Deploy 2")
                .plugin(InternalClients.plugin().getLatestVersionByName("TorroTix Deploy"))
                .udeployUrl("https://deploy2.example").udeployAdminToken("t0ken").save();
        UCDPluginIntegrationProvider read = new UCDPluginIntegrationProvider().id(saved.id).get();
        assertEquals("https://deploy2.example", read.getUdeployUrl());
        assertEquals("t0ken", read.getUdeployAdminToken());

        UCDPluginIntegrationProvider seeded = new UCDPluginIntegrationProvider().id("deploy-provider");
        assertEquals(12, seeded.numberOfItemsImported(UCDIntegrationSteps.IMPORT_COMPONENTS));
        assertEquals(3.5, seeded.timeOfItemsImported(UCDIntegrationSteps.IMPORT_COMPONENTS), 0);
        assertEquals(40, seeded.numberOfItemsImported(UCDIntegrationSteps.IMPORT_COMP_VERSIONS));
        assertEquals(0.2, seeded.timeOfItemsImported(UCDIntegrationSteps.IMPORT_STATUSES), 0);
    }

    @Test
    public void j11CloudReportingIntegration() {
        UCMobilePluginIntegrationProvider created = UCMobilePluginIntegrationProvider.createAndRegister("Cloud", false);
        assertTrue(created.isUCRRegistered());
        assertEquals("cloud-2", created.plugin.id);
        String token = created.propertyValues.get("ucr_token");

        UCMobilePluginIntegrationProvider reused = UCMobilePluginIntegrationProvider.createAndRegister("Other", true);
        assertEquals(created.id, reused.id);
        assertEquals(token, reused.propertyValues.get("ucr_token"));
        assertFalse(reused.property("ucr_token", "").save().isUCRRegistered());

        UCMobilePluginIntegrationProvider registered = UCMobilePluginIntegrationProvider.createAndRegister("Other", true);
        assertEquals(created.id, registered.id);
        assertTrue(registered.isUCRRegistered());
        assertNotEquals(token, registered.propertyValues.get("ucr_token"));
        assertNotEquals(created.id, UCMobilePluginIntegrationProvider.createAndRegister("Second", false).id);
    }

    /** handleNull sends explicit nulls that clear the server's value; read-only fields stay home. */
    @Test
    public void nullsAreSentAndReadOnlyFieldsAreNot() {
        TaskExecution task = InternalClients.taskExecution().name("Nulls").application(new Application().id("app")).save();
        task.isReady = true;
        JsonObject json = JsonParser.parseString(task.tags((EnvironmentTag[]) null).executorRoleOrGroup(Role.ADMIN).toJson()).getAsJsonObject();
        assertTrue(json.get("tags").isJsonNull() && json.get("tagIds").isJsonNull() && json.get("executorGroup").isJsonNull());
        assertFalse(json.has("isReady") || json.has("prerequisiteIds"));
        assertEquals("e1", JsonParser.parseString(task.tags(new EnvironmentTag().id("e1")).toJson())
                .getAsJsonObject().getAsJsonArray("tagIds").get(0).getAsString());

        task.application(null).save();
        assertNull(new TaskExecution().id(task.id).get().application);
    }
}
