package com.torrotix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the stand-in servers in stubs/: an in-memory HTTP server on 127.0.0.1 (port 0 picks a
 * free one) built on the JDK's own server. Not part of the product.
 */
public abstract class StandIn implements HttpHandler {
    protected final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    protected StandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
    }

    public StandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        }
        catch (Exception e) {
            respond(exchange, 500, String.valueOf(e), "text/plain");
        }
        finally {
            exchange.close();
        }
    }

    /** Answers one request; an exception becomes a 500 reply. */
    protected abstract void serve(HttpExchange exchange) throws Exception;

    protected static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    protected static String body(HttpExchange exchange) throws IOException {
        return new String(bytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    protected static void respond(HttpExchange exchange, int code, String text, String contentType)
            throws IOException {
        respond(exchange, code, text == null ? null : text.getBytes(StandardCharsets.UTF_8), contentType);
    }

    protected static void respond(HttpExchange exchange, int code, byte[] data, String contentType)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = data == null || data.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : data.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    /** @return whether the request's basic credentials are the given ones */
    protected static boolean hasBasicAuth(HttpExchange exchange, String user, String password) {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }
}
