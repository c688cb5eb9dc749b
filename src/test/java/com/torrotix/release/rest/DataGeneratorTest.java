/*
 * Drives ScheduledDeployment's data generator through its provisioning overloads and reads the
 * results back through the REST clients. Each test builds releases, applications, versions and
 * checkpoints with Clients helpers, hands them to the generator, and then checks the stored
 * phases, reservations, segments, tasks, roles and tags. Segment and task names follow the
 * generator's own patterns, such as "Task 2Seg 1" and "Segment 0". Several checks count or take
 * the first item of a getAll() result, so they rely on the tests not sharing stored data.
 */
package com.torrotix.release.rest;

import static com.torrotix.release.rest.models.internal.ReleaseEnvironment.DEV_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.release.rest.framework.Clients;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.EnvironmentReservation;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.Role;
import com.torrotix.release.rest.models.Team;
import com.torrotix.release.rest.models.User;
import com.torrotix.release.rest.models.Version;
import com.torrotix.release.rest.models.internal.ApprovalTemplate;
import com.torrotix.release.rest.models.internal.CheckpointPlan;
import com.torrotix.release.rest.models.internal.DeploymentPlan;
import com.torrotix.release.rest.models.internal.Phase;
import com.torrotix.release.rest.models.internal.ScheduledDeployment;
import com.torrotix.release.rest.models.internal.ScheduledDeployment.ScheduledDeploymentDataGenerator;
import com.torrotix.release.rest.models.internal.SegmentExecution;
import com.torrotix.release.rest.models.internal.SegmentPlan;
import com.torrotix.release.rest.models.internal.Task;
import com.torrotix.release.rest.models.internal.TaskExecution;
import com.torrotix.release.rest.models.internal.TaskPlan;
import com.torrotix.release.rest.models.internal.TaskTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Jobs J19-J22: ScheduledDeployment's data generator against the Release server stand-in. */
public class DataGeneratorTest extends ReleaseStandInTest {
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own generator.
     */
    private final ScheduledDeploymentDataGenerator generator = ScheduledDeployment.getDataGenerator();

    private static Release release(String name) {
        return Clients.release().defaults().name(name).save();
    }

    private static Application application(String name) {
        // The application gets DEV_1 and the sample team, so it can be deployed to DEV_1 within a
        // release.
        return Clients.application().name(name).releaseEnvironments(DEV_1).teams(Team.SAMPLE_TEAM).save();
    }

    private static SegmentExecution[] segments(ScheduledDeployment sd) {
        // get() reads the deployment from the server again, so the segments reflect what was saved
        // and not the local object.
        return sd.get().deploymentExecution.segments;
    }

    private static String[] names(Task<?>[] tasks) {
        String[] names = new String[tasks.length];
        for (int i = 0; i < tasks.length; i++) {
            names[i] = tasks[i].name;
        }
        return names;
    }

    /** Each segment PARALLEL with tasks "Task jSeg i". */
    private static void assertParallelSegments(ScheduledDeployment sd, int numSegments, int numTasks) {
        SegmentExecution[] segments = segments(sd);
        assertEquals(numSegments, segments.length);
        for (int i = 0; i < numSegments; i++) {
            assertEquals("PARALLEL", segments[i].executionPattern);
            assertEquals(numTasks, segments[i].tasks.length);
            assertEquals("Task " + (numTasks - 1) + "Seg " + i, segments[i].tasks[numTasks - 1].name);
        }
    }

    @Test
    public void j19SimpleDeployments() {
        Release release = release("R1");
        Application app = application("A1");
        // With a final argument of 1 the deployment must land in release.phases[1], the second
        // phase.
        ScheduledDeployment sd = generator.provisionSimpleDeployment(release, DEV_1, app, 1);
        Phase phase = release.phases[1];
        assertEquals(phase.id, sd.phase.id);
        assertEquals(phase.deploymentPlan.id, sd.deploymentExecution.deploymentPlan.id);
        assertEquals("A1", release.applications[0].name);
        // Provisioning must also create a reservation for that phase on DEV_1, and it must be the
        // first one listed.
        EnvironmentReservation reservation = Clients.environmentReservation().getAll()[0];
        assertEquals(phase.id, reservation.phase.id);
        assertEquals(DEV_1.id, reservation.environment.id);
        // The two-argument overload uses the first phase and adds a second reservation.
        assertEquals(release.phases[0].id, generator.provisionSimpleDeployment(release, DEV_1).phase.id);
        assertEquals(2, Clients.environmentReservation().getAll().length);

        Version version = Clients.version().name("1.0").application(app).save();
        assertTrue(generator.provisionSimpleDeploymentWithVersion(release, DEV_1, app, version).get().hasVersion(version));
        // The all-string overload creates the release, the application and the version by name,
        // and its deployment ends up in a phase named "Development".
        ScheduledDeployment made = generator.provisionSimpleDeploymentWithVersion("R2", DEV_1, "A2", "2.0");
        assertEquals("R2", made.release.name);
        assertEquals("Development", made.phase.name);
        Version added = made.get().versions[0].appVersion;
        assertEquals("2.0", added.name);
        assertEquals("A2", added.application.name);

        // Once every phase is deleted, the short overload must refuse with exactly this message.
        for (Phase each : release.get().phases) {
            each.delete();
        }
        assertEquals("The Release must have at least one phase to use provisionSimpleDeployment",
                assertThrows(RuntimeException.class, () -> generator.provisionSimpleDeployment(release, DEV_1)).getMessage());
    }

    @Test
    public void j20SegmentsAndTasks() {
        // The string overload names the version after the application plus " ver 1" and ties each
        // task to that application.
        ScheduledDeployment named = generator.provisionSimpleDeploymentWithSegmentsAndTasks("R", DEV_1, "App", 2, 3);
        assertParallelSegments(named, 2, 3);
        assertEquals("App ver 1", named.versions[0].appVersion.name);
        assertEquals("App", segments(named)[1].tasks[0].application.name);

        Release release = release("R1");
        Application app = application("A1");
        assertParallelSegments(generator.provisionSimpleDeploymentWithSegmentsAndTasks(release, DEV_1, app, 3, 1), 3, 1);
        ScheduledDeployment withoutApp = generator.provisionSimpleDeploymentWithSegmentsAndTasks(release, DEV_1, 1, 2);
        assertParallelSegments(withoutApp, 1, 2);
        // Without an application, tasks run under the ADMIN role.
        assertEquals(Role.ADMIN.id, segments(withoutApp)[0].tasks[1].executorRole.id);

        Application other = application("A2");
        release.addApplication(other);
        // app is listed twice, so it gets two versions and other gets one; the random pick must
        // still reach both applications.
        for (Application each : Arrays.asList(app, other, app)) {
            Clients.version().name(each.name + " v").application(each).save();
        }
        // With 4 segments of 2 tasks each, the plan must form a chain: segment 0 has no
        // prerequisites, and every later segment lists only the one before it.
        ScheduledDeployment random = generator.provisionRandomDeployment(release, Arrays.asList(DEV_1), 4, 2);
        SegmentPlan[] plan = random.get().deploymentExecution.deploymentPlan.get().segments;
        assertEquals(4, plan.length);
        for (int i = 0; i < plan.length; i++) {
            assertEquals(2, plan[i].tasks.length);
            assertArrayEquals(i == 0 ? new String[0] : new String[] {plan[i - 1].id}, plan[i].prerequisiteIds);
        }
        // The execution keeps the plan's chain, so execution segment 3's prerequisite has plan
        // segment 2's name.
        assertEquals(plan[2].name, random.deploymentExecution.segments[3].prerequisites[0].name);
        Set<String> apps = new HashSet<>();
        for (int i = 0; i < random.versions.length; i++) {
            apps.add(random.versions[i].appVersion.application.id);
        }
        assertEquals(new HashSet<>(Arrays.asList(app.id, other.id)), apps);
        // The scheduled date must lie within this fixed inclusive window of epoch milliseconds.
        assertTrue(random.scheduledDate >= 1501732800000L && random.scheduledDate <= 1533268800000L);
    }

    @Test
    public void j21RandomDeploymentOfAMinimumDuration() {
        // The checks below treat 60 as the least span in minutes between scheduled start and
        // planned end (60 * 60000 ms), and 5 and 10 as the range of task durations.
        ScheduledDeployment sd = generator.provisionRandomDeployment(
                generator.provisionSimpleDeployment(release("R"), DEV_1), 60, 5, 10, 3);
        assertTrue(sd.deploymentExecution.endTimePlanned - sd.scheduledDate >= 60 * 60000);
        Set<String> tags = new HashSet<>();
        for (TaskTag tag : new TaskTag().getAll()) {
            tags.add(tag.id);
        }
        // After the call exactly seven distinct tag ids must exist.
        assertEquals(7, tags.size());
        int numSegments = 0;
        for (SegmentExecution segment : segments(sd)) {
            assertEquals("Segment " + numSegments++, segment.name);
            for (TaskExecution task : segment.tasks) {
                String role = task.executorRole.name;
                boolean listed = false;
                // taskNames holds rows of {name, role} pairs, and a task passes only if its name
                // and its executor role match the same pair.
                for (String[][] row : ScheduledDeploymentDataGenerator.taskNames) {
                    for (String[] entry : row) {
                        listed |= entry[0].equals(task.name) && entry[1].equals(role);
                    }
                }
                assertTrue(task.name + " / " + role, listed);
                String user = new User().id(task.userId).get().name;
                // The assigned user, looked up by id, must be one of the users rolesToUsers gives
                // for that role.
                assertTrue(user, Arrays.asList(ScheduledDeploymentDataGenerator.rolesToUsers.get(role)).contains(user));
                // Durations include 5 and stop below 10.
                assertTrue(task.duration >= 5 && task.duration < 10);
                assertTrue(tags.containsAll(Arrays.asList(task.taskTags)));
            }
        }
        assertTrue(numSegments > 0);
        // Six roles must exist after the run.
        assertEquals(6, new Role().getAll().length);
    }

    @Test
    public void j22SignalsAndWaitsSuperDeploymentAndAddedTasks() {
        List<CheckpointPlan> checkpoints = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            checkpoints.add(new CheckpointPlan().name("Check " + i).save());
        }
        // With three checkpoints the generator makes one segment per checkpoint. Each has one
        // ordinary task plus a checkpoint task: Wait at even indexes and Signal at odd ones, so
        // Wait 0, Signal 1, Wait 2.
        SegmentExecution[] segments = segments(generator.provisionSimpleDeploymentWithSegmentsAndTasksWithSignalsAndWaits(
                "R", DEV_1, "App", 1, checkpoints, false));
        assertEquals(3, segments.length);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new String[] {"Task 0Seg " + i, (i % 2 == 0 ? "Wait " : "Signal ") + i}, names(segments[i].tasks));
            assertEquals(checkpoints.get(i).id, segments[i].tasks[1].checkpointPlan.id);
            // The segments form a chain: segment 0 has no prerequisite and each later one has one,
            // so segment 2 depends on "Segment 1".
            assertEquals(i == 0 ? 0 : 1, segments[i].prerequisites.length);
        }
        assertEquals("Segment 1", segments[2].prerequisites[0].name);

        ScheduledDeployment sd = generator.provisionSuperDeployment();
        // The super deployment must create an approval on its release's first phase, executed by
        // ADMIN.
        ApprovalTemplate approval = new ApprovalTemplate().getAll()[0];
        assertEquals(sd.release.phases[0].id, approval.phase.id);
        assertEquals(Role.ADMIN.id, approval.executorRole.id);
        DeploymentPlan plan = null;
        // The loop keeps the last plan whose name starts with "DeploymentPlan_"; if there were
        // none, plan would stay null and the next line would throw.
        for (DeploymentPlan each : new DeploymentPlan().getAll()) {
            plan = each.name.startsWith("DeploymentPlan_") ? each : plan;
        }
        assertEquals(3, plan.segments.length);
        assertEquals(3, plan.segments[2].tasks.length);
        assertTrue(new TaskTag().getAll()[0].name.startsWith("Tag for Super SD"));
        TaskPlan roleTask = sd.deploymentExecution.deploymentPlan.get().segments[0].tasks[0];
        assertEquals("Adding task with a Role to Plan", roleTask.name);
        assertEquals(Role.ADMIN.id, roleTask.executorRole.id);

        // The final argument picks the segment index and the boolean is the automated flag. The
        // assertions below show Direct and Planned (index 1) in segment 1, and Signal and Wait
        // (index 0) appended to segment 0 after its existing task.
        generator.addTaskExecutionToScheduledDeployment(sd, "Direct", Task.TaskType.ManualTask, false, 1);
        generator.addTaskExecutionWithCheckpointToScheduledDeployment(sd, "Signal", Task.TaskType.SignalTask, checkpoints.get(0), true, 0);
        generator.addTaskExecutionToScheduledDeploymentViaTaskPlan(sd, "Planned", Task.TaskType.ManualTask, false, 1);
        // Only the last call's result is kept, and the later assertions show it holds all four
        // additions.
        sd = generator.addTaskExecutionWithCheckpointToScheduledDeploymentViaTaskPlan(sd, "Wait", Task.TaskType.WaitTask, checkpoints.get(1), true, 0);
        assertArrayEquals(new String[] {"Adding task with a Role to Plan", "Signal", "Wait"}, names(sd.deploymentExecution.segments[0].tasks));
        assertArrayEquals(new String[] {"Direct", "Planned"}, names(sd.deploymentExecution.segments[1].tasks));
        TaskExecution wait = sd.deploymentExecution.segments[0].tasks[2];
        assertEquals(Task.TaskType.WaitTask, wait.taskType);
        assertEquals(checkpoints.get(1).id, wait.checkpointPlan.id);
        assertTrue(wait.automated);
    }
}
