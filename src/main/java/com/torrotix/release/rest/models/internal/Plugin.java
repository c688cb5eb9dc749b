package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A plugin installed on the Release server; several versions of one plugin can be installed.
 */
public class Plugin extends ClientDescribed<Plugin> {

	public Integer version;

	{
		path = "/plugins/";
	}

	/**
	 * @return the installed plugin of that name with the highest version, or null
	 */
	public Plugin getLatestVersionByName(String name) {
		Plugin latest = null;
		for (Plugin plugin : getAll()) {
			// The strict comparison keeps the first plugin seen when versions are equal. Every
			// listed plugin needs a non-null name and version.
			if (plugin.name.equals(name) && (latest == null || plugin.version > latest.version)) {
				latest = plugin;
			}
		}
		return latest;
	}
}
