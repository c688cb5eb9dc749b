package com.torrotix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the Release server's REST API, as the models of parts 004-006 call it: an
 * in-memory JSON document store with one collection per model path ("/taskExecutions/"; the
 * singular old paths such as "/scheduledDeployment/" write to the same collection), generic
 * create (POST of an object or an array), read, list, update (PUT merges the fields sent; an
 * explicit null clears one), delete, and the relations and actions the models call.
 * <p>
 * The seed (a JSON object) holds the starting documents by collection, such as the installed
 * "plugins" and "integrationProviders", and under "defaults" the fields a new document of a
 * collection starts with. Every answer comes from what was seeded or sent.
 * <p>
 * An action is registered under "METHOD collection/name" for URLs collection/{id}/name/args...
 * (or collection/name without an id); later actions are added the same way.
 */
public class ReleaseServerStandIn extends StandIn {

    /** A refused request, answered with its status code. */
    protected static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request as an action sees it. */
    protected static class Call {
        public String method;
        public String collection;
        public String id;
        public List<String> args;
        public JsonElement body;
        public Map<String, String> query = new HashMap<>();
        public String user;
    }

    protected interface Action {
        JsonElement run(Call call);
    }

    /** What a read of a document shows: the stored fields plus relations. */
    protected interface View {
        JsonObject show(JsonObject doc, Call call);
    }

    protected final Map<String, Map<String, JsonObject>> collections = new HashMap<>();
    protected final Map<String, Action> actions = new HashMap<>();
    protected final Map<String, View> views = new HashMap<>();
    protected final JsonObject defaults;

    public ReleaseServerStandIn(int port, String seed) throws IOException {
        super(port);
        JsonObject data = seed == null ? new JsonObject() : JsonParser.parseString(seed).getAsJsonObject();
        JsonElement given = data.remove("defaults");
        defaults = given == null ? new JsonObject() : given.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            for (JsonElement doc : entry.getValue().getAsJsonArray()) {
                store(entry.getKey()).put(id(doc.getAsJsonObject()), doc.getAsJsonObject());
            }
        }
        taskActions();
        segmentActions();
        pluginActions();
        dataGeneratorActions();
        taskPlanActions();
    }

    public static void main(String[] args) throws Exception {
        String seed = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : null;
        ReleaseServerStandIn server = new ReleaseServerStandIn(Integer.parseInt(args[0]), seed);
        server.start();
        System.out.println("Release server stand-in at " + server.url());
        Thread.currentThread().join();
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws Exception {
        List<String> parts = new ArrayList<>();
        for (String part : exchange.getRequestURI().getPath().split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        Call call = new Call();
        String method = exchange.getRequestMethod();
        call.method = method;
        call.collection = parts.isEmpty() ? "" : collectionOf(parts.get(0));
        String text = body(exchange);
        call.body = text.trim().isEmpty() ? null : JsonParser.parseString(text);
        call.user = user(exchange);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            call.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Action action = null;
        if (parts.size() >= 3) {
            action = actions.get(method + " " + call.collection + "/" + parts.get(2));
            call.id = parts.get(1);
            call.args = parts.subList(3, parts.size());
        }
        if (action == null && parts.size() == 2) {
            action = actions.get(method + " " + call.collection + "/" + parts.get(1));
            call.args = new ArrayList<>();
        }
        if (action == null) {
            call.id = parts.size() == 2 ? parts.get(1) : null;
            action = parts.size() <= 2 ? this::generic : c -> {
                throw new Refused(404, "No such resource");
            };
        }
        try {
            JsonElement result = action.run(call);
            respond(exchange, 200, result == null ? null : result.toString(), "application/json");
        }
        catch (Refused refused) {
            respond(exchange, refused.status, refused.getMessage(), "text/plain");
        }
    }

    /** Create, read, list, update and delete of any collection. */
    private JsonElement generic(Call call) {
        String request = call.method + (call.id == null ? "" : " id");
        if (request.equals("GET")) {
            JsonArray all = new JsonArray();
            for (JsonObject doc : store(call.collection).values()) {
                all.add(view(call, doc));
            }
            return all;
        }
        if (request.equals("POST")) {
            if (call.body.isJsonArray()) {
                JsonArray created = new JsonArray();
                for (JsonElement sent : call.body.getAsJsonArray()) {
                    created.add(view(call, create(call.collection, sent.getAsJsonObject())));
                }
                return created;
            }
            return view(call, create(call.collection, call.body.getAsJsonObject()));
        }
        JsonObject doc = doc(call.collection, call.id);
        if (request.equals("PUT id")) {
            merge(doc, call.body.getAsJsonObject());
        }
        else if (request.equals("DELETE id")) {
            store(call.collection).remove(call.id);
            return null;
        }
        else if (!request.equals("GET id")) {
            throw new Refused(405, call.method + " not allowed here");
        }
        return view(call, doc);
    }

    /** "scheduledDeployment" and "scheduledDeployments" name the same collection. */
    protected static String collectionOf(String pathName) {
        return pathName.endsWith("s") ? pathName : pathName + "s";
    }

    protected Map<String, JsonObject> store(String collection) {
        return collections.computeIfAbsent(collectionOf(collection), c -> new LinkedHashMap<>());
    }

    /** @return the stored document, or a 404 refusal */
    protected JsonObject doc(String collection, String id) {
        JsonObject doc = store(collection).get(id);
        if (doc == null) {
            throw new Refused(404, "No " + collection + " " + id);
        }
        return doc;
    }

    /** Stores a new document: the collection's defaults, then the fields sent; a new id if none. */
    protected JsonObject create(String collection, JsonObject sent) {
        JsonElement start = defaults.get(collectionOf(collection));
        JsonObject doc = start == null ? new JsonObject() : start.getAsJsonObject().deepCopy();
        merge(doc, sent);
        if (!doc.has("id")) {
            doc.addProperty("id", UUID.randomUUID().toString());
        }
        store(collection).put(id(doc), doc);
        return doc;
    }

    protected static void merge(JsonObject doc, JsonObject sent) {
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            if (field.getValue().isJsonNull()) {
                doc.remove(field.getKey());
            }
            else {
                doc.add(field.getKey(), field.getValue().deepCopy());
            }
        }
    }

    protected JsonObject view(Call call, JsonObject doc) {
        View view = views.get(call.collection);
        return view == null ? doc.deepCopy() : view.show(doc.deepCopy(), call);
    }

    /** Shows under field the stored documents whose ids the doc lists under idsField. */
    protected JsonObject expand(JsonObject doc, String field, String idsField, String collection) {
        JsonArray related = new JsonArray();
        for (String id : strings(doc.get(idsField))) {
            related.add(doc(collection, id).deepCopy());
        }
        doc.add(field, related);
        return doc;
    }

    protected static String id(JsonObject doc) {
        return doc.get("id").getAsString();
    }

    protected static String string(JsonObject doc, String field) {
        JsonElement value = doc.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    protected static List<String> strings(JsonElement array) {
        List<String> values = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement value : array.getAsJsonArray()) {
                values.add(value.getAsString());
            }
        }
        return values;
    }

    protected static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /** The user name of the request's basic credentials, or null. */
    private static String user(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
    }

    // ---- task executions: lifecycle, prerequisites, executing tasks of a provider

    private void taskActions() {
        views.put("taskExecutions", (task, call) -> expand(task, "prerequisites", "prerequisiteIds", "taskExecutions"));
        actions.put("PUT taskExecutions/claim", this::claimTask);
        actions.put("PUT taskExecutions/start", c -> moveTask(c, false, "EXECUTING", null));
        actions.put("PUT taskExecutions/startOverride", c -> moveTask(c, true, "EXECUTING", null));
        actions.put("PUT taskExecutions/complete", c -> moveTask(c, false, "CLOSED", "SUCCESS"));
        actions.put("PUT taskExecutions/completeOverride", c -> moveTask(c, true, "CLOSED", "SUCCESS"));
        actions.put("PUT taskExecutions/skip", c -> moveTask(c, false, "CLOSED", "SKIPPED"));
        actions.put("PUT taskExecutions/skipOverride", c -> moveTask(c, true, "CLOSED", "SKIPPED"));
        actions.put("PUT taskExecutions/fail", c -> moveTask(c, false, "CLOSED", "FAILURE"));
        actions.put("PUT taskExecutions/failOverride", c -> moveTask(c, true, "CLOSED", "FAILURE"));
        actions.put("PUT taskExecutions/reopen", c -> moveTask(c, true, "OPEN", null));
        actions.put("POST taskExecutions/prerequisites", c -> prerequisites(c, true));
        actions.put("DELETE taskExecutions/prerequisites", c -> prerequisites(c, false));
        actions.put("GET taskExecutions/allExecutingTasks", this::executingTasks);
        actions.put("PUT taskExecutions/updateExecutingTasks", this::updateExecutingTasks);
    }

    private JsonElement claimTask(Call call) {
        if (call.user == null) {
            throw new Refused(401, "Claiming needs a user");
        }
        JsonObject task = doc(call.collection, call.id);
        task.addProperty("userName", call.user);
        return view(call, task);
    }

    /**
     * Without override a task moves only when all its prerequisites are closed, and starts only
     * when open; a refusal is a 403.
     */
    private JsonElement moveTask(Call call, boolean override, String status, String result) {
        JsonObject task = doc(call.collection, call.id);
        if (!override) {
            for (String prerequisite : strings(task.get("prerequisiteIds"))) {
                if (!"CLOSED".equals(string(doc(call.collection, prerequisite), "status"))) {
                    throw new Refused(403, "Prerequisite " + prerequisite + " is not closed");
                }
            }
            if (status.equals("EXECUTING") && !"OPEN".equals(string(task, "status"))) {
                throw new Refused(403, "Only an open task starts");
            }
        }
        task.addProperty("status", status);
        task.remove("result");
        if (result != null) {
            task.addProperty("result", result);
        }
        return view(call, task);
    }

    private JsonElement prerequisites(Call call, boolean add) {
        JsonObject task = doc(call.collection, call.id);
        List<String> ids = strings(task.get("prerequisiteIds"));
        for (String id : strings(call.body)) {
            doc(call.collection, id);
            ids.remove(id);
            if (add) {
                ids.add(id);
            }
        }
        task.add("prerequisiteIds", array(ids));
        return view(call, task);
    }

    /** The executing tasks whose integration provider has the id given in the URL. */
    private JsonElement executingTasks(Call call) {
        JsonArray tasks = new JsonArray();
        for (JsonObject task : store(call.collection).values()) {
            JsonElement provider = task.get("integrationProvider");
            if ("EXECUTING".equals(string(task, "status")) && provider != null && provider.isJsonObject()
                    && call.id.equals(string(provider.getAsJsonObject(), "id"))) {
                tasks.add(view(call, task));
            }
        }
        return tasks;
    }

    private JsonElement updateExecutingTasks(Call call) {
        JsonArray updated = new JsonArray();
        for (JsonElement sent : call.body.getAsJsonArray()) {
            JsonObject task = doc(call.collection, id(sent.getAsJsonObject()));
            merge(task, sent.getAsJsonObject());
            updated.add(view(call, task));
        }
        return updated;
    }

    // ---- segment executions: their tasks, prerequisites and start

    private void segmentActions() {
        views.put("segmentExecutions", (segment, call) -> expand(expand(segment, "tasks", "taskIds", "taskExecutions"),
                "prerequisites", "prerequisiteIds", "segmentExecutions"));
        actions.put("POST segmentExecutions/tasks", this::addSegmentTask);
        actions.put("DELETE segmentExecutions/tasks", this::removeSegmentTask);
        actions.put("PUT segmentExecutions/execute", this::executeSegment);
    }

    /** The segment gets a new task execution copied from the one named in the URL. */
    private JsonElement addSegmentTask(Call call) {
        JsonObject segment = doc(call.collection, call.id);
        JsonObject copy = doc("taskExecutions", call.args.get(0)).deepCopy();
        copy.remove("id");
        List<String> taskIds = strings(segment.get("taskIds"));
        taskIds.add(id(create("taskExecutions", copy)));
        segment.add("taskIds", array(taskIds));
        return view(call, segment);
    }

    private JsonElement removeSegmentTask(Call call) {
        JsonObject segment = doc(call.collection, call.id);
        List<String> taskIds = strings(segment.get("taskIds"));
        if (!taskIds.remove(call.args.get(0))) {
            throw new Refused(404, "No such task in the segment");
        }
        segment.add("taskIds", array(taskIds));
        store("taskExecutions").remove(call.args.get(0));
        return view(call, segment);
    }

    private JsonElement executeSegment(Call call) {
        JsonObject segment = doc(call.collection, call.id);
        segment.addProperty("status", "EXECUTING");
        return view(call, segment);
    }

    // ---- plugins: running a plugin's step for an integration provider

    private void pluginActions() {
        actions.put("PUT integrationProviders/runPluginStep", this::runPluginStep);
    }

    /**
     * Runs the step of the installed plugin (seeded with its "steps"): each property the step
     * "sets" gets a new value, as a token the service behind the plugin would issue.
     */
    private JsonElement runPluginStep(Call call) {
        JsonObject provider = doc(call.collection, call.id);
        JsonObject plugin = doc("plugins", call.query.get("pluginId"));
        for (JsonElement step : plugin.getAsJsonArray("steps")) {
            if (call.args.get(0).equals(string(step.getAsJsonObject(), "name"))) {
                if (!provider.has("propertyValues")) {
                    provider.add("propertyValues", new JsonObject());
                }
                for (String property : strings(step.getAsJsonObject().get("sets"))) {
                    provider.getAsJsonObject("propertyValues").addProperty(property, UUID.randomUUID().toString());
                }
                return view(call, provider);
            }
        }
        throw new Refused(404, "No step " + call.args.get(0));
    }

    // ---- task plans: the sync of an integration's plans

    private void taskPlanActions() {
        actions.put("PUT taskPlans/sync", this::syncTaskPlans);
    }

    /** Creates or updates each plan sent, found by its integration provider and external id. */
    private JsonElement syncTaskPlans(Call call) {
        JsonArray synced = new JsonArray();
        for (JsonElement sent : call.body.getAsJsonArray()) {
            JsonObject plan = sent.getAsJsonObject();
            JsonObject stored = null;
            for (JsonObject doc : store(call.collection).values()) {
                if (provider(doc).equals(provider(plan)) && plan.get("externalId").equals(doc.get("externalId"))) {
                    stored = doc;
                }
            }
            if (stored == null) {
                stored = create(call.collection, plan);
            }
            else {
                merge(stored, plan);
            }
            synced.add(view(call, stored));
        }
        return synced;
    }

    private static String provider(JsonObject doc) {
        JsonElement provider = doc.get("integrationProvider");
        return provider == null || !provider.isJsonObject() ? "" : String.valueOf(string(provider.getAsJsonObject(), "id"));
    }

    // ---- the data generator's calls: releases with phases, plans and applications; scheduled
    // deployments with versions and an execution that follows the plan, with planned times

    private void dataGeneratorActions() {
        views.put("releases", (release, call) -> showRelease(release));
        views.put("applications", (application, call) -> showApplication(application));
        views.put("deploymentPlans", (plan, call) -> showPlan(plan));
        views.put("segmentPlans", (segment, call) -> expand(segment, "tasks", "taskIds", "taskPlans"));
        views.put("deploymentExecutions", this::showExecution);
        views.put("scheduledDeployments", this::showDeployment);
        actions.put("POST releases/applications", c -> link(c, "applicationIds", "applications", c.args));
        actions.put("POST segmentPlans/tasks", c -> link(c, "taskIds", "taskPlans", c.args));
        actions.put("POST scheduledDeployments/version", c -> link(c, "versionIds", "versions", c.args));
        actions.put("PUT scheduledDeployments/addVersions", c -> link(c, "versionIds", "versions", strings(c.body)));
        actions.put("GET scheduledDeployments/deploymentWithTiming", c -> view(c, doc(c.collection, c.id)));
    }

    /** Adds the documents of the collection with the given ids to those the called one lists under field. */
    private JsonElement link(Call call, String field, String collection, List<String> added) {
        JsonObject doc = doc(call.collection, call.id);
        List<String> ids = strings(doc.get(field));
        for (String id : added) {
            doc(collection, id);
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        doc.add(field, array(ids));
        return view(call, doc);
    }

    private static JsonObject ref(String id) {
        JsonObject ref = new JsonObject();
        ref.addProperty("id", id);
        return ref;
    }

    private static String refId(JsonObject doc, String field) {
        JsonElement ref = doc.get(field);
        return ref == null || !ref.isJsonObject() ? null : string(ref.getAsJsonObject(), "id");
    }

    /**
     * A new release takes one phase per seeded phase model ("phaseModels"), each with a plan of its
     * own holding copies of the model's "planSegments"; this is done when it is first shown (the
     * answer to its POST). A release shows its phases, its applications and, as their parent, its
     * base application.
     */
    private JsonObject showRelease(JsonObject release) {
        JsonObject stored = doc("releases", id(release));
        if (!stored.has("phaseIds")) {
            List<String> phaseIds = new ArrayList<>();
            for (JsonObject model : store("phaseModels").values()) {
                JsonObject plan = create("deploymentPlans", new JsonObject());
                plan.add("name", model.get("name"));
                plan.add("release", ref(id(stored)));
                for (JsonElement segment : model.getAsJsonArray("planSegments")) {
                    JsonObject copy = segment.getAsJsonObject().deepCopy();
                    copy.add("deploymentPlan", ref(id(plan)));
                    create("segmentPlans", copy);
                }
                JsonObject phase = new JsonObject();
                phase.add("name", model.get("name"));
                phase.add("deploymentPlan", ref(id(plan)));
                phaseIds.add(id(create("phases", phase)));
            }
            stored.add("phaseIds", array(phaseIds));
        }
        JsonArray phases = new JsonArray();
        for (String id : strings(stored.get("phaseIds"))) {
            if (store("phases").containsKey(id)) {
                phases.add(doc("phases", id).deepCopy());
            }
        }
        release.add("phases", phases);
        expand(release, "applications", "applicationIds", "applications");
        JsonObject base = new JsonObject();
        base.add("children", release.get("applications").deepCopy());
        release.add("baseApplication", base);
        return release;
    }

    private JsonObject showApplication(JsonObject application) {
        JsonArray versions = new JsonArray();
        for (JsonObject version : store("versions").values()) {
            if (id(application).equals(refId(version, "application"))) {
                versions.add(version.deepCopy());
            }
        }
        application.add("versions", versions);
        return application;
    }

    private List<JsonObject> segmentsOf(String plan) {
        List<JsonObject> segments = new ArrayList<>();
        for (JsonObject segment : store("segmentPlans").values()) {
            if (plan != null && plan.equals(refId(segment, "deploymentPlan"))) {
                segments.add(segment);
            }
        }
        return segments;
    }

    private JsonObject showPlan(JsonObject plan) {
        JsonArray segments = new JsonArray();
        for (JsonObject segment : segmentsOf(id(plan))) {
            segments.add(expand(segment.deepCopy(), "tasks", "taskIds", "taskPlans"));
        }
        plan.add("segments", segments);
        return plan;
    }

    /** What a document has taken from the plan: a plan entity's id to the id of the one made from it. */
    private static JsonObject taken(JsonObject doc) {
        if (!doc.has("fromPlan")) {
            doc.add("fromPlan", new JsonObject());
        }
        return doc.getAsJsonObject("fromPlan");
    }

    /**
     * An execution follows its plan: each segment the plan gains gets a segment execution, and each
     * task a segment plan gains a task execution copied from it. A segment execution goes with its
     * segment plan; one deleted by itself stays out. Names, patterns and prerequisites follow the
     * segment plans. It is planned from its deployment's scheduled date to the end of the last
     * segment.
     */
    private JsonObject showExecution(JsonObject execution, Call call) {
        JsonObject stored = doc("deploymentExecutions", id(execution));
        JsonObject taken = taken(stored);
        for (JsonObject segmentPlan : segmentsOf(refId(stored, "deploymentPlan"))) {
            if (!taken.has(id(segmentPlan))) {
                taken.addProperty(id(segmentPlan), id(create("segmentExecutions", new JsonObject())));
            }
        }
        JsonArray segments = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : taken.entrySet()) {
            JsonObject segmentPlan = store("segmentPlans").get(entry.getKey());
            if (segmentPlan == null) {
                store("segmentExecutions").remove(entry.getValue().getAsString());
            }
            JsonObject segment = store("segmentExecutions").get(entry.getValue().getAsString());
            if (segment == null) {
                continue;
            }
            segment.add("name", segmentPlan.get("name"));
            segment.add("executionPattern", segmentPlan.get("executionPattern"));
            List<String> prerequisites = new ArrayList<>();
            for (String prerequisite : strings(segmentPlan.get("prerequisiteIds"))) {
                JsonElement made = taken.get(prerequisite);
                if (made != null && store("segmentPlans").containsKey(prerequisite) && store("segmentExecutions").containsKey(made.getAsString())) {
                    prerequisites.add(made.getAsString());
                }
            }
            segment.add("prerequisiteIds", array(prerequisites));
            JsonObject tasksTaken = taken(segment);
            List<String> taskIds = strings(segment.get("taskIds"));
            for (String taskPlan : strings(segmentPlan.get("taskIds"))) {
                if (!tasksTaken.has(taskPlan)) {
                    JsonObject task = doc("taskPlans", taskPlan).deepCopy();
                    task.remove("id");
                    tasksTaken.addProperty(taskPlan, id(create("taskExecutions", task)));
                    taskIds.add(tasksTaken.get(taskPlan).getAsString());
                }
            }
            segment.add("taskIds", array(taskIds));
            segments.add(views.get("segmentExecutions").show(segment.deepCopy(), call));
        }
        execution.add("segments", segments);
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonElement segment : segments) {
            byId.put(id(segment.getAsJsonObject()), segment.getAsJsonObject());
        }
        long minutes = 0;
        for (JsonObject segment : byId.values()) {
            minutes = Math.max(minutes, end(segment, byId));
        }
        JsonElement start = doc("scheduledDeployments", refId(stored, "scheduledDeployment")).get("scheduledDate");
        if (start != null && !start.isJsonNull()) {
            execution.addProperty("startTimePlanned", start.getAsLong());
            execution.addProperty("endTimePlanned", start.getAsLong() + minutes * 60000);
        }
        return execution;
    }

    /**
     * A new deployment gets an execution of its plan when first shown. A deployment shows its
     * release, its versions and its execution.
     */
    private JsonObject showDeployment(JsonObject deployment, Call call) {
        JsonObject stored = doc("scheduledDeployments", id(deployment));
        if (!stored.has("deploymentExecution")) {
            JsonObject execution = new JsonObject();
            execution.add("deploymentPlan", ref(refId(stored, "deploymentPlan")));
            execution.add("scheduledDeployment", ref(id(stored)));
            stored.add("deploymentExecution", ref(id(create("deploymentExecutions", execution))));
        }
        deployment.add("deploymentExecution", showExecution(doc("deploymentExecutions", refId(stored, "deploymentExecution")).deepCopy(), call));
        if (refId(stored, "release") != null) {
            deployment.add("release", showRelease(doc("releases", refId(stored, "release")).deepCopy()));
        }
        JsonArray versions = new JsonArray();
        for (String version : strings(stored.get("versionIds"))) {
            JsonObject entry = new JsonObject();
            entry.add("appVersion", doc("versions", version).deepCopy());
            versions.add(entry);
        }
        deployment.add("versions", versions);
        return deployment;
    }

    /**
     * The planned end of a segment in minutes from the deployment's start: it starts when its
     * prerequisites end, and lasts the sum of its tasks' durations, or the longest one when parallel.
     */
    private static long end(JsonObject segment, Map<String, JsonObject> segments) {
        long start = 0;
        for (String prerequisite : strings(segment.get("prerequisiteIds"))) {
            start = Math.max(start, end(segments.get(prerequisite), segments));
        }
        long length = 0;
        for (JsonElement task : segment.getAsJsonArray("tasks")) {
            JsonElement duration = task.getAsJsonObject().get("duration");
            long minutes = duration == null || duration.isJsonNull() ? 0 : duration.getAsLong();
            length = "PARALLEL".equals(string(segment, "executionPattern")) ? Math.max(length, minutes) : length + minutes;
        }
        return start + length;
    }
}
