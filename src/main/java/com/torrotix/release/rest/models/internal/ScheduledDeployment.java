/*
 * Models a scheduled deployment as a REST client entity: its public fields are serialized with
 * Gson, and the JsonReadOnly fields are filled from server responses. Instance methods send
 * RestAssured requests to URLs built from path(id) or oldPath(id). These requests change versions,
 * status, task tags, external links, owner and execution state, and mostly return this without
 * reloading any fields. get() and getUpdatedDeployment share the refresh and lastRefresh state,
 * and the second expects a detail-format execution tree to be loaded already. The nested
 * UpdateFormat compares an update-format response against a loaded execution tree. The nested data
 * generator creates releases, reservations, plans, segments and tasks on the server for tests,
 * some of them at random.
 */
package com.torrotix.release.rest.models.internal;

import com.google.common.base.Objects;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.torrotix.release.rest.framework.ClientEntity;
import com.torrotix.release.rest.framework.Clients;
import com.torrotix.release.rest.framework.IncompatibleUCRVersionException;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.NotificationScheme;
import com.torrotix.release.rest.models.RecurringDeployment;
import com.torrotix.release.rest.models.Release;
import com.torrotix.release.rest.models.Role;
import com.torrotix.release.rest.models.Team;
import com.torrotix.release.rest.models.User;
import com.torrotix.release.rest.models.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The self type parameter lets inherited chained calls such as save() yield a ScheduledDeployment,
 * which the data generator below relies on when it returns the result of save() directly.
 */
public class ScheduledDeployment extends ClientEntity<ScheduledDeployment> {

    public String description;
    /**
     * Epoch milliseconds; provisionRandomDeployment subtracts it from the execution's
     * endTimePlanned and divides by 60000 to get the planned span in minutes.
     */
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
    public NotificationScheme notificationScheme;

    public String statusState;
    public String statusText;
    public String notes;
    public String versionId;
    public Boolean deleteEndTimeOverride;

    /**
     * Filled by getExternalLinks() and getTaskTags() on the next line, which overwrite these
     * arrays with the server's lists.
     */
    public DeploymentExternalLink[] externalLinks;
    public TaskTag[] taskTags;



    @JsonReadOnly public String status;
    @JsonReadOnly public String gateStatus;
    @JsonReadOnly public String shortName;
    @JsonReadOnly public String derivedName;
    /**
     * Change counters; getRefreshedCache treats a fetched copy as refreshed only when its matching
     * counter is strictly greater than the value held on this object.
     */
    @JsonReadOnly public Long cacheVersionStructure;
    @JsonReadOnly public Long cacheVersionStatus;
    @JsonReadOnly public User creator;
    @JsonReadOnly public User executingUserId;
    @JsonReadOnly public String executingUser;
    @JsonReadOnly public ScheduledDeploymentVersion[] versions;
    @JsonReadOnly public Boolean projectedVersions;
    @JsonReadOnly public Version[] selectedVersions;
    @JsonReadOnly public Version[] autoSelectedVersions;
    @JsonReadOnly public DeploymentExecution deploymentExecution;
    @JsonReadOnly public Application[] notApplicableApplications;
    @JsonReadOnly public FederatedDeployment[] federatedDeployments;
    @JsonReadOnly public RelatedDeployment relatedDeployment;
    @JsonReadOnly public int version;
    /**
     * Set from the server's update response in getUpdatedDeployment, cleared by get(), and
     * reported by needsRefresh().
     */
    private Boolean refresh = false;
    /**
     * Starts at 0, takes the local clock in get(), then the server's value after
     * getUpdatedDeployment; it is sent back as the lastRefresh request parameter.
     */
    private Long lastRefresh = 0L;
    /**
     * Together with the next field, this allows up to 10 polls in getRefreshedCache, with a 1000
     * ms pause after each failed poll, so about ten seconds of sleeping at most.
     */
    private int defaultWaitTime = 1000;
    private int defaultRetryAttempts = 10;
    
    @JsonReadOnly public Phase[] phases;
    /**
     * Holds the result of the last getUpdate() call.
     */
    public DeploymentExecutionUpdate update;

    /**
     * Pairs each cache counter with the format string used to select it; toString() returns that
     * string, so comparing against toString() or name gives the same result.
     */
    public enum CacheFormats {
        StructureFormat("detailFormat"),
        StatusFormat("updateFormat");
        public final String name;

        private CacheFormats(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Sent to the server through toString(), so the wire values are exactly RED, YELLOW and GREEN.
     */
    public enum StatusState {
        RED,YELLOW,GREEN
    }

    /**
     * Waits until the object has been updated on the server side (getting the value from the "cacheVersion" attribute),
     * but receives and returns the object in the "detailFormat" format only
     * @param format
     * @return The waited-upon object received in the "detailFormat" format
     * @throws InterruptedException
     */
    @Deprecated
    public ScheduledDeployment getRefreshedCache(String format) throws InterruptedException {
        // If format matches neither string, cacheVersion stays 0, neither branch in the loop can
        // return, and all polls run before the final fetch.
        long cacheVersion = 0;
        if(format.equals(CacheFormats.StructureFormat.toString())){
            cacheVersion = cacheVersionStructure;
        }else if (format.equals(CacheFormats.StatusFormat.toString())){
            cacheVersion = cacheVersionStatus;
        }
        // Every poll asks for the detail representation, whichever counter is being watched.
        this.format("detail");
        log.debug("get()");
        // A sleep happens only after a thrown error; a successful fetch whose counter has not
        // advanced is retried at once. Example: watching the status counter at 7, a poll that
        // returns 7 loops immediately, and one that returns 8 is returned.
        for (int i = 0; i < defaultRetryAttempts; i++) {
            try {
                ScheduledDeployment sd = getResponse().as(modelClass(), ObjectMapperType.GSON);
                if (format.equals(CacheFormats.StructureFormat.name)){
                    if (sd.cacheVersionStructure > cacheVersion) {
                        return sd;
                    }
                }else if(format.equals(CacheFormats.StatusFormat.name)){
                    if (sd.cacheVersionStatus > cacheVersion) {
                        return sd;
                    }
                }
            } catch (AssertionError e) {
                Thread.sleep(defaultWaitTime);
            } catch (Exception e) {
                Thread.sleep(defaultWaitTime);
            }
        }
        // After the retries run out, one more fetch is returned without checking its counter, and
        // any failure from it propagates to the caller.
        return getResponse().as(modelClass(), ObjectMapperType.GSON);
    }



    {
        // The instance initializer runs for every instance. path(id) builds URLs from path, and
        // oldPath(id) builds them from the singular oldPath, which excludeApplication and
        // createReleaseVersion use.
        path = "/scheduledDeployments/";
        oldPath = "/scheduledDeployment/";
        writeToOldPath = true;
    }

    public Long getScheduledDate() {
        return scheduledDate;
    }

    public Long getEndTimeOverride() { return endTimeOverride; }

    public DeploymentExecution getDeploymentExecution() {
        return deploymentExecution;
    }

    public String getStatus(){
        return status;
    }

    public Release getRelease(){
        return release;
    }

    public NotificationScheme getNotificationScheme(){
        return notificationScheme;
    }

    /**
     * Unlike the release, phase, environment, role, notes and plan setters, this one and the date
     * setters do not pass the value through handleNull.
     */
    public ScheduledDeployment notificationScheme(NotificationScheme scheme) {
        notificationScheme = scheme;
        return this;
    }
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

    /**
     * handleNull receives the argument and the field name before the field is assigned.
     */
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
    
    public ScheduledDeployment notes(String notes){
        handleNull(notes, "notes");
        this.notes = notes;
        return this;
    }

    public ScheduledDeployment deploymentPlan(DeploymentPlan deploymentPlan) {
        handleNull(deploymentPlan, "deploymentPlan");
        this.deploymentPlan = deploymentPlan;
        return this;
    }

    /**
     * The primitive argument is boxed into the Boolean field, so once this is called the field is
     * never null.
     */
    public ScheduledDeployment deleteEndTimeOverride(boolean deleteEndTimeOverride) {
        this.deleteEndTimeOverride = deleteEndTimeOverride;
        return this;
    }

    public ScheduledDeployment get() {
        // The local time is recorded before the fetch, so the next getUpdatedDeployment sends this
        // moment as lastRefresh; refresh is cleared because the full fetch supersedes any pending
        // flag.
        lastRefresh = System.currentTimeMillis();
        refresh = false;
        return super.get();
    }

    public Response delete() {
        log.debug("delete()");
        // Only this request starts from query.apply(...), so the inherited query customizations
        // apply here; the other requests in this class start from a bare given(). The Response is
        // returned so the caller can inspect the status.
        return query.apply(RestAssured.given()).delete(path(id));
    }

    public ScheduledDeployment addVersion(Version version){
        // Posts to path(id)/version/{versionId}. The response is not inspected and the local
        // versions array is not updated, so call get() to see the change.
        RestAssured.given()
            .post(path(id) + "/version/" + version.id);
        return this;
    }

    public ScheduledDeployment addVersions(Version... versions){
        // Builds a JSON array of version id strings, e.g. ["v1","v2"]; with no arguments, [] is
        // sent.
        JsonArray versionIds = new JsonArray();
        for (Version version : versions) {
            versionIds.add(new JsonPrimitive(version.getId()));
        }

        // One PUT adds all the versions at once; the response is ignored and local fields are left
        // as they are.
        RestAssured.given()
                .body(versionIds.toString())
                .put(path(id)+"/addVersions");
        return this;
    }

    public ScheduledDeployment removeVersion(Version version){
        RestAssured.given()
            .delete(path(id) + "/version/" + version.id);
        return this;
    }

    public ScheduledDeployment removeVersions(Version... versions){
        // Builds the same id array as addVersions, but sends it as the body of a DELETE request.
        JsonArray versionIds = new JsonArray();
        for (Version version : versions) {
            versionIds.add(new JsonPrimitive(version.getId()));
        }

        RestAssured.given()
                .body(versionIds.toString())
                .delete(path(id)+"/removeVersions");
        return this;
    }


    //Method that checks if a given version exists in a scheduled deployment.
    public boolean hasVersion(Version version){
        // Reads only the versions array as last loaded from the server, so it must be non-null.
        // Entries match on the id of their appVersion.
        for (ScheduledDeploymentVersion sdVersion : versions) {
            if(sdVersion.appVersion.id.equals(version.id)){
                return true;
            }
        }
        return false;
    }

    public void updateDeploymentStatus(ScheduledDeployment.StatusState state, String message){
        // Produces a body such as {"statusState":"GREEN","statusText":"message"}.
        JsonObject statusObject = new JsonObject();
        statusObject.addProperty("statusState", state.toString());
        statusObject.addProperty("statusText", message);

        RestAssured.given()
                .body(statusObject.toString())
                .put(path(id)+"/updateStatus");

        //update the local object
        this.statusState = state.toString();
        this.statusText = message;
    }

    public ScheduledDeployment excludeApplication(Version version){
        // Uses the legacy singular path; the version id is placed in the URL and no body is sent.
        RestAssured.given()
            .post(oldPath(id) + "/version/" + version.id +"/exclude");
            return this;
    }

    public ScheduledDeployment createReleaseVersion(String name){
        // PUTs {"name":"<name>"} to oldPath(id)/snapshot, with the name substituted into the
        // literal by String.format.
        RestAssured.given()
            .body(String.format("{\"name\":\"%s\"}",name))
            .put(oldPath(id) + "/snapshot");
        return this;
    }

    public ScheduledDeployment execute(){
        // This, abort and reopen each send a PUT with no body; the local status and execution
        // fields are not refreshed.
        RestAssured.given()
        .put(path(id) + "/execute");

        return this;
    }
    public ScheduledDeployment abort(){
        RestAssured.given()
            .put(path(id)+"/abort");

        return this;
    }
    public ScheduledDeployment reopen(){
        RestAssured.given()
            .put(path(id)+"/reopen");

        return this;
    }

    public ScheduledDeployment taskTags(String... tagIds) {
        // Gson serializes the id array into a JSON array posted to /taskTag, the same endpoint
        // setTaskTags uses with ids taken from TaskTag objects.
        RestAssured.given()
                .body(tagIds, ObjectMapperType.GSON)
                .post(path(id)+"/taskTag");

        return this;
    }

    public ScheduledDeployment addTaskTags(TaskTag tag) {
        JsonObject jobject = new JsonObject();
        // Gson serializes an empty JsonObject as {}, so the tag id in the URL is the only data
        // sent.
        RestAssured.given()
                .body(jobject, ObjectMapperType.GSON)
                .post(path(id)+"/taskTag/" + tag.getId());

        return this;
    }

    public ScheduledDeployment deleteTaskTags(TaskTag tag) {
        RestAssured.given()
                .delete(path(id)+"/taskTag/" + tag.getId());

        return this;
    }
    
    public ScheduledDeployment setTaskTags(TaskTag[] tag) {
    	// Collects the tag ids into a JSON array string, e.g. ["t1","t2"], and posts it to
    	// /taskTag; an empty input array posts [].
    	JsonArray jsonArray=new JsonArray();
    	for(TaskTag t:tag) {
    	jsonArray.add(new JsonPrimitive(t.getId()));
    	}    	
    	String json =jsonArray.toString();
    	RestAssured.given().body(json).post(path(id)+"/taskTag");
    	return this;
    }
    

    public ScheduledDeployment addExternalLink(String link, String name, String description) {
        // The link object is built locally and posted; the externalLinks field is not appended to.
        DeploymentExternalLink externalLink = new DeploymentExternalLink();

        externalLink.link = link;
        externalLink.name = name;
        externalLink.description = description;
        RestAssured.given()
                .body(externalLink, ObjectMapperType.GSON)
                .post(path(id)+"/externalLink/");

        return this;
    }
    
    public DeploymentExternalLink[] getExternalLinks() {
         // Unlike the plain getters, this performs a GET and overwrites the externalLinks field
         // with the parsed array.
         externalLinks  = RestAssured.given()
                 .get(path(id)+"/externalLinks")
                 .as(DeploymentExternalLink[].class, ObjectMapperType.GSON);
         return externalLinks;
    }
    
    
    public TaskTag[] getTaskTags() {
         // Same as getExternalLinks: the field is replaced by the server's current list on each
         // call.
         taskTags  = RestAssured.given()
                 .get(path(id)+"/taskTags")
                 .as(TaskTag[].class, ObjectMapperType.GSON);
         return taskTags;
    }

    public ScheduledDeployment updateExternalLink(String linkId, String link, String name, String description) {
        // Sends link, name and description in full to /externalLink/{linkId}; Gson omits null
        // fields by default, so null arguments are left out of the body.
        DeploymentExternalLink externalLink = new DeploymentExternalLink();

        externalLink.link = link;
        externalLink.name = name;
        externalLink.description = description;
        RestAssured.given()
                .body(externalLink, ObjectMapperType.GSON)
                .put(path(id)+"/externalLink/" + linkId);

        return this;
    }

    public ScheduledDeployment deleteExternalLink(String linkId) {
        // Only the link id in the URL identifies what is removed; no body is sent.
        RestAssured.given()
                .delete(path(id)+"/externalLink/" + linkId);

        return this;
    }
    
    
    
    public User getOwner() {
        
        // Fetched on every call; the result is not stored on this object.
        return RestAssured.given()
                .get(path(id)+"/Owner")
                .as(User.class, ObjectMapperType.GSON);
   }
	
   public User[] getpossibleOwners() {
       // Returns the users from the /Owners endpoint, parsed as an array, without caching.
       return RestAssured.given()
               .get(path(id)+"/Owners")
               .as(User[].class, ObjectMapperType.GSON);
  }
   
   public ScheduledDeployment updateOwner(User user) {
	   // The new owner's id goes in the URL, and the PUT carries no body.
	   RestAssured.given()
               .put(path(id)+"/updateOwner/"+user.getId());
        return this;
   }
    
   public static List<ScheduledDeployment> getDeploymentsForReleasePhaseEnvironment(
           Release r,
           Phase p,
           ReleaseEnvironment e) {

       // Fetches every scheduled deployment with getAll() and filters on the client side where the
       // release, phase and environment ids all match. Order follows getAll(), and the list is
       // empty when nothing matches.
       List<ScheduledDeployment> result = new ArrayList<ScheduledDeployment>();
       for(ScheduledDeployment sd : InternalClients.scheduledDeployment().getAll()) {
           if(sd.release.id.equals(r.id)
                   && sd.phase.id.equals(p.id)
                   && sd.environment.id.equals(e.id)) {
               result.add(sd);
           }
       }
       return result;
   }
   
   public ScheduledDeployment getTiming() throws  IncompatibleUCRVersionException {
       // Reads the deploymentWithTiming representation, which provisionRandomDeployment relies on
       // for endTimePlanned.
       Response res = RestAssured.given().get(path(id)+"/deploymentWithTiming");

       // A 404 is treated as the endpoint being absent and becomes the checked exception; other
       // status codes are not checked before parsing.
       if(res.getStatusCode() == 404)
           throw new IncompatibleUCRVersionException("This endpoint requires IBM TorroTix Release 6.2.2.1 or later");
       
        // The body is parsed into a new object, and this one is left unchanged, so callers
        // reassign, e.g. sd = sd.getTiming().
        return res.as(ScheduledDeployment.class, ObjectMapperType.GSON);   
   }
   
   @Deprecated
   public DeploymentExecutionUpdate getUpdate() {
       // Builds an update client carrying this deployment's id and the entity itself, then fetches
       // the update through it.
       DeploymentExecutionUpdate result = InternalClients.deploymentExecutionUpdate().id(id).scheduledDeployment(this).getUpdate();
       // Also kept in the update field, so a later read of that field returns the last fetched
       // update.
       update = result;
       return result;
   }

   public ScheduledDeployment getUpdatedDeployment() {
       // Precondition: deploymentExecution, with its segments and tasks, must already be loaded in
       // detail format, because only isApplicable is copied from the response onto those objects.
       this.format("update");
       // lastRefresh starts at 0L and is only ever given non-null values, so the parameter is
       // always sent; it is 0 on a first call with no prior get().
       if(lastRefresh != null) {
           this.param("lastRefresh",lastRefresh.toString());
       }
       UpdateFormat update = getResponse().as(UpdateFormat.class, ObjectMapperType.GSON);
       refresh = update.refresh;
       lastRefresh = update.lastRefresh;
       // The update map is expected to hold an entry for each task id in the loaded tree; all
       // other InnerUpdate fields are ignored here.
       for(SegmentExecution segment : deploymentExecution.segments) {
           for(TaskExecution task : segment.tasks) {
               InnerUpdate taskUpdate = update.update.get(task.getId());
               task.isApplicable = taskUpdate.isApplicable;
           }
       }
       // Restores the detail format so later get() calls on this object fetch the detail
       // representation again.
       this.format("detail");
       return this;
   }
   
   public boolean needsRefresh() {
       return refresh;
   }

   public UpdateFormat getUpdateFormat() {
      // A separate request with format=update and no lastRefresh parameter; it does not touch
      // refresh, lastRefresh or the execution tree.
      return RestAssured.given().param("format", "update").get(path(id)).as(UpdateFormat.class, ObjectMapperType.GSON);
   }

   
   
   /**
    * The update map is keyed by entity id. The matches methods descend from deployment to segments
    * to tasks, comparing status at each level and also result for tasks, and stop at the first
    * mismatch.
    */
   public static class UpdateFormat {
      
       public Boolean refresh;
       public long lastRefresh = 0;
       public Map<String,InnerUpdate> update;
       
       /**
        * Looks up the patch by the entity's id; every entity visited by matches must have an entry
        * in the map.
        */
       public InnerUpdate getUpdateFor(ClientEntity<?> fullEntity) {
           return update.get(fullEntity.id);
       }
       
       public boolean matches(TaskExecution task) {
           InnerUpdate patch=getUpdateFor(task);
           // Objects.equal treats two nulls as equal. Example: task status COMPLETE with a null
           // result against a patch with COMPLETE and a null result gives true.
           return Objects.equal(task.status, patch.status) && 
            Objects.equal(task.result, patch.result);
       }
       
       public boolean matches(SegmentExecution segment) {
           InnerUpdate patch=getUpdateFor(segment);
           boolean match = Objects.equal(segment.status, patch.status);
           if(!match) {
               return false;
           }
           // The segment's own status is checked first, then each task in order.
           for(TaskExecution task : segment.tasks) {
               if(!matches(task)) {
                   return false;
               }
           }
           return true;
       }

       public boolean matches(DeploymentExecution deployment) {
           InnerUpdate patch=getUpdateFor(deployment);
           boolean match = Objects.equal(deployment.status, patch.status);
           if(!match) {
               return false;
           }
           // Each segment is checked only after the deployment-level status has matched.
           for(SegmentExecution segment : deployment.segments) {
               if(!matches(segment)) {
                   return false;
               }
           }
           return true;
       }
       
       public boolean matches(ScheduledDeployment sd) {
           // Only the execution tree is compared; the ScheduledDeployment's own fields play no
           // part.
           return matches(sd.deploymentExecution);
       }
   }
   
   /**
    * The per-entity patch from an update response. In this class only status, result and
    * isApplicable are read from it.
    */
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
       public String objectType;
       public Boolean isApplicable;
   }
   

    public static ScheduledDeploymentDataGenerator getDataGenerator() {
        // Returns a new generator on each call; all the data fields shown in the generator are
        // static, so instances share them.
        return new ScheduledDeploymentDataGenerator();
    }
	
    public static class ScheduledDeploymentDataGenerator extends ClientEntity.DataGenerator<ScheduledDeployment> {
    	
    	/**
    	 * Five role names, each mapped to two user display names. provisionRandomDeployment picks
    	 * index (int)(Math.random()*2), so each role needs at least two users, and the map cannot
    	 * be modified.
    	 */
    	public static final Map<String, String[]> rolesToUsers;
        static {
            Map<String, String[]> tempMap = new HashMap<String, String[]>();
            tempMap.put("Release Manager", new String[]{"Alex Demo", "Blake Sample"});
            tempMap.put("DB Admin", new String[]{"Casey Example", "Drew Placeholder"});
            tempMap.put("Operations", new String[]{"Emery Testuser", "Finley Mockup"});
            tempMap.put("Executive", new String[]{"Harper Dummy", "Jesse Sampleton"});
    		tempMap.put("QA Manager", new String[]{"Kai Fixture", "Logan Stub"});
            rolesToUsers = Collections.unmodifiableMap(tempMap);
        }
    	
    	/**
    	 * Nine groups of {task name, role name} rows, indexed by segment number and then task
    	 * index. Every role name here must be a key of rolesToUsers, because
    	 * provisionRandomDeployment looks it up there.
    	 */
    	public final static String[][][] taskNames = {
    			
        {
            {"Send Preliminary Outage Notice", "Release Manager"},
            {"Confirm Go/No-Go", "Executive"},
            {"Update summary and highlight alterations", "Release Manager"},
            {"Verify UCD Snapshot contents", "QA Manager"},
            {"Verify Target Hosts Are Ready", "Operations"},
            {"Verify All QA Sign-offs", "QA Manager"},
            {"Send out deployment roster", "Release Manager"},
            {"Update DataTrack Pro with CCW status", "Release Manager"},
            {"Complete all at-large PDDs", "Release Manager"},
            {"Alert Exec team of readiness", "Release Manager"},
            {"Confirm Business Partner Readiness", "Release Manager"},
            {"Prepare Binaries", "Operations"},
            {"Prepare DB scripts and alert team", "DB Admin"},
            {"Signal RMO Alert", "Release Manager"}
        },
        {
            {"Configure Outage Notice", "Operations"},
            {"Prep re-route", "Operations"},
            {"Prep DNS configuration", "Operations"},
            {"Publish DNS updates", "Operations"},
            {"Alert Datacenter Admin", "Operations"},
            {"Shutdown AQY Proxy", "Operations"},
            {"Disable CQ Monitoring", "Operations"},
            {"Confirm Splash Page - Alert 22C", "Release Manager"},
            {"Halt Enabler Process", "Operations"},
            {"Disable Load Balancer DOS_IP", "Operations"},
            {"Switch RFM Logger to Standby", "QA Manager"},
            {"Halt Traffic Reporting", "QA Manager"},
            {"VA - Reset CDN hit counter", "Operations"},
            {"VA - Prep CDN content", "Operations"},
            {"VA - Restart MMV Edge Server", "Operations"},
        },
        {
            {"Configure Outage Notice", "Operations"},
            {"Prep re-route", "Operations"},
            {"Prep DNS configuration", "Operations"},
            {"Publish DNS updates", "Operations"},
            {"Alert Datacenter Admin", "Operations"},
            {"Shutdown AQY Proxy", "Operations"},
            {"Disable CQ Monitoring", "Operations"},
            {"Confirm Splash Page - Alert 22C", "Operations"},
            {"Halt Enabler Process", "Operations"},
            {"Disable Load Balancer DOS_IP", "Operations"},
            {"Switch RFM Logger to Standby", "QA Manager"},
            {"Halt Traffic Reporting", "QA Manager"},
            {"TX - Reset CDN hit counter", "Operations"},
            {"TX - Prep CDN content", "Operations"},
            {"TX - Restart MMV Edge Server", "Operations"}
        },
        {
            {"Shutdown RN App", "Operations"},
            {"Shutdown RN Job", "Operations"},
            {"Shutdown Enterprise NNC System", "Operations"},
            {"Disable NNC Datafeed", "DB Admin"},
            {"Shutdown DB2 ABQ Instance", "DB Admin"},
            {"Shutdown DB2 ANS Instance", "DB Admin"},
            {"Recycle INT Power", "Operations"},
            {"Shutdown CBB", "Operations"},
            {"Run shutdown_xTBB.sh on Master Host", "Operations"},
            {"Recycle Slave Systems", "Operations"},
            {"Shut off Distribution N Dataspool", "Operations"},
            {"Shutdown SVCS", "Operations"},
            {"Stop DB2 Replication Service", "DB Admin"},
            {"Set eBusiness App on StandBy", "Operations"},
            {"Kill Quartz Job Runner", "Operations"},
        },
        {
            {"Restart DB2 Master service", "DB Admin"},
            {"Restart DB2 Replication", "DB Admin"},
            {"Prepare index.DDL", "DB Admin"},
            {"Prepare quartz-foreign-key.ddl", "DB Admin"},
            {"Execute ucc-seed-data.sql", "DB Admin"},
            {"Run SETS app db update script", "DB Admin"},
            {"Update DB_Version entry", "DB Admin"},
            {"Evaluate ZDT Differential", "QA Manager"},
            {"Execute DB_Batch_TX", "DB Admin"},
            {"Execute DB_Batch_VA", "DB Admin"},
            {"Execute DB_Batch_EU", "DB Admin"},
            {"Verify Schema Correctness", "DB Admin"},
            {"DBA Sign-off", "DB Admin"},
            {"DBA Audit Entry", "DB Admin"},
            {"DBA Alert", "DB Admin"},
        },
        {
            {"Deploy AGG EAR", "Operations"},
            {"Deploy Static Content", "Operations"},
            {"Deploy PILOT Service EAR", "Operations"},
            {"Deploy AuthService Update", "Operations"},
            {"Deploy NEA EAR", "Operations"},
            {"Deploy NEA Static", "Operations"},
            {"Update CDN Content - VA", "Operations"},
            {"Update CDN Content - TX", "Operations"},
            {"Update CDN Content - EU", "Operations"},
            {"Deploy MG with Cleared Cache", "Operations"},
            {"Recycle AGG Cached Regristry", "Operations"},
            {"Deploy Batched eBilling Script", "Operations"},
            {"Deploy Batched Image", "Operations"},
            {"Update IVP Runner", "Operations"},
            {"Deploy new Quartz Job Definitions", "Operations"},
        },
        {
            {"Trigger Datacenter Startup Proc - VA", "Operations"},
            {"Trigger Datacenter Startup Proc - TX", "Operations"},
            {"Trigger Datacenter Startup Proc - EU", "Operations"},
            {"Startup AGG Cache", "Operations"},
            {"Startup CBB Service", "Operations"},
            {"Start RN App", "Operations"},
            {"Start RN Job", "Operations"},
            {"Startup Enterprise NNC System", "Operations"},
            {"Enable NNC Datafeed", "Operations"},
            {"Start DB2 ABQ Instance", "DB Admin"},
            {"Start DB2 ANS Instance", "DB Admin"},
            {"Start Quartz Job Runner", "DB Admin"},
            {"Run startup_xTBB.sh on Master Host", "Operations"},
            {"Start DB2 Replication Service", "DB Admin"},
            {"Set eBusiness App to Active", "Operations"},
        },
        {
            {"Trigger Datacenter Startup Proc - VA", "Operations"},
            {"Trigger Datacenter Startup Proc - TX", "Operations"},
            {"Trigger Datacenter Startup Proc - EU", "Operations"},
            {"Startup AGG Cache", "Operations"},
            {"Startup CBB Service", "Operations"},
            {"Start RN App", "Operations"},
            {"Start RN Job", "Operations"},
            {"Startup Enterprise NNC System", "Operations"},
            {"Enable NNC Datafeed", "DB Admin"},
            {"Start DB2 ABQ Instance", "DB Admin"},
            {"Start DB2 ANS Instance", "DB Admin"},
            {"Start Quartz Job Runner", "Operations"},
            {"Run startup_xTBB.sh on Master Host", "Operations"},
            {"Start DB2 Replication Service", "DB Admin"},
            {"Set eBusiness App to Active", "Operations"},
        },
        {
            {"Enable Monitoring - Verify Response", "Operations"},
            {"Startup AQY Proxy - Verify Routing", "Operations"},
            {"Enable Traffic Reporting", "Operations"},
            {"Verify eBilling Service", "QA Manager"},
            {"Verify eBusiness App -TX", "QA Manager"},
            {"Verify eBusiness App -VA", "QA Manager"},
            {"Publish Stability Analysis", "Release Manager"},
            {"Run PILOT System acceptance tests", "QA Manager"},
            {"Alert Management of post deployment CritSit Findings", "Release Manager"}
        },
        };
    	
    	public ScheduledDeployment provisionSimpleDeployment(Release release, ReleaseEnvironment env) {
    		// The overloads delegate with a null application and then a null phase index.
    		return provisionSimpleDeployment(release,env,null);
    	}
        public ScheduledDeployment provisionSimpleDeployment(Release release, ReleaseEnvironment env, Application app){
            return provisionSimpleDeployment(release, env, app, null);
        }
        
        public ScheduledDeployment provisionSimpleDeployment(Release release, ReleaseEnvironment env, Application app, Integer phaseIndex) {
            //ensure the release has at least one phase
            if (release.get().phases.length == 0) {
                throw new RuntimeException("The Release must have at least one phase to use provisionSimpleDeployment");
            }

    		//add application if one is given
            if(app != null) {
                // The application is added to the release only when one is given.
                release.addApplication(app);
            }

    		//select the first phase if none is provided
            Phase phase = (phaseIndex == null) ? release.phases[0] : release.phases[phaseIndex];
            //reserve environment
    		Clients.environmentReservation().startDate(946702800000l)
    			.endDate(4102462800000l)
    			.environment(env)
    			.phase(phase)
    			.save();

    		// The deployment takes the chosen phase's deployment plan and is saved in one step.
    		return InternalClients.scheduledDeployment()
                .release(release)
                .phase(phase)
                .environment(env)
                .deploymentPlan(phase.deploymentPlan)
                .scheduledDate(1402517280000L)
                .save();
    	}

        public ScheduledDeployment provisionSimpleDeployment(String newReleaseName, ReleaseEnvironment env, String newAppName) {
    		return provisionSimpleDeployment(newReleaseName, env, newAppName, null);
    	}

        public ScheduledDeployment provisionSimpleDeployment(
                String newReleaseName,
                ReleaseEnvironment env,
                String newAppName,
                Integer phaseIndex) {
            // 32 × 86,400,000 ms per day = 2,764,800,000 ms.
            Long oneMonth = 2764800000L; // 32 days
            // Every call creates a new release, with a target date 32 days ahead, and a new
            // application bound to env and the sample team, then delegates with both.
            return provisionSimpleDeployment(
                    Clients.release().defaults()
                            .targetDate(System.currentTimeMillis() + oneMonth)
                            .name(newReleaseName)
                            .save(),
                    env,
                    Clients.application().name(newAppName).releaseEnvironments(env).teams(Team.SAMPLE_TEAM).save(),
                    phaseIndex);
        }

        public ScheduledDeployment provisionSimpleDeploymentWithVersion(
                String newReleaseName,
                ReleaseEnvironment env,
                String newAppName,
                String newVersionName) {
            ScheduledDeployment sd = provisionSimpleDeployment(newReleaseName, env, newAppName);
            // The new version is attached to the first child of the release's baseApplication, so
            // that structure must be loaded on sd.release.
            return sd.addVersion(Clients.version().name(newVersionName).application(sd.release.baseApplication.children[0]).save());
        }
    	
    	public ScheduledDeployment provisionSimpleDeploymentWithVersion(Release release, ReleaseEnvironment env, Application app, Version version){
    		// Delegates to provisionSimpleDeployment and then adds the given version, which is
    		// already saved, to the result.
    		return provisionSimpleDeployment(release, env, app).addVersion(version);
    	}
    	
    	public ScheduledDeployment provisionSimpleDeploymentWithSegmentsAndTasks(String newReleaseName, ReleaseEnvironment env, String newAppName, int numSegments, int numTasksPerSegment) {
    		ScheduledDeployment sd = provisionSimpleDeployment(newReleaseName, env, newAppName);
    		// Uses the first application of the freshly fetched release, which the delegated call
    		// created, and gives it a version named "<app name> ver 1".
    		Application app = sd.getRelease().get().getApplications()[0];
    		Version ver = Clients.version().application(app).name(app.getName() + " ver 1").save();
    		sd.addVersion(ver);
    		return addSegmentsAndTasks(sd, app, numSegments, numTasksPerSegment, false);
    		
    	}

        public ScheduledDeployment provisionSimpleDeploymentWithSegmentsAndTasks(Release release, ReleaseEnvironment env, Application app, int numSegments, int numTasksPerSegment) {
            // The given application is attached to the release by the delegated call, and the new
            // tasks are bound to it.
            ScheduledDeployment sd = provisionSimpleDeployment(release, env, app);
            return addSegmentsAndTasks(sd, app, numSegments, numTasksPerSegment, true);
        }
    	
    	
    	public ScheduledDeployment provisionRandomDeployment(Release release, List<ReleaseEnvironment> envs, int numSegments, int numTasksPerSegment) {
    		//build ScheduledDeployment from phase and environment chosen randomly
            
    		
    		Random rand = new Random();
    		// Works on a fresh copy of the release so its phases and applications are current.
    		release = release.get();
    		List<Application> apps = Arrays.asList(release.getApplications());


    		// The release needs at least one phase and envs must be non-empty, because
    		// Random.nextInt(0) throws IllegalArgumentException.
    		int phaseIndex = rand.nextInt(release.getPhases().length);
    		Phase phase = release.phases[phaseIndex];

    		int environmentIndex = rand.nextInt(envs.size());
    		ReleaseEnvironment env = envs.get(environmentIndex);



    		// Uses the same fixed reservation window as provisionSimpleDeployment, so the random
    		// date picked below falls inside it.
    		Clients.environmentReservation().startDate(946702800000l)
    			.endDate(4102462800000l)
    			.environment(env)
    			.phase(phase)
    			.save();

            // A new deployment plan, named with the current millisecond, so repeated runs do not
            // reuse one.
            DeploymentPlan dp = new DeploymentPlan()
                .name("test plan " + System.currentTimeMillis())
                .release(release)
                .save();

    		SegmentPlan previousSegment = null;
            List<SegmentPlan> segs = new ArrayList<SegmentPlan>();
            List<TaskPlan> tasks = new ArrayList<TaskPlan>();
            Map<Integer,List<TaskPlan>> tasksToSeg = new HashMap<Integer,List<TaskPlan>>();
            SegmentPlan seg;

    		for (int i = 0; i < numSegments; i++) {
    			// Plans are built locally and posted in batches below; each then takes the previous
    			// segment as a prerequisite, forming a strict chain once they have ids.
    			seg = InternalClients.segmentPlan().name("Segment " + i).executionPattern("SEQUENTIAL").deploymentPlan(dp);

                segs.add(seg);
                tasksToSeg.put(i,new ArrayList<TaskPlan>());

    			for ( int j=0; j < numTasksPerSegment; j++) {
    				//randomly choose whether task has an application or not
    				int hasApp = rand.nextInt(3);

    				Application taskApp = null;

    				if (hasApp < 2 && apps.size() > 0) {
    					//randomly choose an application to be added to the deployment plan for the given task
    					int appIndex = 0;

    					appIndex = rand.nextInt(apps.size());

    					taskApp = apps.get(appIndex);
    				}
                    // The duration is uniform in 1..20.
                    long duration = rand.nextInt(20)+1;

                    TaskPlan taskPlan = InternalClients.taskPlan()
                        .taskType(Task.TaskType.ManualTask)
                        .executorRoleOrGroup(Role.ADMIN)
                        .name("Task " + j + "Seg " + i)
                        .duration(duration)
                        .application(taskApp);

                    tasks.add(taskPlan);
                    tasksToSeg.get(i).add(taskPlan);
    			}

    		}
            InternalClients.segmentPlan().post(segs,100);
            // Each segment gets its predecessor as a prerequisite. For three segments, 1 depends
            // on 0 and 2 depends on 1, while segment 0 has none.
            for (SegmentPlan segment : segs) {
                if (previousSegment != null) {
                    segment.prerequisites(previousSegment).save();
                }
                previousSegment = segment;
            }
            // The tasks are posted after the segments have been chained, and are attached only
            // afterwards.
            InternalClients.taskPlan().post(tasks,100);

            // The keys are 0..numSegments-1 and match positions in segs, so each task list lands
            // on the segment it was built for.
            for(Integer i : tasksToSeg.keySet()) {
                seg = segs.get(i);
                for(TaskPlan task : tasksToSeg.get(i)) {
                    seg.addTask(task);
                }
            }

    		//set a random date for deployment within one year after 1501732800 (seconds)
    		int randomDate = rand.nextInt(31536001) + 1501732800; //seconds
    		// The cast to long comes before the multiply; 1501732800 × 1000 is far above
    		// Integer.MAX_VALUE (2147483647) and would overflow in int arithmetic.
    		long scheduleDate = (long) randomDate * 1000;
            ScheduledDeployment sd = InternalClients.scheduledDeployment()
                .release(release)
                .phase(phase)
                .environment(env)
                .deploymentPlan(dp)
                .scheduledDate(scheduleDate)
                .save();
            
            List<Version> vers = new ArrayList<Version>();
            
            // Each application is re-fetched and one of its versions is picked at random, so every
            // application needs at least one version, or nextInt(0) throws.
            for( Application app:apps) {
            	app = app.get();
            	int n = rand.nextInt(app.versions.length);
            	vers.add(app.versions[n]);
            }
            
    		// All the chosen versions are added in a single addVersions request.
    		sd.addVersions(vers.toArray(new Version[vers.size()]));

            return sd;
    	}

        private ScheduledDeployment addSegmentsAndTasks(ScheduledDeployment sd, Application app, int numSegments, int numTasksPerSegment, boolean tasksOnApplication) {
            // Reads the plan behind the fetched deployment's execution, then deletes every segment
            // it currently has before building new ones.
            DeploymentPlan dp = sd.get().deploymentExecution.deploymentPlan;

            SegmentPlan[] segs = dp.get().segments;
    		for (int i = 0; i < segs.length; i++) {
    			segs[i].delete();
    		}
    		for (int i = 0; i < numSegments; i++) {
    			// Each segment is PARALLEL and is saved on its own, followed by its manual tasks:
    			// duration 5, executor Role.ADMIN, bound to app.
    			SegmentPlan seg = InternalClients.segmentPlan().name("Segment " + i).executionPattern("PARALLEL").deploymentPlan(dp).save();
    			for ( int j=0; j < numTasksPerSegment; j++) {
    				TaskPlan taskPlan = InternalClients.taskPlan()
                        .taskType(Task.TaskType.ManualTask)
                        .executorRoleOrGroup(Role.ADMIN)
                        .name("Task " + j + "Seg " + i)
                        .duration(5l)
                        .application(app)
                        .save();
                    seg.addTask(taskPlan);
    			}
    		}
            // Returns sd as passed in, without re-fetching.
            return sd;
        }

        /**
         *
         * @param sd Scheduled deployment with environment reservation and versions already added (detail or update format response).
         * @param minDurationMinutes Minimum duration of the deployment.
         * @param approxTasksPerSeg Approximate number of task per segment. Number will be somewhere around that.
         */
        public ScheduledDeployment provisionRandomDeployment(ScheduledDeployment sd, int minDurationMinutes, int minTaskDuration, int maxTaskDuration, int approxTasksPerSeg) {
            // Adds segments until the planned span reaches minDurationMinutes. If the server lacks
            // the timing endpoint, the catch below prints a message and returns null.
            try {
                sd = sd.getTiming();

                // Roles and users are resolved or created by name once, before the loop, and
                // reused for every task.
                Map<String, Role> roleNameToRole = new HashMap<String, Role>();
                Map<String, List<User>> roleNameToUsers = new HashMap<String, List<User>>();
                for (String roleName : rolesToUsers.keySet()) {
                    roleNameToRole.put(roleName, Role.getOrCreateByName(roleName));
                    roleNameToUsers.put(roleName, new ArrayList<User>());
                    for (String userName : rolesToUsers.get(roleName)) {
                        roleNameToUsers.get(roleName).add(User.getOrCreateByName(userName));
                    }
                }
                TaskTag[] potentialTags =
                {
                        TaskTag.getOrCreateByName("Critical Task", "#cc0000"),
                        TaskTag.getOrCreateByName("Networking Task", "#009933"),
                        TaskTag.getOrCreateByName("Communication Task", "#ffcc66"),
                        TaskTag.getOrCreateByName("Exec", "#6600ff"),
                        TaskTag.getOrCreateByName("Operations", "#669999"),
                        TaskTag.getOrCreateByName("Database Admin", "#66ffcc"),
                        TaskTag.getOrCreateByName("Release Management", "#ff6699")
                };

                //The following probabilities correspond to the following Tags (in order): Critical Task, Network Task, Communication Task, Exec, Operations, Database Admin, Release Manager
                Double[] tagsProbability = {0.05, 0.1, 0.15 , 0.1, 0.3, 0.25, 0.35};

                // The plan is taken from a fresh timing read so the new segment plans attach to
                // the deployment's current plan.
                DeploymentPlan dp = sd.getTiming().deploymentExecution.deploymentPlan;

                // All existing execution segments are deleted before the loop, and the timing is
                // read again so the loop condition starts from the emptied plan.
                SegmentExecution[] segs = sd.deploymentExecution.get().segments;
                SegmentPlan seg;
                for (int i = 0; i < segs.length; i++) {
                    segs[i].delete();
                }
                sd = sd.getTiming();

                List<SegmentPlan> preReqSegmentPlans = new ArrayList<SegmentPlan>();

                int segNum = 0;
                // Each segment is PARALLEL with probability 0.5. After the first segment, it has a
                // 0.8 chance to depend on the last segment added to the chain.
                double parallelProb = 0.5;
                double segmentPreqProb = 0.8;

                // Long division truncates toward zero. Example: a span of 5,399,999 ms gives 89
                // minutes, so with minDurationMinutes 90 another segment is added.
                while(((sd.deploymentExecution.endTimePlanned - sd.scheduledDate)/60000) < minDurationMinutes) {

                    //Parallel or sequential flag
                    seg = InternalClients.segmentPlan()
                            .name("Segment " + segNum)
                            .executionPattern(Math.random() < parallelProb? "PARALLEL" : "SEQUENTIAL")
                            .deploymentPlan(dp)
                            .save();

                    //Preequisitie flag
                    if(segNum > 0) {
                        if (Math.random() < segmentPreqProb){
                            // Segments that lose the draw are not added to the chain. Example:
                            // segment 0 is chained, segment 1 loses and has no prerequisite,
                            // segment 2 wins and depends on segment 0.
                            seg.prerequisites(preReqSegmentPlans.get(preReqSegmentPlans.size()-1)).save();
                            preReqSegmentPlans.add(seg);
                        }
                    } else {
                        preReqSegmentPlans.add(seg);
                    }

                    // The factor lies in [0.75, 1.25). Example: approxTasksPerSeg 8 with
                    // Math.random() 0.9 gives 8 × 1.2 = 9.6, truncated to 9.
                    int numTasksInSeg = (int) (approxTasksPerSeg * (1 + (Math.random()-0.5)/2));
                    // A zero or negative count is raised to 1, so every segment gets at least one
                    // task.
                    if(numTasksInSeg<=0){
                        numTasksInSeg=1;
                    }

                    for (int i = 0; i < numTasksInSeg; i++) {
                        // The duration lies in minTaskDuration..maxTaskDuration-1 when max exceeds
                        // min, and equals min when they are equal.
                        Long taskDuration = new Long(minTaskDuration + (int) (Math.random() * (maxTaskDuration-minTaskDuration)));

                        // randomly choose a tag for the task
                        List<TaskTag> tags = new ArrayList<TaskTag>();
                        // Each tag is drawn independently with its own probability, so a task can
                        // have no tags or several.
                        for(int j = 0; j < potentialTags.length;j++) {
                            if(Math.random() < tagsProbability[j]) {
                                tags.add(potentialTags[j]);
                            }
                        }

                        TaskTag[] tagsArray = new TaskTag[tags.size()];
                        for(int j=0; j < tags.size(); j++) {
                            tagsArray[j] = tags.get(j);
                        }


                        // Past the last group, segment numbers map backwards through the groups.
                        // With 9 groups, segNum 9 gives 8, 10 gives 7, 17 gives 0, and 18 gives 8
                        // again.
                        int x = segNum;
                        if(x >= taskNames.length) {
                            x = (taskNames.length-1) - (segNum%taskNames.length);
                        }

                        int y = i;
                        if(y >= taskNames[x].length) {
                            // Task indexes beyond a group's length fall back to a row chosen by
                            // segNum, so every overflowing task in one segment reuses the same
                            // row. Example: the 9-row last group at segNum 8 gives y = 8.
                            y = segNum % taskNames[x].length;
                        }

                        // The role comes from the row, and the user is one of that role's two
                        // users, at index 0 or 1.
                        TaskPlan taskPlan = InternalClients.taskPlan()
                                .taskType(Task.TaskType.ManualTask)
                                .executorRoleOrGroup(roleNameToRole.get(taskNames[x][y][1]))
                                .user(roleNameToUsers.get(taskNames[x][y][1]).get((int)(Math.random()*2)))
                                .name(taskNames[x][y][0])
                                .duration(taskDuration)
                                .taskTags(tagsArray)
                                .save();
                        seg.addTask(taskPlan);
                    }

                    segNum++;

                    // The timing is re-read after each segment so the loop condition sees the new
                    // endTimePlanned. When it is null, the execution cache is invalidated and the
                    // timing is read once more.
                    sd = sd.getTiming();
                    if (sd.deploymentExecution.endTimePlanned == null) {
                        sd.deploymentExecution.invalidateCache();
                        sd = sd.getTiming();
                    }


                }

                return sd;
            }
            catch (IncompatibleUCRVersionException e) {
                // Reports the incompatibility on standard output; the caller receives null instead
                // of a deployment.
                System.out.println("Please run against a higher version of UCR");
                System.out.println(e);
                return null;
            }

        }
    	
    	public ScheduledDeployment provisionSimpleDeploymentWithSegmentsAndTasks(Release release, ReleaseEnvironment env, int numSegments, int numTasksPerSegment) {
    		ScheduledDeployment sd = provisionSimpleDeployment(release, env);
    		// Reads the plan from a full fetch, then pauses 5000 ms; an interruption during the
    		// pause is ignored.
    		DeploymentPlan dp = sd.get().deploymentExecution.deploymentPlan;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {}

    		SegmentPlan[] segs = sd.deploymentExecution.deploymentPlan.get().segments;
    		// Removes every existing segment plan before adding numSegments PARALLEL segments.
    		// Their manual tasks are not bound to any application.
    		for (int i = 0; i < segs.length; i++) {
    			segs[i].delete();
    		}
    		for (int i = 0; i < numSegments; i++) {
    			SegmentPlan seg = InternalClients.segmentPlan().name("Segment " + i).executionPattern("PARALLEL").deploymentPlan(dp).save();
    			for ( int j=0; j < numTasksPerSegment; j++) {
    				TaskPlan taskPlan = InternalClients.taskPlan().taskType(Task.TaskType.ManualTask).executorRoleOrGroup(Role.ADMIN).name("Task " + j + "Seg " + i).duration(5l).save();
    				seg.addTask(taskPlan);
    			}
    		}
    		return sd;
    	}

        public ScheduledDeployment provisionSimpleDeploymentWithSegmentsAndTasksWithSignalsAndWaits(String newReleaseName, ReleaseEnvironment env, String newAppName, int numManualTasksPerSegment, List<CheckpointPlan> plans, boolean firstSegmentSignal) {
            ScheduledDeployment sd = provisionSimpleDeployment(newReleaseName, env, newAppName);

            DeploymentPlan dp = sd.get().deploymentExecution.deploymentPlan;

            // Deletes the existing execution segments, then builds one segment per checkpoint
            // plan.
            SegmentExecution[] segs = sd.deploymentExecution.get().segments;
            for (int i = 0; i < segs.length; i++) {
                segs[i].delete();
            }

            List<TaskPlan> tasks = new ArrayList<TaskPlan>();
            Map<SegmentPlan,List<TaskPlan>> tasksToSegment = new HashMap<SegmentPlan,List<TaskPlan>>();
            List<SegmentPlan> segments = new ArrayList<SegmentPlan>();
            SegmentPlan previousSeg = null;

            for(int i = 0; i < plans.size(); i++) {
                List<TaskPlan> segmentsTasks= new ArrayList<TaskPlan>();
                SegmentPlan seg = InternalClients.segmentPlan().name("Segment " + i).executionPattern("SEQUENTIAL").deploymentPlan(dp);
                segments.add(seg);
                // Each segment gets numManualTasksPerSegment manual tasks, followed by one
                // automated checkpoint task.
                for(int j = 0; j < numManualTasksPerSegment; j++) {

                    TaskPlan taskPlan = InternalClients.taskPlan().taskType(Task.TaskType.ManualTask).executorRoleOrGroup(Role.ADMIN).name("Task " + j + "Seg " + i).duration(5l);
                    tasks.add(taskPlan);

                    segmentsTasks.add(taskPlan);
                }
                // Signal and wait tasks alternate from segment to segment, starting with a signal
                // when the flag is true. Example: three plans with true give Signal 0, Wait 1,
                // Signal 2.
                if (firstSegmentSignal) {
                    TaskPlan tp = InternalClients.taskPlan()
                            .taskType(Task.TaskType.SignalTask)
                            .checkpointPlan(plans.get(i))
                            .automated(true)
                            .name("Signal " + i);
                    firstSegmentSignal = false;
                    tasks.add(tp);

                    segmentsTasks.add(tp);
                } else {
                    TaskPlan tp = InternalClients.taskPlan()
                            .taskType(Task.TaskType.WaitTask)
                            .checkpointPlan(plans.get(i))
                            .automated(true)
                            .name("Wait " + i);
                    firstSegmentSignal = true;
                    tasks.add(tp);

                    segmentsTasks.add(tp);
                }

                tasksToSegment.put(seg,segmentsTasks);
            }

            // Tasks and segments are posted in bulk before the segments are chained and the tasks
            // attached.
            new TaskPlan().post(tasks);
            new SegmentPlan().post(segments);

            // The chaining is the same as in provisionRandomDeployment: each segment depends on
            // the one before it in list order.
            for (SegmentPlan seg : segments) {

                //need to pass prereqs to the seg variable, if there are prereqs
                if (previousSeg != null) {
                    seg.prerequisites(previousSeg).save();
                }
                previousSeg = seg;
            }
            // The HashMap visits segments in no fixed order, but each segment's own tasks are
            // attached in the order they were built.
            for(Map.Entry<SegmentPlan,List<TaskPlan>> entry : tasksToSegment.entrySet()) {
                for(TaskPlan task : entry.getValue()) {
                    entry.getKey().addTask(task);
                }
            }
            return sd;
        }

        @Deprecated
        public ScheduledDeployment provisionSuperDeployment() {

            // Builds a release, an application and version 1.0 on DEV_1, with names carrying the
            // current millisecond so repeated runs create distinct objects.
            ScheduledDeployment sd=provisionSimpleDeploymentWithVersion("Release for Super SD "+System.currentTimeMillis(), ReleaseEnvironment.DEV_1,"App for Super SD "+System.currentTimeMillis(), "1.0");
            
            // The approval template is tied to the release's first phase and is executed by
            // Role.ADMIN.
            ApprovalTemplate appTemp=InternalClients.approvalTemplate().phase(sd.getRelease().get().getPhases()[0]).executorRole(Role.ADMIN).name("Approval for Super Deployment"+System.currentTimeMillis());
            
            appTemp.save();
            
            DeploymentPlan.createSimpleDeploymentPlan("DeploymentPlan_"+System.currentTimeMillis(), sd.get().release, 3, 3);
            
            TaskTag tag=InternalClients.taskTag().name("Tag for Super SD "+System.currentTimeMillis()).color("#000000").save();
            
            // A task plan with the ALWAYS pattern, executed by Role.ADMIN and with updateVersion
            // false, which is added to the first segment of the deployment's own plan below.
            TaskPlan taskPlan1 = InternalClients.taskPlan()
                    .name("Adding task with a Role to Plan")
                    .taskPattern(Task.ExecutionPattern.ALWAYS)
                    .executorRoleOrGroup(Role.ADMIN)
                    .updateVersion(false)
                    .save();
            
            DeploymentPlan tempDp=sd.getRelease().get().phases[0].get().deploymentPlan.get();
            
            DeploymentPlan dp=sd.getDeploymentExecution().get().deploymentPlan.get();
    
            // The deployment's plan must have at least one segment, because index 0 is read
            // directly.
            SegmentPlan seg=dp.segments[0];
            seg.addTask(taskPlan1);
            return sd;
        }
        
        
        public ScheduledDeployment addTaskExecutionToScheduledDeployment(ScheduledDeployment sd, String taskName, Task.TaskType taskType, boolean automated, int segmentIndex){


            // Delegates with a null checkpoint plan.
            return addTaskExecutionWithCheckpointToScheduledDeployment(sd, taskName, taskType, null, automated, segmentIndex);
        }

        public ScheduledDeployment addTaskExecutionWithCheckpointToScheduledDeployment(ScheduledDeployment sd, String taskName, Task.TaskType taskType, CheckpointPlan checkpointPlan, boolean automated, int segmentIndex) {
            // The task execution is saved first, then attached to the chosen segment of the
            // deployment's execution.
            TaskExecution te = InternalClients.taskExecution()
                    .taskType(taskType)
                    .checkpointPlan(checkpointPlan)
                    .automated(automated)
                    .name(taskName)
                    .save();
            return addTaskExecutionToScheduledDeployment(sd, te, segmentIndex);
        }

        public ScheduledDeployment addTaskExecutionToScheduledDeployment(ScheduledDeployment sd, TaskExecution te, int segmentIndex) {
            // Re-fetches sd so the segments array is current; segmentIndex must lie within it. The
            // fetched copy is returned.
            sd = sd.get();
            sd.deploymentExecution.segments[segmentIndex].addTask(te);
            return sd;
        }

        public ScheduledDeployment addTaskExecutionWithCheckpointToScheduledDeploymentViaTaskPlan(ScheduledDeployment sd, String taskName, Task.TaskType taskType, CheckpointPlan checkpointPlan, boolean automated, int segmentIndex) {
            // Saves a task plan and attaches it to the deployment plan's segment rather than to
            // the execution directly.
            TaskPlan tp = InternalClients.taskPlan()
                    .taskType(taskType)
                    .checkpointPlan(checkpointPlan)
                    .automated(automated)
                    .name(taskName)
                    .save();
            return addTaskExecutionToScheduledDeploymentViaTaskPlan(sd, tp, segmentIndex);
        }

        public ScheduledDeployment addTaskExecutionToScheduledDeploymentViaTaskPlan(ScheduledDeployment sd, String taskName, Task.TaskType taskType, boolean automated, int segmentIndex){
            return addTaskExecutionWithCheckpointToScheduledDeploymentViaTaskPlan(sd, taskName, taskType, null, automated, segmentIndex);
        }

        /**
         * Only useful for a ScheduledDeployment that already exists on the server
         * @param sd ScheduledDeployment with deploymentExecution in detail or update format
         * @param tp TaskPlan already configured on the server
         * @return sd: ScheduledDeployment in detail format
         */
        public ScheduledDeployment addTaskExecutionToScheduledDeploymentViaTaskPlan(ScheduledDeployment sd, TaskPlan tp, int segmentIndex) {
            // Fetches the plan behind the execution so its segments are current; segmentIndex must
            // lie within them.
            DeploymentPlan dp = sd.deploymentExecution.deploymentPlan.get();
            dp.segments[segmentIndex].addTask(tp);
            // Returns a fresh detail-format fetch, so the caller sees the execution after the plan
            // change.
            return sd.get();
        }


    }
    

    

}
