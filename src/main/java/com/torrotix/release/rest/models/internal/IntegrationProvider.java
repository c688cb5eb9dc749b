package com.torrotix.release.rest.models.internal;

import com.torrotix.release.rest.framework.ClientDescribed;

/**
 * A connection of the Release server to an outside system.
 */
public class IntegrationProvider<T extends IntegrationProvider> extends ClientDescribed<T> {

	public enum IntegrationProviderType {
		PLUGIN;
	}

	public IntegrationProviderType integrationType;

	{
		path = "/integrationProviders/";
	}

	/**
	 * Plugin providers come back as PluginIntegrationProvider (read again by id), so their
	 * plugin can be seen.
	 */
	@Override
	public T[] getAll() {
		T[] all = super.getAll();
		for (int i = 0; i < all.length; i++) {
			// The instanceof check skips entries that already have the subtype; each other plugin
			// entry costs one more request by id.
			if (all[i].integrationType == IntegrationProviderType.PLUGIN && !(all[i] instanceof PluginIntegrationProvider)) {
				all[i] = (T) new PluginIntegrationProvider().id(all[i].id).get();
			}
		}
		return all;
	}
}
