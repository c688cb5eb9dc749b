/*
 * Drives Rester against a DeployServerStandIn: token authentication with GET, PUT, DELETE and a
 * failing POST, and the hints getHelpOnConnectionException gives for a rejected token and for
 * unreachable hosts. It also covers the user-and-password constructor with its per-request timeout
 * and protocol check.
 */
package com.torrotix.urelease.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.stubs.DeployServerStandIn;
import com.torrotix.stubs.StandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResterTest {
    private static final String VERSION = "00000000-0000-0000-0000-0000000000b2";
    private StandIn deploy;

    @Before
    public void startDeploy() throws Exception {
        deploy = new DeployServerStandIn(0, DeployServerStandIn.data("src/test/resources/deploy-server.json")).start();
    }

    @After
    public void stopDeploy() {
        deploy.stop();
    }

    @Test
    public void tokenResterCallsTheServerAndGivesHints() throws Exception {
        Rester rester = new Rester(deploy.url(), "tok-1");
        assertTrue(rester.isConnected());
        assertTrue(rester.getOnUrl("/release/syncComponents").contains("\"web\""));
        // PUT returns the server's JSON body; the new status id is then found in the
        // version-status listing.
        String id = new JSONObject(rester.putOnUrl("/deploy/status",
            new JSONObject().put("name", "Gold").put("type", "VERSION"))).getString("id");
        assertTrue(rester.getOnUrl("/deploy/status/versionStatuses").contains(id));
        // A PUT with a null body and the DELETE both come back as an empty string.
        assertEquals("", rester.putOnUrl("/deploy/version/" + VERSION + "/status/Gold", (String) null));
        assertEquals("", rester.deleteOnUrl("/deploy/version/" + VERSION + "/status/Gold"));
        // A 404 is wrapped in a RuntimeException, with the response status in the cause's message.
        RuntimeException notFound = assertThrows(RuntimeException.class, () -> rester.postOnUrl("/deploy/status", "{}"));
        assertTrue(notFound.getCause().getMessage().startsWith("Error: Received reponse 404"));

        Rester wrongToken = new Rester(deploy.url(), "tok-2");
        // isConnected reports false for a rejected token instead of throwing, while a real call
        // throws and its hint mentions an expired token.
        assertFalse(wrongToken.isConnected());
        RuntimeException unauthorized = assertThrows(RuntimeException.class, () -> wrongToken.getOnUrl("/release/environments"));
        assertTrue(rester.getHelpOnConnectionException(unauthorized).contains("The token might be expired"));

        // Binding port 0 and closing the socket gives a port nothing listens on, and the .invalid
        // host cannot resolve; both fail with an IOException that yields three hint lines, and the
        // URL is the assertion message so a failure names the case.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (String url : new String[] { "http://127.0.0.1:" + closedPort, "http://deploy.invalid:8443" }) {
            Rester unreachable = new Rester(url, "tok-1");
            assertFalse(unreachable.isConnected());
            IOException failed = assertThrows(IOException.class, () -> unreachable.getOnUrl("/release/environments"));
            assertEquals(url, 3, rester.getHelpOnConnectionException(failed).size());
        }
    }

    @Test
    public void userPasswordResterChecksTheProtocolAndConnects() throws Exception {
        // The token is passed as a JSON password under the user name PasswordIsAuthToken; the
        // trailing slash on the base URL is accepted.
        Rester rester = new Rester(deploy.url() + "/", "PasswordIsAuthToken", "{\"token\" : \"tok-1\"}", false);
        // doGetRequest takes a full URL and a timeout in milliseconds.
        assertTrue(rester.doGetRequest(deploy.url() + "/rest/release/syncComponents", 0).contains("\"db\""));
        // This socket never answers, so 300 ms ends in SocketTimeoutException, and a following
        // call with 0 still times out because the earlier timeout stays set.
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            assertThrows(SocketTimeoutException.class, () -> rester.doGetRequest(url, 300));
            assertThrows("the timeout stays set", SocketTimeoutException.class, () -> rester.doGetRequest(url, 0));
        }
        RuntimeException refused = assertThrows(RuntimeException.class, () -> new Rester("ftp://127.0.0.1/x", "u", "p", false));
        assertTrue(refused.getMessage().startsWith("Missing HTTP protocol"));
    }
}
