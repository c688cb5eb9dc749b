/*
 * Keeps repositories, staging directories, change sets, labels and blobs in memory, and routes
 * each request by a key of method, first path segment and segment count, such as "POST repo 1".
 * Before routing, serve reads the body, keeps the request headers in lastHeaders and checks basic
 * auth when a user was given. A client creates a repository and a staging directory, PUTs each
 * file (its decoded content must hash to the hash sent with it), then PUTs the change set to
 * commit it. The commit id is the SHA-256 of the change set's JSON, and HEAD resolves to the last
 * id committed to that repository. While damage is above zero, each file transfer takes one from
 * it and gets one bit flipped.
 */
package com.torrotix.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.FileTransferCodec;
import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Working replacement of the VFS server (the file repository that com.torrotix.vfs.client.Client
 * talks to), in memory: repositories, staging directories (uploads checked against their hash),
 * change sets, labels and blobs. Copies to another VFS server go through that server's own calls;
 * copies to the Deploy server are only recorded. Optional basic-auth credentials at start.
 * Start: VfsServer PORT [USER PASSWORD].
 */
public class VfsServer extends StandIn {
    private final String user;
    private final String password;
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Map<String, String>> stages = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, List<String>> repos = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, String> changeSets = new ConcurrentHashMap<String, String>();
    private final Map<String, String> labels = new ConcurrentHashMap<String, String>();
    /** Copies to the Deploy server: "component/version" to change set id. */
    public final Map<String, String> deployCopies = new ConcurrentHashMap<String, String>();
    /** The next this-many file transfers get a flipped byte, to try the integrity checks. */
    public final AtomicInteger damage = new AtomicInteger();
    /** The headers of the last request, to see what reached the server. */
    public volatile Headers lastHeaders;

    public VfsServer(int port, String user, String password) throws Exception {
        super(port);
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        VfsServer server = new VfsServer(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null,
                args.length > 2 ? args[2] : null);
        server.start();
        System.out.println("VFS server at " + server.url());
    }

    @Override
    protected void serve(HttpExchange exchange) throws Exception {
        byte[] body = bytes(exchange.getRequestBody());
        lastHeaders = exchange.getRequestHeaders();
        if (user != null && !hasBasicAuth(exchange, user, password)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"vfs\"");
            respond(exchange, 401, "Unauthorized", "text/plain");
            return;
        }
        String method = exchange.getRequestMethod();
        String[] p = exchange.getRequestURI().getPath().substring(1).split("/");
        String route = method + " " + p[0] + " " + p.length;
        if (route.equals("POST repo 1")) {
            String id = UUID.randomUUID().toString();
            repos.put(id, new CopyOnWriteArrayList<String>());
            created(exchange, "/repo/" + id);
        }
        else if (route.equals("GET repo 2")) {
            respondJson(exchange, repos.containsKey(p[1]) ? new JSONObject().put("id", p[1]).toString() : null);
        }
        else if (route.equals("GET repo 3")) {
            respondJson(exchange, changeSets.get(String.valueOf(resolve(p[1], p[2]))));
        }
        else if (route.equals("GET repo 4") && p[2].equals("byLabel")) {
            respondJson(exchange, changeSets.get(String.valueOf(labels.get(p[1] + "/" + p[3]))));
        }
        else if (route.equals("POST repo 5") && p[3].equals("label")) {
            String changeSetId = resolve(p[1], p[2]);
            if (changeSetId != null) {
                labels.put(p[1] + "/" + p[4], changeSetId);
            }
            respond(exchange, changeSetId == null ? 404 : 200, (String) null, null);
        }
        else if (route.equals("POST repo 4") && p[3].startsWith("copyTo")) {
            String changeSetId = resolve(p[1], p[2]);
            JSONObject json = new JSONObject(new String(body, IO.utf8()));
            if (changeSetId == null) {
                respond(exchange, 404, "Change set not found", "text/plain");
            }
            else if (p[3].equals("copyToServer")) {
                copyToServer(exchange, changeSetId, json);
            }
            else {
                deployCopies.put(json.getString("component") + "/" + json.getString("version"), changeSetId);
                exchange.getResponseHeaders().set("Location", json.getString("url") + "/rest/deploy/component/"
                        + json.getString("component") + "/version/" + json.getString("version"));
                respond(exchange, 201, (String) null, null);
            }
        }
        else if (route.equals("POST stage 1")) {
            String id = UUID.randomUUID().toString();
            stages.put(id, new ConcurrentHashMap<String, String>());
            created(exchange, "/stage/" + id);
        }
        else if (method.equals("PUT") && p[0].equals("stage") && p.length > 2) {
            String path = exchange.getRequestURI().getPath().substring(("/stage/" + p[1] + "/").length());
            addFile(exchange, stages.get(p[1]), path, body);
        }
        else if (route.equals("PUT stage 2")) {
            commit(exchange, stages.get(p[1]), body);
        }
        else if (route.equals("DELETE stage 2")) {
            respond(exchange, stages.remove(p[1]) == null ? 404 : 200, (String) null, null);
        }
        else if (route.equals("GET file 2")) {
            byte[] blob = blobs.get(p[1]);
            respond(exchange, blob == null ? 404 : 200, blob == null ? null : damaged(blob, 0), "application/octet-stream");
        }
        else if (route.equals("POST files 1")) {
            sendFiles(exchange, new JSONArray(new String(body, IO.utf8())));
        }
        else {
            respond(exchange, 404, "No such call: " + method + " " + exchange.getRequestURI(), "text/plain");
        }
    }

    /** @return the change set id ("HEAD": the latest) if the repository has it, else null */
    private String resolve(String repoId, String changeSetId) {
        List<String> changeSetIds = repos.get(repoId);
        if (changeSetIds == null || changeSetIds.isEmpty()) {
            return null;
        }
        if (changeSetId.equals("HEAD")) {
            return changeSetIds.get(changeSetIds.size() - 1);
        }
        return changeSetIds.contains(changeSetId) ? changeSetId : null;
    }

    private void addFile(HttpExchange exchange, Map<String, String> stage, String path, byte[] body) throws Exception {
        if (stage == null) {
            respond(exchange, 404, "Staging directory not found", "text/plain");
            return;
        }
        MessageDigest digest = IO.sha256Digester();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        String sentHash = new FileTransferCodec().decode(content, new ByteArrayInputStream(damaged(body, 8)), digest);
        String hash = Hash.hashForMessageDigest(digest).toString();
        if (!hash.equals(sentHash)) {
            respond(exchange, 500, "Upload of " + path + " has hash " + hash + ", not " + sentHash, "text/plain");
            return;
        }
        blobs.put(hash, content.toByteArray());
        stage.put(path, hash);
        created(exchange, exchange.getRequestURI().getRawPath());
    }

    private void commit(HttpExchange exchange, Map<String, String> stage, byte[] body) throws Exception {
        if (stage == null) {
            respond(exchange, 404, "Staging directory not found", "text/plain");
            return;
        }
        ClientChangeSet changeSet = ClientChangeSet.fromJSON(new JSONObject(new String(body, IO.utf8())));
        List<String> changeSetIds = repos.get(changeSet.getRepositoryId());
        if (changeSetIds == null) {
            respond(exchange, 500, "Repository not found: " + changeSet.getRepositoryId(), "text/plain");
            return;
        }
        for (ClientPathEntry entry : changeSet.getEntries()) {
            if (entry.getType() == FileType.REGULAR && !blobs.containsKey(String.valueOf(entry.getContentHash()))) {
                respond(exchange, 500, "No content uploaded for " + entry.getPath(), "text/plain");
                return;
            }
        }
        String json = changeSet.toJSON().toString();
        MessageDigest digest = IO.sha256Digester();
        digest.update(json.getBytes(IO.utf8()));
        String id = Hash.hashForMessageDigest(digest).toString();
        changeSets.put(id, json);
        changeSetIds.add(id);
        created(exchange, "/repo/" + changeSet.getRepositoryId() + "/" + id);
    }

    /** Answers the blobs asked for, each framed as FileTransferCodec reads it. */
    private void sendFiles(HttpExchange exchange, JSONArray hashes) throws Exception {
        boolean gzip = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-torrotix.vfs.v1");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        DataOutputStream data = new DataOutputStream(gzip ? new GZIPOutputStream(out) : out);
        for (int i = 0; i < hashes.length(); i++) {
            byte[] blob = blobs.get(hashes.getString(i));
            data.writeLong(blob == null ? -1 : blob.length);
            if (blob != null) {
                data.write(damaged(blob, 0));
            }
            data.writeUTF(hashes.getString(i));
        }
        data.close();
    }

    /** Copies the change set and its blobs to the target server through its own calls. */
    private void copyToServer(HttpExchange exchange, String changeSetId, JSONObject json) throws Exception {
        Client target = new Client(json.getString("url"));
        if (json.has("username")) {
            target.setBasicAuthCredentials(json.getString("username"), json.optString("password", null));
        }
        JSONObject headers = json.optJSONObject("headers");
        for (Iterator<?> names = headers == null ? null : headers.keys(); names != null && names.hasNext();) {
            String name = (String) names.next();
            target.setRequestHeader(name, headers.getString(name));
        }
        ClientChangeSet changeSet = ClientChangeSet.fromJSON(new JSONObject(changeSets.get(changeSetId)));
        String targetRepo = json.getString("repo");
        String stageId = target.createStagingDirectory();
        File tmp = File.createTempFile("vfsCopy", ".blob");
        try {
            for (ClientPathEntry entry : changeSet.getEntries()) {
                if (entry.getType() == FileType.REGULAR) {
                    OutputStream out = new FileOutputStream(tmp);
                    out.write(blobs.get(entry.getContentHash().toString()));
                    out.close();
                    target.addFileToStagingDirectory(stageId, entry.getPath(), tmp);
                }
            }
            String newId = target.commitStagingDirectory(stageId, new ClientChangeSet(targetRepo, changeSet.getEntries()));
            target.deleteStagingDirectory(stageId);
            if (json.has("label")) {
                target.labelChangeSet(targetRepo, newId, json.getString("label"), null, "Copied from " + url());
            }
            exchange.getResponseHeaders().set("Location", json.getString("url") + "/repo/" + targetRepo + "/" + newId);
            respond(exchange, 201, (String) null, null);
        }
        finally {
            IO.delete(tmp);
        }
    }

    /** @return the data, or while damage is asked for, a copy with the byte at offset flipped */
    private byte[] damaged(byte[] data, int offset) {
        if (damage.getAndUpdate(n -> Math.max(0, n - 1)) == 0 || data.length <= offset) {
            return data;
        }
        byte[] copy = data.clone();
        copy[offset] ^= 1;
        return copy;
    }

    private void created(HttpExchange exchange, String path) throws Exception {
        exchange.getResponseHeaders().set("Location", url() + path);
        respond(exchange, 201, (String) null, null);
    }

    private void respondJson(HttpExchange exchange, String json) throws Exception {
        respond(exchange, json == null ? 404 : 200, json == null ? "Not found" : json, "application/json");
    }
}
