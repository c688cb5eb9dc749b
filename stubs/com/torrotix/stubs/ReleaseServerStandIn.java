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
}
