/*
 * Base for segment models with fluent setters that return the concrete subtype T, so chained calls
 * keep the subclass type; subclasses must pass themselves as T for the unchecked casts to hold.
 */
package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.models.Role;

public abstract class Segment<T extends Segment> extends ClientDescribed<T> {
    public Role executorRole;
    public String executionPattern;
    public Boolean enforceSequential;

    /**
     * Starts as an empty array, not null, so a segment with no prerequisites still has a
     * zero-length id list.
     */
    public String[] prerequisiteIds = new String[0];

    @JsonReadOnly public Integer relativePosition;
    @JsonReadOnly public Long lastRefresh;

    public Segment() {

    }

    public T executorRole(Role executorRole){
        this.executorRole = executorRole;
        return (T) this;
    }

    public T executionPattern(String executionPattern){
        this.executionPattern = executionPattern;
        return (T) this;
    }

    public T enforceSequential(Boolean enforceSequential) {
        this.enforceSequential = enforceSequential;
        return (T) this;
    }
}
