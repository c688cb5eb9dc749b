package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A client on the given connection manager that can send its credentials before the server
 * asks for them.
 */
class PreemptiveAuthHttpClient extends DefaultHttpClient {

    PreemptiveAuthHttpClient(ClientConnectionManager manager) {
        super(manager);
    }

    void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        // The existing interceptor is removed first, so repeated calls never add a second one and
        // false switches it off.
        removeRequestInterceptorByClass(CloseableHttpClientBuilder.PreemptiveAuthInterceptor.class);
        if (preemptiveAuthentication) {
            // Index 0 places it ahead of the other request interceptors.
            addRequestInterceptor(new CloseableHttpClientBuilder.PreemptiveAuthInterceptor(), 0);
        }
    }
}
