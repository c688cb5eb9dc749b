/*
 * Abstract base for task models: it holds what a task runs against (application, environments,
 * tags), who runs it (role or group, user) and how it runs (type, pattern, duration, checkpoint
 * plan). Most setters are fluent and return the concrete type T. Several first pass the value and
 * its JSON key names to handleNull before storing it. Some fields are written in pairs by one
 * setter (user and userId, tags and tagIds, targetMatch and tagOption). The set* methods delegate
 * to the fluent ones.
 */
package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientIntegrated;
import com.torrotix.release.rest.framework.JsonReadOnly;
import com.torrotix.release.rest.models.Application;
import com.torrotix.release.rest.models.Group;
import com.torrotix.release.rest.models.Role;
import com.torrotix.release.rest.models.User;

public abstract class Task<T extends Task> extends ClientIntegrated<T> {
    public enum ExecutionPattern {
        ALWAYS,
        ONCE_PER_ENVIRONMENT
    }

    public enum TagMatch {
        ALL_TARGETS,
        WITH_ALL_OF_TAGS,
        WITH_ANY_OF_TAGS
    }

    public enum TaskType {
        ManualTask,
        PluginTask,
        SignalTask,
        WaitTask
    }

    public Boolean automated;
    public Boolean updateVersion;
    public Boolean active;
    public Boolean onlyChangedVersions;

    public Application application;
    public Role executorRole;
    public Group executorGroup;
    public User user;
    public Long duration;
    public ExecutionPattern taskPattern;
    public TagMatch targetMatch;
    public TagMatch tagOption;
    public TaskType taskType;
    public CheckpointPlan checkpointPlan;

    public String[] environments;
    public String[] tags;
    public String[] tagIds;
    public String[] taskTags;

    @JsonReadOnly public String[] prerequisiteIds = new String[0];
    @JsonReadOnly public Boolean userCanExecute;
    @JsonReadOnly public Boolean belongsToCurrentUser;
    @JsonReadOnly public String userName;
    public String userId;
    @JsonReadOnly public String[] completeEnvironments;

    @JsonReadOnly public TaskComment[] comments;

    @JsonReadOnly public SuggestedTask[] suggestionsReferencingThis;
    @JsonReadOnly public Integer taskOrderPos;

    public Task() {

    }

    public T setAutomated(boolean automated){ return automated(automated); }

    public T automated(boolean automated){
        this.automated = automated;
        return (T) this;
    }

    public Boolean getAutomated() {
        return automated;
    }

    public T active(boolean active){
        this.active = active;
        return (T) this;
    }

    public Boolean isActive(){
        return active;
    }

    /**
     * Unlike setAutomated and setApplication, this returns the raw Task type, so calls chained
     * after it lose the subclass type.
     */
    public Task setActive(boolean active){
        return active(active);
    }

    public T onlyChangedVersions(boolean onlyChangedVersions) {
        this.onlyChangedVersions = onlyChangedVersions;
        return (T) this;
    }

    public T updateVersion(boolean updateVersion){
        this.updateVersion = updateVersion;
        return (T) this;
    }

    public T application(Application application) {
        handleNull(application, "application");
        this.application = application;
        return (T) this;
    }

    public T setApplication(Application application) {
        return application(application);
    }

    /**
     * Role and group are mutually exclusive: setting the role clears executorGroup, and handleNull
     * is also called with null for the executorGroup key, mirroring the Group overload below.
     */
    public T executorRoleOrGroup(Role executorRole){
        handleNull(executorRole, "executorRole");
        this.executorRole = executorRole;

        handleNull(null, "executorGroup");
        this.executorGroup = null;
        return (T) this;
    }

    public T executorRoleOrGroup(Group executorGroup){
        handleNull(executorGroup, "executorGroup");
        this.executorGroup = executorGroup;

        handleNull(null, "executorRole");
        this.executorRole = null;
        return (T) this;
    }

    public T user(User user){
        // The null check covers both the user and userId keys, since both fields are set. A null
        // user clears both.
        handleNull(user, "user", "userId");
        this.user = user;
        // userId is copied from user.id at call time, so a later change to the user's id does not
        // reach userId.
        this.userId = user == null ? null : user.id;
        return (T) this;
    }

    public T duration(Long duration) {
        this.duration = duration;
        return (T) this;
    }
    
    public T taskType(TaskType taskType){
        this.taskType = taskType;
        return (T) this;
    }

    public T checkpointPlan(CheckpointPlan checkpointPlan){
        this.checkpointPlan = checkpointPlan;
        return (T) this;
    }

    public T taskPattern(ExecutionPattern taskPattern){
        this.taskPattern = taskPattern;
        return (T) this;
    }

    /**
     * The same value goes into both targetMatch and tagOption, so the two keys always carry one
     * choice when set here.
     */
    public T targetMatch(TagMatch targetMatch){
        this.targetMatch = targetMatch;
        this.tagOption = targetMatch;
        return (T) this;
    }

    public T environments(ReleaseEnvironment... environments){
        handleNull(environments, "environments");
        // Only ids are stored, not the environment objects, so the task refers to environments by
        // id.
        this.environments = ids(environments);
        return (T) this;
    }

    public T tags(EnvironmentTag... tags){
        // The boolean returned by handleNull picks the branch: on true, tags and tagIds each get
        // the id array; otherwise both are set to null.
        if(handleNull(tags, "tags", "tagIds")) {
            this.tags = ids(tags);
            this.tagIds = ids(tags);
        }else{
            this.tags = null;
            this.tagIds = null;
        }

        return (T) this;
    }

    public T taskTags(TaskTag... taskTags) {
        handleNull(taskTags, "taskTags");
        this.taskTags = ids(taskTags);
        return (T) this;
    }
}
