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
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a Jenkins server (plain, not the real thing): serves the JSON API for the job
 * list (honouring the fields a {@code tree=} query names), each build and each queue item, from
 * a JSON file of jobs given at start: {"jobs": [{"name", "description", "nextBuildNumber",
 * "property": [{"parameterDefinitions": [...]}], "builds": [{"number", "result", ...}]}],
 * "queue": [{"id", "job", "number"}]}. Checks basic credentials when started with them.
 */
public class JenkinsStandIn extends StandIn {
    private final JsonObject data;
    private final String user;
    private final String password;

    public JenkinsStandIn(int port, JsonObject data, String user, String password) throws IOException {
        super(port);
        this.data = data;
        this.user = user;
        this.password = password;
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        if (user != null && !hasBasicAuth(exchange, user, password)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Jenkins\"");
            respond(exchange, 401, "Unauthorized", "text/plain");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String[] parts = path.split("/");
        JsonElement answer = null;
        if (path.equals("/api/json")) {
            JsonObject root = new JsonObject();
            JsonArray jobs = new JsonArray();
            for (JsonElement job : data.getAsJsonArray("jobs")) {
                jobs.add(describe(job.getAsJsonObject()));
            }
            root.add("jobs", jobs);
            // A tree= query is honoured only on this job list, and the build and queue answers
            // below ignore the query, whereas Jenkins applies tree to every api/json call; range
            // suffixes such as {0,5}, which Jenkins accepts in tree, are not handled by parseTree.
            answer = query != null && query.startsWith("tree=")
                    ? filter(root, parseTree(URLDecoder.decode(query.substring(5), "UTF-8")))
                    : root;
        }
        else if (parts.length == 6 && parts[1].equals("job")) {
            // /job/{name}/{number}/api/json
            JsonObject job = find(data.getAsJsonArray("jobs"), "name", parts[2]);
            JsonObject build = job == null ? null : find(job.getAsJsonArray("builds"), "number", parts[3]);
            if (build != null) {
                build = build.deepCopy();
                build.addProperty("id", parts[3]);
                build.addProperty("url", url() + "/job/" + parts[2] + "/" + parts[3] + "/");
                answer = build;
            }
        }
        else if (parts.length == 6 && parts[1].equals("queue")) {
            // /queue/item/{id}/api/json
            JsonObject item = find(data.getAsJsonArray("queue"), "id", parts[3]);
            if (item != null) {
                JsonObject executable = new JsonObject();
                executable.add("number", item.get("number"));
                JsonObject queued = new JsonObject();
                queued.add("id", item.get("id"));
                queued.add("executable", executable);
                answer = queued;
            }
        }
        if (answer == null) {
            respond(exchange, 404, "Not found: " + path, "text/plain");
        }
        else {
            respond(exchange, 200, answer.toString(), "application/json");
        }
    }

    private JsonObject describe(JsonObject job) {
        JsonObject copy = job.deepCopy();
        // Jobs are listed without their builds here, so no tree= query can reach them; Jenkins
        // returns a job's builds through the job list when tree names them.
        copy.remove("builds");
        copy.addProperty("url", url() + "/job/" + job.get("name").getAsString() + "/");
        return copy;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        if (items != null) {
            for (JsonElement item : items) {
                JsonElement field = item.getAsJsonObject().get(key);
                if (field != null && field.getAsString().equals(value)) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Parses "a,b[c,d[*]]" into field names and their subtrees (null: the whole value). */
    private static Map<String, Object> parseTree(String tree) {
        Map<String, Object> fields = new LinkedHashMap<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= tree.length(); i++) {
            char c = i < tree.length() ? tree.charAt(i) : ',';
            if (c == '[') {
                depth++;
            }
            else if (c == ']') {
                depth--;
            }
            else if (c == ',' && depth == 0) {
                String field = tree.substring(start, i);
                int open = field.indexOf('[');
                if (open < 0) {
                    fields.put(field, null);
                }
                else {
                    fields.put(field.substring(0, open), parseTree(field.substring(open + 1, field.length() - 1)));
                }
                start = i + 1;
            }
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static JsonElement filter(JsonElement value, Map<String, Object> tree) {
        if (tree == null || tree.containsKey("*") || value.isJsonPrimitive() || value.isJsonNull()) {
            return value;
        }
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) {
                result.add(filter(item, tree));
            }
            return result;
        }
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Object> field : tree.entrySet()) {
            JsonElement member = value.getAsJsonObject().get(field.getKey());
            if (member != null) {
                result.add(field.getKey(), filter(member, (Map<String, Object>) field.getValue()));
            }
        }
        return result;
    }

    /** Starts a stand-in serving the jobs file; a null user takes any request. */
    public static StandIn start(int port, String jobsFile, String user, String password) throws IOException {
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(jobsFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        return new JenkinsStandIn(port, data, user, password).start();
    }

    /** Arguments: port, jobs file, [user password]. */
    public static void main(String[] args) throws Exception {
        StandIn server = start(Integer.parseInt(args[0]), args[1],
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Jenkins stand-in at " + server.url());
    }
}
