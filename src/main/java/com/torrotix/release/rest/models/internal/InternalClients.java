/*
 * Each factory only calls the no-argument constructor, so every call yields a separate object and
 * nothing is sent to the server until the caller saves it.
 * DeploymentPlan.createSimpleDeploymentPlan uses segmentPlan() and taskPlan() this way to start
 * fluent chains.
 */
package com.torrotix.release.rest.models.internal;

/**
 * New, unsaved instances of the internal models.
 */
public class InternalClients {

    public static Plugin plugin() {
        return new Plugin();
    }

    /**
     * Built with the raw constructor because IntegrationProvider's type parameter refers to
     * itself; the wildcard return type avoids naming that parameter.
     */
    public static IntegrationProvider<?> integrationProvider() {
        return new IntegrationProvider();
    }

    public static UCMobilePluginIntegrationProvider ucmobilePluginIntegrationProvider() {
        return new UCMobilePluginIntegrationProvider();
    }

    public static ScheduledDeployment scheduledDeployment() {
        return new ScheduledDeployment();
    }

    public static DeploymentExecutionUpdate deploymentExecutionUpdate() {
        return new DeploymentExecutionUpdate();
    }

    public static SegmentPlan segmentPlan() {
        return new SegmentPlan();
    }

    public static TaskPlan taskPlan() {
        return new TaskPlan();
    }

    public static TaskExecution taskExecution() {
        return new TaskExecution();
    }

    public static ApprovalTemplate approvalTemplate() {
        return new ApprovalTemplate();
    }

    public static TaskTag taskTag() {
        return new TaskTag();
    }
}
