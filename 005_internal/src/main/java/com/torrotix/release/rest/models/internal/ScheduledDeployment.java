package com.torrotix.release.rest.models.internal;

import com.google.common.base.Objects;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.torrotix.release.rest.framework.ClientEntity;
import com.torrotix.release.rest.framework.Clients;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.RecurringDeployment;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.Role;
import com.torrotix.release.rest.models.Team;
import com.torrotix.release.rest.models.User;
import com.torrotix.release.rest.models.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScheduledDeployment extends ClientEntity<ScheduledDeployment> {
    public String description;
    public Long scheduledDate;
    public Long endTimeOverride;
    public Long completionTimeOverride;

    public Release release;
    public Phase phase;
    public ReleaseEnvironment environment;
    public Role role;
    public ApprovalSet approval;
    public DeploymentPlan deploymentPlan;
    public RecurringDeployment rule;

    public Boolean autoPickVersions;
    public Boolean autoStart;
    public Boolean autoManualTaskNotification;
    public Boolean regexPattern;
    public String pattern;
    public String versionId;

    public Boolean deleteEndTimeOverride;

    // readonly
    @JsonReadOnly public String status;
    @JsonReadOnly public String gateStatus;
    @JsonReadOnly public String shortName;
    @JsonReadOnly public String derivedName;
    @JsonReadOnly public User creator;
    @JsonReadOnly public User executingUserId;
    @JsonReadOnly public String executingUser;

    @JsonReadOnly public Version[] versions;
    @JsonReadOnly public Boolean projectedVersions;
    @JsonReadOnly public Version[] selectedVersions;
    @JsonReadOnly public Version[] autoSelectedVersions;

    @JsonReadOnly public DeploymentExecution deploymentExecution;
    @JsonReadOnly public Application[] notApplicableApplications;
    @JsonReadOnly public FederatedDeployment[] federatedDeployments;
    @JsonReadOnly public Phase[] phases;

    public DeploymentExecutionUpdate update;

    {
        // Reads and saves use the plural path, while the action calls below (versions, snapshot,
        // execute, abort, reopen) are built on the singular oldPath.
        path = "/scheduledDeployments/";
        oldPath = "/scheduledDeployment/";
        // Writes go to the singular path when this flag is set.
        writeToOldPath = true;
    }
    
    public ScheduledDeployment() {

    }

    public Long getScheduledDate() {
        return scheduledDate;
    }

    public Long getEndTimeOverride() {
        return endTimeOverride;
    }

    public DeploymentExecution getDeploymentExecution() {
        return deploymentExecution;
    }


    public String getStatus() {
        return status;
    }

    public Release getRelease() {
        return release;
    }

    /**
     * Times here are epoch milliseconds, as in the fixed dates used by the data generator below.
     */
    public ScheduledDeployment scheduledDate(Long scheduledDate) {
        this.scheduledDate = scheduledDate;
        return this;
    }

    public ScheduledDeployment endTimeOverride(Long endTimeOverride) {
        this.endTimeOverride = endTimeOverride;
        return this;
    }

    public ScheduledDeployment completionTimeOverride(Long completionTimeOverride) {
        this.completionTimeOverride = completionTimeOverride;
        return this;
    }

    public ScheduledDeployment release(Release release) {
        handleNull(release, "release");
        this.release = release;
        return this;
    }

    public ScheduledDeployment phase(Phase phase) {
        handleNull(phase, "phase");
        this.phase = phase;
        return this;
    }

    public ScheduledDeployment environment(ReleaseEnvironment environment) {
        handleNull(environment, "environment");
        this.environment = environment;
        return this;
    }

    public ScheduledDeployment role(Role role) {
        handleNull(role, "role");
        this.role = role;
        return this;
    }

    public ScheduledDeployment deploymentPlan(DeploymentPlan deploymentPlan) {
        handleNull(deploymentPlan, "deploymentPlan");
        this.deploymentPlan = deploymentPlan;
        return this;
    }

    /**
     * Sends a request to drop an existing end time override instead of setting a new one.
     */
    public ScheduledDeployment deleteEndTimeOverride(boolean deleteEndTimeOverride) {
        this.deleteEndTimeOverride = deleteEndTimeOverride;
        return this;
    }

    public ScheduledDeployment addVersion(Version version) {
        // Sends the request at once and returns this object unchanged; call get() afterwards to
        // see the new versions list. Requires id to be set, so save the deployment first.
        RestAssured.given().post(oldPath(id) + "/version/" + version.id);
        return this;
    }

    public ScheduledDeployment removeVersion(Version version) {
        RestAssured.given().delete(oldPath(id) + "/version/" + version.id);
        return this;
    }

    public ScheduledDeployment excludeApplication(Version version) {
        RestAssured.given().post(oldPath(id) + "/version/" + version.id + "/exclude");
        return this;
    }

    public ScheduledDeployment createReleaseVersion(String name) {
        // The name goes into the JSON body unescaped, so a name containing a quote or backslash
        // produces invalid JSON.
        RestAssured.given().body(String.format("{\"name\":\"%s\"}", name)).put(oldPath(id) + "/snapshot");
        return this;
    }

    public ScheduledDeployment execute() {
        RestAssured.given().put(oldPath(id) + "/execute");
        return this;
    }

    public ScheduledDeployment abort() {
        RestAssured.given().put(oldPath(id) + "/abort");
        return this;
    }

    public ScheduledDeployment reopen() {
        RestAssured.given().put(oldPath(id) + "/reopen");
        return this;
    }

    /**
     * Fetches every scheduled deployment and filters on the client, so the cost grows with the
     * total count. A deployment with no release, phase or environment throws NullPointerException
     * here.
     */
    public static List<ScheduledDeployment> getDeploymentsForReleasePhaseEnvironment(Release r, Phase p, ReleaseEnvironment e){
        List<ScheduledDeployment> result = new ArrayList<>();
        for(ScheduledDeployment sd : InternalClients.scheduledDeployment().getAll()) {
            if(sd.release.id.equals(r.id) && sd.phase.id.equals(p.id) && sd.environment.id.equals(e.id)){
                result.add(sd);
            }
        }

        return result;
    }

    @Deprecated
    public DeploymentExecutionUpdate getUpdate(){
        // Also keeps the result in the update field, so a later read of that field returns the
        // last fetched update.
        DeploymentExecutionUpdate result = InternalClients.deploymentExecutionUpdate().id(id).scheduledDeployment(this).getUpdate();
        update = result;
        return result;
    }

    public UpdateFormat getUpdateFormat(){
        // Asks the server for the compact "update" view of this deployment and parses it with Gson
        // rather than the default mapper.
        return ((Response) RestAssured.given().param("format", "update").get("/scheduledDeployments/" + id)).as(UpdateFormat.class, ObjectMapperType.GSON);
    }

    /**
     * Compact status patch keyed by entity id, used to check that a full entity's status agrees
     * with the update view.
     */
    public static class UpdateFormat {
        public Boolean refresh;
        public Map<String, InnerUpdate> update;

        public InnerUpdate getUpdateFor(ClientEntity<?> fullEntity){
            // Returns null when the update has no entry for that id; the matches methods below
            // then throw NullPointerException.
            return update.get(fullEntity.id);
        }

        public boolean matches(TaskExecution task){
            InnerUpdate patch = getUpdateFor(task);
            // Guava Objects.equal treats two nulls as equal, so a missing status on both sides
            // counts as a match.
            return Objects.equal(task.status, patch.status) &&
                    Objects.equal(task.result, patch.result);
        }

        public boolean matches(SegmentExecution segment){
            InnerUpdate patch = getUpdateFor(segment);
            // The segment's own status is compared first, and its tasks are only walked when it
            // matches.
            boolean match = Objects.equal(segment.status, patch.status);
            if(!match) return false;

            for(TaskExecution task : segment.tasks){
                if(!matches(task)) return false;
            }
            return true;
        }

        public boolean matches(DeploymentExecution deployment){
            InnerUpdate patch = getUpdateFor(deployment);
            boolean match = Objects.equal(deployment.status, patch.status);
            if(!match) return false;

            // Checks are recursive: deployment, then each segment, then each task, stopping at the
            // first mismatch.
            for(SegmentExecution segment : deployment.segments){
                if(!matches(segment)) return false;
            }
            return true;
        }

        public boolean matches(ScheduledDeployment sd){
            // Delegates to the execution, so the deployment must have been fetched with its
            // deploymentExecution filled in.
            return matches(sd.deploymentExecution);
        }
    }

    public static class InnerUpdate {
        public Long lastRefresh;
        public String name;
        public Long startTimePlanned;
        public Long startTimeEstimated;
        public Long startTimeActual;
        public Long endTimePlanned;
        public Long endTimeEstimated;
        public Long endTimeActual;
        public Long durationPlanned;
        public Long durationRemaining;
        public String status;
        public String result;
        public Boolean belongsToCurrentUser;
        public Boolean isReady;
        public String userId;
        public String userName;
    }

    public static ScheduledDeploymentDataGenerator getDataGenerator() {
        return new ScheduledDeploymentDataGenerator();
    }

    public static class ScheduledDeploymentDataGenerator extends DataGenerator<ScheduledDeployment> {

        public ScheduledDeployment provisionSimpleDeployment(Release release, ReleaseEnvironment env) {
            return provisionSimpleDeployment(release, env, null);
        }

        public ScheduledDeployment provisionSimpleDeployment(Release release, ReleaseEnvironment env, Application app) {
            // get() refreshes the release from the server, so phases reflects saved state rather
            // than local edits.
            if(release.get().phases.length == 0) throw new RuntimeException("The Release must have at least one phase to use provisionSimpleDeployment");
            if(app != null) release.addApplication(app);

            // The reservation spans 2000 to 2100, so any scheduled date in between falls inside
            // the environment's booking for the first phase.
            Clients.environmentReservation()
                    .startDate(946702800000l) // 1 January 2000
                    .endDate(4102462800000l)  // 1 January 2100
                    .environment(env)
                    .phase(release.phases[0])
                    .save();

            // Always schedules in the first phase, using that phase's deployment plan.
            return InternalClients.scheduledDeployment()
                    .release(release)
                    .phase(release.phases[0])
                    .environment(env)
                    .deploymentPlan(release.phases[0].deploymentPlan)
                    .scheduledDate(1402517280000l)
                    .save();
        }

        public ScheduledDeployment provisionSimpleDeployment(String newReleaseName, ReleaseEnvironment env, String newAppName) {
            // 2764800000 ms is 32 days (32 × 86,400,000).
            Long oneMonth = 2764800000l;
            return provisionSimpleDeployment( Clients.release().defaults()
                                                    .targetDate(System.currentTimeMillis() + oneMonth)
                                                    .name(newReleaseName).save(),
                                              env,
                                              Clients.application().name(newAppName).releaseEnvironments(env).teams(Team.SAMPLE_TEAM).save() );
        }

        public ScheduledDeployment provisionSimpleDeploymentWithVersion(String newReleaseName, ReleaseEnvironment env, String newAppName, String newVersionName) {
            ScheduledDeployment sd = provisionSimpleDeployment(newReleaseName, env, newAppName);
            // Uses the first child of the release's base application, which is the app added just
            // above when the release starts with no other applications.
            return sd.addVersion( Clients.version().name(newVersionName).application(sd.release.baseApplication.children[0]).save() );
        }
        
        public ScheduledDeployment provisionSimpleDeploymentWithVersion(Release release, ReleaseEnvironment env, Application app, Version version) {
            return provisionSimpleDeployment(release, env, app).addVersion( version );
        }
        
        @Deprecated
        public ScheduledDeployment provisionSuperDeployment() {
            ScheduledDeployment sd = provisionSimpleDeploymentWithVersion("Release for Super SD " + System.currentTimeMillis(), ReleaseEnvironment.DEV_1, "App for Super SD " + System.currentTimeMillis(), "1.0");
            InternalClients.approvalTemplate().phaseId( sd.getRelease().get().getPhases()[0].getId() ).executorRoleId( Role.ADMIN.id ).name( "Approval for Super Deployment" + System.currentTimeMillis() ).save();
            // The plan is created for the fresh release with 3 and 3 as the size arguments.
            DeploymentPlan.createSimpleDeploymentPlan( "DeploymentPlan_" + System.currentTimeMillis(), sd.get().release, 3, 3 );
            TaskTag tag = InternalClients.taskTag().name( "Tag for Super SD " + System.currentTimeMillis() ).color( "#000000" ).save();
            TaskPlan taskPlan1 = InternalClients.taskPlan().name("Adding task with a Role to Plan").taskPattern(Task.ExecutionPattern.ALWAYS).executorRoleOrGroup(Role.ADMIN).updateVersion(false).save();

            DeploymentPlan plan = sd.getRelease().get().phases[0].get().deploymentPlan.get();
            // Adds the role-based task plan to the first segment of the execution's plan, which
            // the executeion must already have.
            sd.getDeploymentExecution().get().deploymentPlan.get().segments[0].addTask( taskPlan1 );
            return sd;
        }
    }
}
