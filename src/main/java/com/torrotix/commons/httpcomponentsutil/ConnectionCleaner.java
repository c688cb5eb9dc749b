/*
 * Runs a daemon thread that, every 10 seconds, asks a client's connection manager to close
 * connections idle longer than the configured timeout. It holds the client only weakly and stops
 * once the client has been garbage collected or the thread is interrupted.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;

/**
 * This thread will cleanup idle connections at a regular interval according to
 * provided timeout property. A negative timeout falls back to 30 seconds.
 */
class ConnectionCleaner extends Thread {
    private static final Logger log = Logger.getLogger(ConnectionCleaner.class);

    /**
     * A weak reference, so this thread alone does not keep the client reachable.
     */
    private final WeakReference<CloseableHttpClient> client;
    private final long idleConnectionTimeout;

    ConnectionCleaner(CloseableHttpClient client, long idleConnectionTimeout) {
        if (idleConnectionTimeout < 0) {
            idleConnectionTimeout = 1000L * 30;
        }

        this.client = new WeakReference<CloseableHttpClient>(client);
        this.idleConnectionTimeout = idleConnectionTimeout;

        this.setName("Idle connection cleaner [" + client + "]");
        // As a daemon, the thread never keeps the JVM running.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(10000);
                CloseableHttpClient client = null;
                ClientConnectionManager mgr = null;
                try {
                    client = this.client.get();
                    if (client == null) {
                        return;
                    }
                    mgr = client.getConnectionManager();
                    if (mgr != null) {
                        mgr.closeIdleConnections(idleConnectionTimeout, TimeUnit.MILLISECONDS);
                    }
                }
                catch (Exception e) {
                    // Any other failure is logged, and the loop carries on with the next round.
                    log.error("Error in cleaner thread", e);
                }
                finally {
                    client = null;
                    mgr = null;
                }
            }
        }
        catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug("Terminated by interrupted", e);
            }
        }
    }
}
