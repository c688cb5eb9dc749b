/*
 * User model under /users/; getOrCreateByName calls findOrSave on a new user that holds only the
 * name.
 */
package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

public class User extends ClientDescribed<User> {

	{
		path = "/users/";
	}

	public static User getOrCreateByName(String name) {
		return new User().name(name).findOrSave();
	}
}
