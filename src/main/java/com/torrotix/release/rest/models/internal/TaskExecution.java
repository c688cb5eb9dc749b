/*
 * Client-side model of a task execution for REST tests. Public fields mirror the server's JSON,
 * and @JsonReadOnly marks the ones that are only received. Fluent methods store enum-backed values
 * as strings and return this for chaining. Action methods send RestAssured requests to URLs built
 * from path(id) and return this without reloading, so local fields stay stale until get() is
 * called. Methods that change prerequisites, or that save an existing record, return get()
 * instead, which is a copy fetched from the server.
 */
package com.torrotix.release.rest.models.internal;

import static com.jayway.restassured.RestAssured.given;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.torrotix.release.rest.framework.JsonReadOnly;

import java.util.ArrayList;
import java.util.List;

public class TaskExecution extends Task<TaskExecution> {

	/**
	 * Holds a Status constant name such as "EXECUTING", as written by status(); the next three
	 * fields store Result, ExternalResult and ExternalStatus names in the same way.
	 */
	public String status;
	public String result;
	public String externalResult;
	public String externalStatus;
	public TaskExecutionUpdate[] taskUpdates;
	
	// Read only
	@JsonReadOnly
	public Boolean isReady;
	@JsonReadOnly
	public Long lastRefresh; 
	@JsonReadOnly
	public Boolean syncProperties;
	@JsonReadOnly
	public Boolean isApplicable;
	@JsonReadOnly
	public TaskExecution[] prerequisites;
	@JsonReadOnly
	public CheckpointExecution checkpointExecution;
	@JsonReadOnly
	public Long startTimeActual;
	@JsonReadOnly
	public Long startTimePlanned;
	@JsonReadOnly
	public Long startTimeEstimated;
	@JsonReadOnly
	public Long endTimeActual;

	// CONSTRUCTORS
	public TaskExecution() {
		super();
		// Base resource path read by the inherited path() and path(id) URL builders that the
		// requests in this class use.
		path = "/taskExecutions/";
	}
	
	// STATUS ENUM CLASS
	public enum Status {
		PLANNED,
		OPEN,
		EXECUTING,
		CLOSED;
	}
	
	// EXTERNAL STATUS ENUM CLASS
	public enum ExternalStatus {
		PLANNED,
		OPEN,
		EXECUTING,
		CLOSED;
	}
	
	// RESULT ENUM CLASS
	public enum Result {
		SUCCESS,
		FAILURE,
		SKIPPED,
		NOT_APPLICABLE;
	}
	
	// EXTERNAL RESULT ENUM CLASS
	public enum ExternalResult {
		NONE,
		SUCCEEDED,
		CANCELED,
		FAULTED;	
	}
	
	/**
	 * A null result counts as succeeded, so only a non-null result other than "SUCCESS" gives
	 * false.
	 */
	public boolean isSucceded(){
		if(result!=null){
			return result.equals(Result.SUCCESS.toString());
		}else{
			return true;
		}
	}
	
	public TaskExecution setStatus(Status status){
		return status(status);
	}
	
	public TaskExecution status(Status status) {
		// Stores the enum's name; a null argument throws NullPointerException here, and the set...
		// delegates share that behaviour.
		this.status = status.toString();
		return this;
	}
	
	public TaskExecution taskUpdates(TaskExecutionUpdate[] taskUpdate){
		this.taskUpdates = taskUpdate;
		return this;
	}

	public TaskExecution setTaskUpdate(TaskExecutionUpdate[] taskUpdate){
		return taskUpdates(taskUpdate);
	}
	
	public TaskExecutionUpdate[] getTaskUpdates(){
		return taskUpdates;
	}
	
	public TaskExecution setResult(Result result) {
		return result(result);
	}
	
	public TaskExecution result(Result result) {
		this.result = result.toString();
		return this;
	}
	
	public TaskExecution externalResult(ExternalResult externalResult) {
		this.externalResult = externalResult.toString();
		return this;
	}
	
	public TaskExecution setExternalResult(ExternalResult externalResult){
		return externalResult(externalResult);
	}
	
	public TaskExecution externalStatus(ExternalStatus externalStatus) {
		this.externalStatus = externalStatus.toString();
		return this;
	}
	
	public TaskExecution setExternalStatus(ExternalStatus externalStatus) {
		return this.externalStatus(externalStatus);
	}
	
	public String getExternalResult() {
		return externalResult;
	}
	
	public String getExternalStatus() {
		return externalStatus;
	}
	
	public TaskExecution addPrerequisites(TaskExecution... tasks) {
		// By default the prerequisite POST is expected to return HTTP 200.
		return addPrerequisites(200,tasks);
	}
	
	public TaskExecution addPrerequisites(int statusCode,TaskExecution... tasks) {
		// Builds a JSON array of prerequisite ids; for example, tasks with ids "t1" and "t2" give
		// ["t1","t2"].
		JsonArray jArray = new JsonArray();
		for(TaskExecution task : tasks) {
			jArray.add(new JsonPrimitive(task.getId()));
		}
		String json = jArray.toString();
		
		given()
			.body(json)
			.expect()
				.statusCode(statusCode)
			.post(path(id)+"/prerequisites");
		
		// Reloads from the server so the returned object shows the new prerequisites; RestAssured
		// throws before this line if the status code differs.
		return get();
	}
	
	public TaskExecution removePrerequisites(TaskExecution... tasks) {
		JsonArray jArray = new JsonArray();
		for(TaskExecution task : tasks) {
			jArray.add(new JsonPrimitive(task.getId()));
		}
		String json = jArray.toString();
		
		// No status code is asserted here, so a rejected DELETE shows only in the reloaded fields.
		given()
			.body(json)
			.delete(path(id)+"/prerequisites");
		
		return get();
	}
	
	public TaskExecution claim() {
		// Neither the response nor the local fields are checked or refreshed; the other action
		// methods below work the same way, except startExpectForbidden.
		given()
			.put(path(id)+"/claim");
		return this;
	}
	
	public TaskExecution start() {
		given()
			.put(path(id)+"/start");
		return this;
	}
	
	public TaskExecution startExpectForbidden() {
		// Passes only if the server refuses the start with 403.
		given().expect().statusCode(403).when().put(path(id)+"/start");
		return this;
	}
	
	public TaskExecution startOverride() {
		given()
			.put(path(id)+"/startOverride");
		return this;
	}
	
	public TaskExecution complete() {
		given()
			.put(path(id)+"/complete");
		return this;
	}
	
	public TaskExecution completeOverride() {
		given()
			.put(path(id)+"/completeOverride");
		return this;
	}
	
	public TaskExecution skip() {
		given()
			.put(path(id)+"/skip");
		return this;
	}
	
	public TaskExecution skipOverride() {
		given()
			.put(path(id)+"/skipOverride");
		return this;
	}
	
	public TaskExecution reopen() {
		given()
			.put(path(id)+"/reopen");
		return this;
	}
	
	public TaskExecution fail() {
		given()
			.put(path(id)+"/fail");
		return this;
	}
	
	public TaskExecution failOverride() {
		given()
			.put(path(id)+"/failOverride");
		return this;
	}
	
	public TaskExecution[] getAllExecutingForProvider(String integrationProviderId){
		// Passes given() through query before the request; the URL is the base path followed
		// directly by the provider id, and the JSON reply is mapped with Gson.
		Response response = query.apply(given())
		.expect()
		.contentType(ContentType.JSON)
		.when()
		.get(path()+integrationProviderId+"/allExecutingTasks");
		return response.as(TaskExecution[].class, ObjectMapperType.GSON);
	}

	public TaskExecution[] saveExecutingTasks(TaskExecution[] executingTasks){
		Response response = query.apply(given())
				.body(executingTasks, ObjectMapperType.GSON)
				.expect()
				.statusCode(200)
				.when()
				.put(path()+"updateExecutingTasks");
		return response.as(arrayClass(), ObjectMapperType.GSON);
	}

	@Override
	public TaskExecution save() {
		log.debug("save()");
		// A new record (null id) is POSTed and this object is returned; an existing one is PUT and
		// then re-read, so the server's copy is returned.
		if (id == null) {
			post();
		}
		else {
			put();
			return get();
		}
		return this;
	}
	
	public TaskExecution addToSegmentExpectingStatus(SegmentExecution segment, int status){ // status is the desired status code: 200, 404, etc.
		// Records the segment's current task ids so the task that the POST adds can be found
		// afterwards by difference.
		List<String> taskIds = new ArrayList<String>();
		for(TaskExecution oldTask : segment.tasks){
			taskIds.add(oldTask.id);
		}

		given()
			.expect()
			.statusCode(status)
		.when()
			.post(segment.path(segment.id) + "/tasks/"+this.id);
		
		segment = segment.get();
		TaskExecution[] newTasks = segment.tasks;
		// If the reloaded segment has more tasks, this object takes the id of the first task not
		// seen before; for example, old ids [a,b] and new ids [a,b,c] set id to c. Otherwise id is
		// left unchanged.
		if(newTasks.length>taskIds.size()){
			for(TaskExecution newTask : newTasks){
				if(!taskIds.contains(newTask.id)){
					this.id = newTask.id;
					return this;
				}				
			}
		}
		return this;
	}

}
