package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientEntity;

/**
 * A task that the server suggests from another one.
 */
public class SuggestedTask extends ClientEntity<SuggestedTask> {

    {
        // Trailing slash lets path(id) and action suffixes append directly.
        path = "/suggestedTasks/";
    }
}
