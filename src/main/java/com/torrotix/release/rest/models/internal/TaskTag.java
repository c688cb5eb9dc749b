package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A coloured tag on tasks.
 */
public class TaskTag extends ClientDescribed<TaskTag> {

    /**
     * Stored exactly as given, since this class checks no format.
     */
    public String color;

    {
        path = "/taskTags/";
    }

    public TaskTag color(String color) {
        this.color = color;
        return this;
    }

    /**
     * The color is used only when the tag is created.
     */
    public static TaskTag getOrCreateByName(String name, String color) {
        // Both name and colour are set before findOrSave runs.
        return new TaskTag().name(name).color(color).findOrSave();
    }
}
