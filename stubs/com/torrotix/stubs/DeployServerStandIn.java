package com.torrotix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Stands in for the TorroTix Deploy server: the /rest/release/... and /rest/deploy/... calls of
 * DeployFactory, in memory. The data file holds "token", an optional "integrationVersion" (without
 * it the server answers 404 there, as an older one does) and the collections "applications",
 * "environments", "processes", "components", "versions", "inventory", "snapshots" and "statuses".
 * Items refer to each other by id ("components", "versions") or by status name ("statuses");
 * replies carry the referred items. "modifiedAfter" keeps the items "created" later. Created
 * statuses, status changes and submitted process requests ("requests") are kept in the same data.
 * Nothing is run here: a submitted request stays PENDING with result NONE.
 */
public class DeployServerStandIn extends StandIn {
    private final JSONObject data;

    public DeployServerStandIn(int port, JSONObject data) throws IOException, JSONException {
        super(port);
        this.data = data.has("requests") ? data : data.put("requests", new JSONArray());
    }

    /** args: port, data file */
    public static void main(String[] args) throws Exception {
        StandIn standIn = new DeployServerStandIn(Integer.parseInt(args[0]), data(args[1])).start();
        System.out.println("Deploy stand-in at " + standIn.url());
    }

    public static JSONObject data(String file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    protected synchronized void serve(HttpExchange exchange) throws Exception {
        // Rester's token form: user PasswordIsAuthToken, the token as JSON for password, on challenge.
        if (!hasBasicAuth(exchange, "PasswordIsAuthToken", "{\"token\" : \"" + data.getString("token") + "\"}")) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Deploy\"");
            respond(exchange, 401, "Unauthorized", "text/plain");
            return;
        }
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Object reply;
        try {
            reply = answer(exchange, call, parts);
        }
        catch (NoSuchElementException e) {
            respond(exchange, 400, e.getMessage(), "text/plain");
            return;
        }
        if (reply == null) {
            respond(exchange, 404, "No " + call, "text/plain");
        }
        else {
            respond(exchange, reply.toString().isEmpty() ? 204 : 200, reply.toString(), "application/json");
        }
    }

    /** @return the reply's body ("" for none), or null for a call not served here */
    private Object answer(HttpExchange exchange, String call, String[] parts) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        long after = query != null && query.startsWith("modifiedAfter=") ? Long.parseLong(query.substring(14)) : Long.MIN_VALUE;
        String[] lists = {"syncApplications", "applications", "environments", "environments",
            "applicationProcesses", "processes", "syncComponents", "components", "versions", "versions",
            "inventory", "inventory", "snapshots", "snapshots"};
        for (int i = 0; i < lists.length; i += 2) {
            if (call.equals("GET /rest/release/" + lists[i])) {
                JSONArray items = data.getJSONArray(lists[i + 1]);
                JSONArray result = new JSONArray();
                for (int j = 0; j < items.length(); j++) {
                    if (items.getJSONObject(j).optLong("created") > after) {
                        result.put(expand(items.getJSONObject(j)));
                    }
                }
                return result;
            }
        }
        if (call.equals("GET /")) {
            return "";
        }
        if (call.equals("GET /rest/release/integrationVersion")) {
            return data.has("integrationVersion") ? new JSONObject().put("integrationVersion", data.getInt("integrationVersion"))
                .put("currentTime", System.currentTimeMillis()) : null;
        }
        if (call.matches("GET /rest/release/application/[^/]+")) {
            return expand(find("applications", "id", parts[4]));
        }
        if (call.matches("GET /rest/deploy/status/(version|snapshot)Statuses")) {
            String type = parts[4].replace("Statuses", "");
            JSONArray statuses = data.getJSONArray("statuses");
            JSONArray result = new JSONArray();
            for (int i = 0; i < statuses.length(); i++) {
                if (type.equalsIgnoreCase(statuses.getJSONObject(i).getString("type"))) {
                    result.put(statuses.getJSONObject(i));
                }
            }
            return result;
        }
        if (call.equals("PUT /rest/deploy/status")) {
            JSONObject status = new JSONObject(body(exchange)).put("id", UUID.randomUUID().toString())
                .put("created", System.currentTimeMillis());
            data.getJSONArray("statuses").put(status);
            return status;
        }
        if (call.matches("(PUT|DELETE) /rest/deploy/(version|snapshot)/[^/]+/status/[^/]+")) {
            JSONArray names = find(parts[3] + "s", "id", parts[4]).getJSONArray("statuses");
            find("statuses", "name", parts[6]);
            names.remove(parts[6]);
            if (call.startsWith("PUT")) {
                names.put(parts[6]);
            }
            return "";
        }
        if (call.matches("PUT /rest/deploy/application/[^/]+/runProcess")) {
            JSONObject sent = new JSONObject(body(exchange));
            JSONObject request = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("onlyChanged", sent.getBoolean("onlyChanged")).put("state", "PENDING").put("result", "NONE")
                .put("application", find("applications", "id", parts[4]))
                .put("applicationProcess", find("processes", "id", sent.getString("applicationProcessId")))
                .put("environment", find("environments", "id", sent.getString("environmentId")))
                .put("snapshot", find("snapshots", "id", sent.getString("snapshotId")))
                .put("properties", sent.getJSONObject("properties"));
            data.getJSONArray("requests").put(request);
            return new JSONObject().put("requestId", request.getString("id"));
        }
        if (call.matches("GET /rest/deploy/applicationProcessRequest/[^/]+")) {
            return find("requests", "id", parts[4]);
        }
        if (call.matches("PUT /rest/deploy/applicationProcessRequest/[^/]+/saveProperties")) {
            JSONObject properties = find("requests", "id", parts[4]).getJSONObject("properties");
            JSONArray sent = new JSONArray(body(exchange));
            for (int i = 0; i < sent.length(); i++) {
                properties.put(sent.getJSONObject(i).getString("name"), sent.getJSONObject(i).getString("value"));
            }
            return "";
        }
        return null;
    }

    /** @return the item whose field has the value; NoSuchElementException (a 400) if none */
    private JSONObject find(String collection, String field, String value) throws JSONException {
        JSONArray items = data.getJSONArray(collection);
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(field))) {
                return items.getJSONObject(i);
            }
        }
        throw new NoSuchElementException("No " + collection + " with " + field + " " + value);
    }

    /** @return a copy of the item with the components, versions and statuses it names in full */
    private JSONObject expand(JSONObject item) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        for (String collection : new String[] {"components", "versions", "statuses"}) {
            JSONArray refs = item.optJSONArray(collection);
            if (refs != null) {
                JSONArray full = new JSONArray();
                for (int i = 0; i < refs.length(); i++) {
                    full.put(expand(find(collection, collection.equals("statuses") ? "name" : "id", refs.getString(i))));
                }
                copy.put(collection, full);
            }
        }
        return copy;
    }
}
