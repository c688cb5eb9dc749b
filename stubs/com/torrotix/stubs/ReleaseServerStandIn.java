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
        taskPlanActions();
        scheduledDeploymentActions();
        dataGeneratorActions();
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

    // ---- scheduled deployments: versions, run status, tags, links, owner, timing and updates

    /**
     * A deployment gets its execution (status PLANNED, of the deployment's plan), its update and
     * its creator (the request's user) when first shown, which is the answer to its creation. The
     * execution's segments are the segment executions of the deployment: those made from its plan
     * and those saved with it. Its cache versions move when it is shown (or one of its segments)
     * and its structure (segments, tasks, versions, exclusions) or its statuses changed. The
     * timing answers 404 when the seed's "servers" hold an "installed" version older than 6.2.2.1.
     */
    private void scheduledDeploymentActions() {
        View segmentView = views.get("segmentExecutions");
        views.put("segmentExecutions", (segment, call) -> {
            String owner = refId(segment, "scheduledDeployment");
            if (owner != null && store("scheduledDeployments").containsKey(owner)) {
                noteChanges(deployment(owner, call.user));
            }
            return segmentView.show(segment, call);
        });
        views.put("scheduledDeployments", this::showDeployment);
        views.put("deploymentExecutions", this::showExecution);
        views.put("deploymentExecutionUpdates", (update, call) -> {
            update.add("scheduledDeployment", showDeployment(doc("scheduledDeployments", id(update)), call));
            return update;
        });
        actions.put("POST scheduledDeployments/version", c -> c.args.size() > 1 && c.args.get(1).equals("exclude")
                ? listed(c, "notApplicableApplicationIds", "applications", java.util.Collections.singletonList(
                        id(doc("versions", c.args.get(0)).getAsJsonObject("application"))), true)
                : listed(c, "versionIds", "versions", c.args, true));
        actions.put("DELETE scheduledDeployments/version", c -> listed(c, "versionIds", "versions", c.args, false));
        actions.put("PUT scheduledDeployments/addVersions", c -> listed(c, "versionIds", "versions", strings(c.body), true));
        actions.put("DELETE scheduledDeployments/removeVersions", c -> listed(c, "versionIds", "versions", strings(c.body), false));
        actions.put("PUT scheduledDeployments/snapshot", this::createReleaseVersion);
        actions.put("PUT scheduledDeployments/execute", c -> runStatus(c, "EXECUTING"));
        actions.put("PUT scheduledDeployments/abort", c -> runStatus(c, "ABORTED"));
        actions.put("PUT scheduledDeployments/reopen", c -> runStatus(c, "EXECUTING"));
        actions.put("PUT scheduledDeployments/updateStatus", c -> {
            merge(deployment(c.id, c.user), c.body.getAsJsonObject());
            return view(c, deployment(c.id, c.user));
        });
        actions.put("POST scheduledDeployments/taskTag", this::taskTags);
        actions.put("DELETE scheduledDeployments/taskTag", c -> listed(c, "taskTagIds", "taskTags", c.args, false));
        actions.put("GET scheduledDeployments/taskTags",
                c -> expand(deployment(c.id, c.user).deepCopy(), "taskTags", "taskTagIds", "taskTags").get("taskTags"));
        actions.put("POST scheduledDeployments/externalLink", this::externalLink);
        actions.put("PUT scheduledDeployments/externalLink", this::externalLink);
        actions.put("DELETE scheduledDeployments/externalLink", this::externalLink);
        actions.put("GET scheduledDeployments/externalLinks", c -> expand(deployment(c.id, c.user).deepCopy(),
                "externalLinks", "externalLinkIds", "externalLinks").get("externalLinks"));
        actions.put("GET scheduledDeployments/Owner", c -> {
            JsonObject deployment = deployment(c.id, c.user);
            return doc("users", string(deployment, deployment.has("ownerId") ? "ownerId" : "creatorId"));
        });
        actions.put("GET scheduledDeployments/Owners", c -> {
            deployment(c.id, c.user);
            JsonArray users = new JsonArray();
            store("users").values().forEach(users::add);
            return users;
        });
        actions.put("PUT scheduledDeployments/updateOwner", c -> {
            deployment(c.id, c.user).addProperty("ownerId", id(doc("users", c.args.get(0))));
            return view(c, deployment(c.id, c.user));
        });
        actions.put("GET scheduledDeployments/deploymentWithTiming", this::timing);
    }

    /** The stored deployment, set up with its execution, update and creator when new. */
    private JsonObject deployment(String id, String user) {
        JsonObject deployment = doc("scheduledDeployments", id);
        if (!deployment.has("deploymentExecutionId")) {
            JsonObject execution = new JsonObject();
            execution.addProperty("status", deployment.has("status") ? string(deployment, "status") : "PLANNED");
            execution.addProperty("scheduledDeploymentId", id);
            execution.add("deploymentPlan", deployment.get("deploymentPlan"));
            deployment.addProperty("deploymentExecutionId", id(create("deploymentExecutions", execution)));
            deployment.addProperty("status", string(execution, "status"));
            JsonObject update = new JsonObject();
            update.addProperty("id", id);
            create("deploymentExecutionUpdates", update);
            JsonObject creator = null;
            for (JsonObject known : store("users").values()) {
                creator = user != null && user.equals(string(known, "name")) ? known : creator;
            }
            if (creator == null && user != null) {
                JsonObject named = new JsonObject();
                named.addProperty("name", user);
                creator = create("users", named);
            }
            if (creator != null) {
                deployment.addProperty("creatorId", id(creator));
            }
        }
        return deployment;
    }

    /** Moves a cache version (and notes the time of a structure change) when what it covers changed. */
    private void noteChanges(JsonObject deployment) {
        StringBuilder structure = new StringBuilder().append(deployment.get("versionIds"))
                .append(deployment.get("notApplicableApplicationIds"));
        StringBuilder status = new StringBuilder(
                string(doc("deploymentExecutions", string(deployment, "deploymentExecutionId")), "status"));
        for (JsonObject segment : referring("segmentExecutions", "scheduledDeployment", id(deployment))) {
            structure.append(id(segment)).append(segment.get("taskIds"));
            status.append(' ').append(string(segment, "status"));
            for (String taskId : strings(segment.get("taskIds"))) {
                JsonObject task = store("taskExecutions").get(taskId);
                status.append(' ').append(task == null ? null : string(task, "status") + "/" + string(task, "result"));
            }
        }
        if (moved(deployment, "cacheVersionStructure", "structureKey", structure.toString())) {
            deployment.addProperty("structureChanged", System.currentTimeMillis());
        }
        moved(deployment, "cacheVersionStatus", "statusKey", status.toString());
    }

    private static boolean moved(JsonObject deployment, String version, String keyField, String key) {
        if (key.equals(string(deployment, keyField))) {
            return false;
        }
        deployment.addProperty(keyField, key);
        deployment.addProperty(version, deployment.has(version) ? deployment.get(version).getAsLong() + 1 : 1);
        return true;
    }

    /**
     * A deployment with its execution, release, versions, exclusions, tags, links and creator;
     * with format=update, its update format.
     */
    private JsonObject showDeployment(JsonObject doc, Call call) {
        JsonObject deployment = deployment(id(doc), call.user);
        JsonObject execution = showExecution(doc("deploymentExecutions", string(deployment, "deploymentExecutionId")).deepCopy(), call);
        noteChanges(deployment);
        JsonObject shown = deployment.deepCopy();
        shown.remove("structureKey");
        shown.remove("statusKey");
        shown.add("deploymentExecution", execution);
        if (refId(deployment, "release") != null) {
            shown.add("release", showRelease(doc("releases", refId(deployment, "release")).deepCopy()));
        }
        JsonArray versions = new JsonArray();
        for (String versionId : strings(deployment.get("versionIds"))) {
            JsonObject version = new JsonObject();
            version.addProperty("id", versionId);
            version.add("appVersion", doc("versions", versionId).deepCopy());
            versions.add(version);
        }
        shown.add("versions", versions);
        expand(expand(expand(shown, "notApplicableApplications", "notApplicableApplicationIds", "applications"),
                "taskTags", "taskTagIds", "taskTags"), "externalLinks", "externalLinkIds", "externalLinks");
        if (deployment.has("creatorId")) {
            shown.add("creator", doc("users", string(deployment, "creatorId")).deepCopy());
        }
        return "update".equals(call.query.get("format")) ? updateFormat(shown, call) : shown;
    }

    /**
     * An execution follows its plan: each segment the plan gains gets a segment execution, and each
     * task a segment plan gains a task execution copied from it. A segment execution goes with its
     * segment plan; one deleted by itself stays out. Names, patterns and prerequisites follow the
     * segment plans. It is planned from its deployment's scheduled date: a segment starts when its
     * prerequisite segments end, and its tasks run one after another (all at once when PARALLEL),
     * each for its duration in minutes.
     */
    private JsonObject showExecution(JsonObject execution, Call call) {
        String deploymentId = string(execution, "scheduledDeploymentId");
        JsonObject taken = taken(doc("deploymentExecutions", id(execution)));
        for (String planned : new ArrayList<>(taken.keySet())) {
            if (!store("segmentPlans").containsKey(planned)) {
                store("segmentExecutions").remove(taken.remove(planned).getAsString());
            }
        }
        for (JsonObject segmentPlan : referring("segmentPlans", "deploymentPlan", refId(execution, "deploymentPlan"))) {
            if (!taken.has(id(segmentPlan))) {
                JsonObject fresh = new JsonObject();
                fresh.add("scheduledDeployment", ref(deploymentId));
                taken.addProperty(id(segmentPlan), id(create("segmentExecutions", fresh)));
            }
            JsonObject segment = store("segmentExecutions").get(taken.get(id(segmentPlan)).getAsString());
            if (segment == null) {
                continue;
            }
            segment.add("name", segmentPlan.get("name"));
            segment.add("executionPattern", segmentPlan.get("executionPattern"));
            List<String> prerequisites = new ArrayList<>();
            for (String prerequisite : strings(segmentPlan.get("prerequisiteIds"))) {
                JsonElement made = taken.get(prerequisite);
                if (made != null && store("segmentExecutions").containsKey(made.getAsString())) {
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
        }
        JsonArray segments = new JsonArray();
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        for (JsonObject segment : referring("segmentExecutions", "scheduledDeployment", deploymentId)) {
            JsonObject shown = views.get("segmentExecutions").show(segment.deepCopy(), call);
            segments.add(shown);
            byId.put(id(shown), shown);
        }
        execution.add("segments", segments);
        JsonElement start = doc("scheduledDeployments", deploymentId).get("scheduledDate");
        if (start != null) {
            long end = start.getAsLong();
            for (JsonObject segment : byId.values()) {
                end = Math.max(end, plan(segment, byId, start.getAsLong()));
            }
            execution.add("startTimePlanned", start);
            execution.addProperty("endTimePlanned", end);
        }
        return execution;
    }

    /**
     * The status (and result) of the execution, its segments and tasks by id, each task's
     * applicability (its application not excluded), and whether the structure changed after the
     * lastRefresh sent.
     */
    private JsonObject updateFormat(JsonObject deployment, Call call) {
        JsonObject execution = deployment.getAsJsonObject("deploymentExecution");
        List<String> excluded = strings(deployment.get("notApplicableApplicationIds"));
        JsonObject update = new JsonObject();
        patch(update, execution, "DeploymentExecution");
        for (JsonElement segment : execution.getAsJsonArray("segments")) {
            patch(update, segment.getAsJsonObject(), "SegmentExecution");
            for (JsonElement task : segment.getAsJsonObject().getAsJsonArray("tasks")) {
                JsonElement application = task.getAsJsonObject().get("application");
                patch(update, task.getAsJsonObject(), "TaskExecution").addProperty("isApplicable",
                        application == null || !excluded.contains(string(application.getAsJsonObject(), "id")));
            }
        }
        String since = call.query.get("lastRefresh");
        JsonObject format = new JsonObject();
        format.addProperty("refresh", deployment.get("structureChanged").getAsLong() > (since == null ? 0 : Long.parseLong(since)));
        format.addProperty("lastRefresh", System.currentTimeMillis());
        format.add("update", update);
        return format;
    }

    private static JsonObject patch(JsonObject update, JsonObject entity, String objectType) {
        JsonObject patch = new JsonObject();
        for (String field : new String[] {"name", "status", "result"}) {
            if (entity.has(field)) {
                patch.add(field, entity.get(field));
            }
        }
        patch.addProperty("objectType", objectType);
        update.add(id(entity), patch);
        return patch;
    }

    /** Adds (or takes out) ids of stored documents of collection in the called document's list under field. */
    private JsonElement listed(Call call, String field, String collection, List<String> ids, boolean add) {
        JsonObject doc = doc(call.collection, call.id);
        List<String> listed = strings(doc.get(field));
        for (String id : ids) {
            doc(collection, id);
            listed.remove(id);
            if (add) {
                listed.add(id);
            }
        }
        doc.add(field, array(listed));
        return view(call, doc);
    }

    /** A release version of the name sent, for the deployment's release, with its versions. */
    private JsonElement createReleaseVersion(Call call) {
        JsonObject deployment = deployment(call.id, call.user);
        JsonObject version = call.body.getAsJsonObject();
        version.add("release", deployment.get("release"));
        version.add("versionIds", deployment.get("versionIds"));
        return create("releaseVersions", version);
    }

    private JsonElement runStatus(Call call, String status) {
        JsonObject deployment = deployment(call.id, call.user);
        deployment.addProperty("status", status);
        doc("deploymentExecutions", string(deployment, "deploymentExecutionId")).addProperty("status", status);
        return view(call, deployment);
    }

    /** The ids sent replace the deployment's tags; one id in the URL is added. */
    private JsonElement taskTags(Call call) {
        if (call.args.isEmpty()) {
            deployment(call.id, call.user).remove("taskTagIds");
        }
        return listed(call, "taskTagIds", "taskTags", call.args.isEmpty() ? strings(call.body) : call.args, true);
    }

    /** Adds the link sent, or updates or deletes the deployment's link named in the URL. */
    private JsonElement externalLink(Call call) {
        if (call.method.equals("POST")) {
            JsonObject link = create("externalLinks", call.body.getAsJsonObject());
            listed(call, "externalLinkIds", "externalLinks", java.util.Collections.singletonList(id(link)), true);
            return link;
        }
        String linkId = call.args.get(0);
        if (!strings(deployment(call.id, call.user).get("externalLinkIds")).contains(linkId)) {
            throw new Refused(404, "No link " + linkId);
        }
        if (call.method.equals("PUT")) {
            merge(doc("externalLinks", linkId), call.body.getAsJsonObject());
            return doc("externalLinks", linkId);
        }
        listed(call, "externalLinkIds", "externalLinks", call.args, false);
        store("externalLinks").remove(linkId);
        return null;
    }

    /** The deployment, as shown, where the server is new enough to time it. */
    private JsonElement timing(Call call) {
        JsonObject installed = store("servers").get("installed");
        String[] have = installed == null ? new String[0] : string(installed, "version").split("\\.");
        String[] needed = {"6", "2", "2", "1"};
        for (int i = 0; installed != null && i < needed.length; i++) {
            int part = i < have.length ? Integer.parseInt(have[i]) : 0;
            if (part != Integer.parseInt(needed[i])) {
                if (part < Integer.parseInt(needed[i])) {
                    throw new Refused(404, "No such resource");
                }
                break;
            }
        }
        return view(call, doc(call.collection, call.id));
    }

    /** @return the segment's planned end, after planning it and the segments it waits for */
    private static long plan(JsonObject segment, Map<String, JsonObject> segments, long start) {
        if (segment.has("endTimePlanned")) {
            return segment.get("endTimePlanned").getAsLong();
        }
        long time = start;
        for (String prerequisite : strings(segment.get("prerequisiteIds"))) {
            time = segments.containsKey(prerequisite) ? Math.max(time, plan(segments.get(prerequisite), segments, start)) : time;
        }
        long end = time;
        boolean parallel = "PARALLEL".equals(string(segment, "executionPattern"));
        for (JsonElement task : segment.getAsJsonArray("tasks")) {
            long taskStart = parallel ? time : end;
            JsonElement duration = task.getAsJsonObject().get("duration");
            task.getAsJsonObject().addProperty("startTimePlanned", taskStart);
            end = Math.max(end, taskStart + (duration == null ? 0 : duration.getAsLong() * 60000));
        }
        segment.addProperty("startTimePlanned", time);
        segment.addProperty("endTimePlanned", end);
        return end;
    }

    // ---- the data generator's calls: releases with phases, plans and applications

    private void dataGeneratorActions() {
        views.put("releases", (release, call) -> showRelease(release));
        views.put("applications", (application, call) -> showApplication(application));
        views.put("deploymentPlans", (plan, call) -> showPlan(plan));
        views.put("segmentPlans", (segment, call) -> expand(segment, "tasks", "taskIds", "taskPlans"));
        actions.put("POST releases/applications", c -> listed(c, "applicationIds", "applications", c.args, true));
        actions.put("POST segmentPlans/tasks", c -> listed(c, "taskIds", "taskPlans", c.args, true));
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

    /** The stored documents of the collection whose field refers to the id. */
    private List<JsonObject> referring(String collection, String field, String id) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject doc : store(collection).values()) {
            if (id != null && id.equals(refId(doc, field))) {
                found.add(doc);
            }
        }
        return found;
    }

    private JsonObject showApplication(JsonObject application) {
        JsonArray versions = new JsonArray();
        referring("versions", "application", id(application)).forEach(version -> versions.add(version.deepCopy()));
        application.add("versions", versions);
        return application;
    }

    private JsonObject showPlan(JsonObject plan) {
        JsonArray segments = new JsonArray();
        for (JsonObject segment : referring("segmentPlans", "deploymentPlan", id(plan))) {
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
}
