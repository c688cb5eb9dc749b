/*
 * Boots a fresh ReleaseServerStandIn for every test, seeded with release-seed.json, and points
 * RestAssured's global base URI, port and preemptive basic auth at it. Afterwards it stops the
 * server and resets RestAssured so no global setting carries into the next test.
 */
package com.torrotix.release.rest;

import com.jayway.restassured.RestAssured;
import com.torrotix.stubs.ReleaseServerStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;

/** Starts the Release server stand-in from the seed for each test and points RestAssured at it. */
public abstract class ReleaseStandInTest {
    protected ReleaseServerStandIn server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, so the real port is only known after start().
        server = new ReleaseServerStandIn(0, new String(Files.readAllBytes(
                Paths.get("src/test/resources/release-seed.json")), StandardCharsets.UTF_8));
        server.start();
        RestAssured.baseURI = "http://127.0.0.1";
        RestAssured.port = server.port();
        RestAssured.authentication = RestAssured.preemptive().basic("admin", "secret");
    }

    @After
    public void stop() {
        server.stop();
        RestAssured.reset();
    }
}
