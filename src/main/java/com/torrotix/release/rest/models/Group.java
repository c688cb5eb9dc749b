package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A group of users that can execute tasks.
 */
public class Group extends ClientDescribed<Group> {

	{
		// Set in an instance initializer, so every new Group carries this path from construction.
		path = "/groups/";
	}
}
