package com.torrotix.release.rest.framework;

import static com.jayway.restassured.RestAssured.given;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.internal.mapper.ObjectMapperType;
import com.jayway.restassured.response.Response;
import com.jayway.restassured.specification.RequestSpecification;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A model that is a REST resource of the Release server under path (writes go to oldPath when
 * writeToOldPath is set). Bodies are JSON through Gson; the server's address and credentials are
 * RestAssured's own static settings. Setters return T so calls chain on the concrete model.
 */
public abstract class ClientEntity<T extends ClientEntity> {

	/**
	 * Sends the public fields only: @JsonReadOnly fields come from the server, and private
	 * fields are the client's own state.
	 */
	private static final Gson WRITER = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
		public boolean shouldSkipField(FieldAttributes field) {
			return field.getAnnotation(JsonReadOnly.class) != null || field.hasModifier(Modifier.PRIVATE);
		}

		public boolean shouldSkipClass(Class<?> type) {
			return false;
		}
	}).create();

	public String id;

	/**
	 * transient keeps these out of Gson's output and out of the field copy in read, so each
	 * instance's paths and query survive a read.
	 */
	protected transient String path;
	protected transient String oldPath;
	protected transient boolean writeToOldPath;
	protected transient Query query = new Query();
	protected transient Logger log = Logger.getLogger(getClass());
	/**
	 * Keys are JSON member names, not Java field names.
	 */
	private transient Set<String> nullKeys = new LinkedHashSet<String>();

	/**
	 * Query parameters (such as format) that the reads of this entity send.
	 */
	public static class Query {
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		public RequestSpecification apply(RequestSpecification request) {
			return request.queryParams(params);
		}
	}

	/**
	 * Base of the generators that provision sample entities of type T on the server.
	 */
	public abstract static class DataGenerator<T extends ClientEntity> {
	}

	public String getId() {
		return id;
	}

	public T id(String id) {
		this.id = id;
		return (T) this;
	}

	public String path() {
		return path;
	}

	public String path(String id) {
		// The paths end with "/", so "/applications/" plus "42" gives "/applications/42".
		return path + id;
	}

	public String oldPath(String id) {
		return oldPath + id;
	}

	private String writePath(String id) {
		return (writeToOldPath ? oldPath : path) + id;
	}

	public Class<T> modelClass() {
		return (Class<T>) getClass();
	}

	public Class<T[]> arrayClass() {
		// An empty array's class, for example Application[].class, tells Gson which array type to
		// build.
		return (Class<T[]>) Array.newInstance(getClass(), 0).getClass();
	}

	public T format(String format) {
		return param("format", format);
	}

	public T param(String name, String value) {
		// A repeated name replaces its earlier value; insertion order is kept.
		query.params.put(name, value);
		return (T) this;
	}

	/**
	 * @return the entities' ids in order, or null for a null array
	 */
	public static String[] ids(ClientEntity<?>... entities) {
		if (entities == null) {
			return null;
		}
		String[] ids = new String[entities.length];
		for (int i = 0; i < entities.length; i++) {
			// An entity without an id gives a null entry; a null element throws
			// NullPointerException.
			ids[i] = entities[i].id;
		}
		return ids;
	}

	/**
	 * A null value makes the keys go out as explicit JSON nulls, so the server clears them; a
	 * value cancels that.
	 * @return whether the value is not null
	 */
	protected boolean handleNull(Object value, String... keys) {
		if (value == null) {
			nullKeys.addAll(Arrays.asList(keys));
		} else {
			nullKeys.removeAll(Arrays.asList(keys));
		}
		return value != null;
	}

	public String toJson() {
		return json().toString();
	}

	private JsonObject json() {
		JsonObject json = WRITER.toJsonTree(this).getAsJsonObject();
		for (String key : nullKeys) {
			// Gson omits null fields by default, so a cleared field is absent and gets an explicit
			// null here. A key that is already present keeps its value.
			if (!json.has(key)) {
				json.add(key, JsonNull.INSTANCE);
			}
		}
		return json;
	}

	/**
	 * Sets this entity's public fields to those of the JSON of a response (a field the JSON lacks
	 * takes its initial value) and returns it; private fields keep the client's state.
	 */
	protected T read(Response response) {
		return read(response.asString());
	}

	private T read(String json) {
		// Gson builds a fresh instance, so fields missing from the JSON keep that instance's
		// initializer values.
		Object fresh = new Gson().fromJson(json, getClass());
		// Walks up the superclasses so inherited fields such as id and name are copied too.
		for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// @JsonReadOnly fields are public, so they are copied and the server's values
				// arrive.
				if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
					try {
						field.set(this, field.get(fresh));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return (T) this;
	}

	public Response getResponse() {
		// Any status other than 200 fails RestAssured's expectation.
		return query.apply(given()).expect().statusCode(200).when().get(path(id));
	}

	/**
	 * Re-reads this entity from the server, in place.
	 */
	public T get() {
		log.debug("get()");
		return read(getResponse());
	}

	public T[] getAll() {
		log.debug("getAll()");
		return query.apply(given()).expect().statusCode(200).when().get(path).as(arrayClass(), ObjectMapperType.GSON);
	}

	/**
	 * Posts a new entity (no id yet) or puts an existing one; this takes the server's answer.
	 */
	public T save() {
		log.debug("save()");
		// No id means the server has not created the entity yet.
		return id == null ? post() : put();
	}

	public T post() {
		return read(given().contentType(ContentType.JSON).body(toJson())
				.expect().statusCode(200).when().post(writePath("")));
	}

	public T put() {
		return read(given().contentType(ContentType.JSON).body(toJson())
				.expect().statusCode(200).when().put(writePath(id)));
	}

	public Response delete() {
		log.debug("delete()");
		// No status is expected here; the caller checks the returned response.
		return given().delete(writePath(id));
	}

	public List<T> post(List<T> entities) {
		// Sends everything in one batch. An empty list gives size 0, but the loop never runs.
		return post(entities, entities.size());
	}

	/**
	 * Posts the entities as JSON arrays of at most batchSize each; every entity takes its
	 * created copy (and id) from the answer, in order.
	 */
	public List<T> post(List<T> entities, int batchSize) {
		// batchSize must be at least 1 for a non-empty list; with 0, from never advances.
		for (int from = 0; from < entities.size(); from += batchSize) {
			// For example 5 entities in batches of 2 give ranges [0,2), [2,4) and [4,5).
			List<T> batch = entities.subList(from, Math.min(from + batchSize, entities.size()));
			JsonArray body = new JsonArray();
			for (T entity : batch) {
				body.add(((ClientEntity<?>) entity).json());
			}
			JsonArray created = JsonParser.parseString(given().contentType(ContentType.JSON).body(body.toString())
					.expect().statusCode(200).when().post(writePath("")).asString()).getAsJsonArray();
			// Assumes the answer lists the created entities in the same order and number as the
			// batch.
			for (int i = 0; i < batch.size(); i++) {
				((ClientEntity<?>) batch.get(i)).read(created.get(i).toString());
			}
		}
		return entities;
	}
}
