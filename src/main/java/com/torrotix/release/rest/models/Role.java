package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

public class Role extends ClientDescribed<Role> {

	/**
	 * The administrator role a new server is installed with.
	 */
	public static final Role ADMIN = new Role().id("00000000-0000-0000-0000-000000000002").name("Admin");

	{
		path = "/roles/";
	}

	/**
	 * Only the name is set before findOrSave, so the name alone identifies the role.
	 */
	public static Role getOrCreateByName(String name) {
		return new Role().name(name).findOrSave();
	}
}
