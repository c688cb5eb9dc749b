/*
 * Approval template model under /approvalTemplates/ that links a phase with an executor role; the
 * phase and executorRole setters fill those fields and return this, so a template can be built in
 * one fluent chain.
 */
package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;
import com.torrotix.release.rest.models.Role;

/**
 * An approval that deployments in a phase need from a role.
 */
public class ApprovalTemplate extends ClientDescribed<ApprovalTemplate> {

    public Phase phase;
    public Role executorRole;

    {
        path = "/approvalTemplates/";
    }

    public ApprovalTemplate phase(Phase phase) {
        this.phase = phase;
        return this;
    }

    public ApprovalTemplate executorRole(Role executorRole) {
        this.executorRole = executorRole;
        return this;
    }
}
