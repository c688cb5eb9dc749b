package com.torrotix.release.rest.models;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * The notifications sent for a scheduled deployment's events.
 */
public class NotificationScheme extends ClientDescribed<NotificationScheme> {

	{
		// Runs at construction, before any setter, so every instance uses this path.
		path = "/notificationSchemes/";
	}
}
