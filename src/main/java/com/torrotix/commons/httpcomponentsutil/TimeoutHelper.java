package com.torrotix.commons.httpcomponentsutil;

class TimeoutHelper {

    /**
     * @return the timeout in milliseconds, or -1 (the system default) when none is set
     */
    int getTimeout(int timeoutMillis) {
        // Zero and negative values both map to -1. For example, 0 gives -1 and 5000 gives 5000.
        return timeoutMillis > 0 ? timeoutMillis : -1;
    }
}
