package com.torrotix.release.rest.framework;

/**
 * An entity with a name and a description.
 */
public abstract class ClientDescribed<T extends ClientDescribed> extends ClientEntity<T> {

	public String name;
	public String description;

	public String getName() {
		return name;
	}

	public T name(String name) {
		this.name = name;
		return (T) this;
	}

	public T description(String description) {
		this.description = description;
		return (T) this;
	}

	/**
	 * Returns the server's entity of this name (the first one listed), or saves this one when
	 * there is none.
	 */
	public T findOrSave() {
		// Fetches the full list from the server on every call.
		for (T existing : getAll()) {
			// name must be set; a null name throws NullPointerException here.
			if (name.equals(existing.name)) {
				return existing;
			}
		}
		return save();
	}
}
