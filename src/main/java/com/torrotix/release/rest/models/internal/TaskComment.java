package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientEntity;

/**
 * A comment on a task.
 */
public class TaskComment extends ClientEntity<TaskComment> {

    {
        // Trailing slash lets ids append directly.
        path = "/taskComments/";
    }
}
