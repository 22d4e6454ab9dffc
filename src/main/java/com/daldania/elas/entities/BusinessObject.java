package com.daldania.elas.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic business object (entity), supporting de/serialization and used as base
 * class for entity representations of database tables.
 * 
 * @param <T>
 *            Class implementing this {@link BusinessObject}
 */
public abstract class BusinessObject<T> implements IEntityFactory<T>,
		Comparable<T> {

	protected String loadUrl = null;

	public BusinessObject() {

	}

	/**
	 * Deserialize the given JSON string to a corresponding object
	 * 
	 * @param serializedObj
	 *            Serialized object to get deserialized
	 * @throws JSONException
	 */
	public BusinessObject(String serializedObj) throws JSONException {
		// The subclass override runs before the subclass's own field initializers and constructor
		// body. Those must not overwrite what deserialization set. The return value is discarded,
		// so the override has to fill this object.
		deserialize(serializedObj);
	}

	/**
	 * Deserialize the given JSON object to a corresponding object
	 * 
	 * @param obj
	 *            Object to get deserialized
	 * @throws JSONException
	 */
	public BusinessObject(JSONObject obj) throws JSONException {
		// The same ordering rule applies here: the override runs before subclass initializers. Its
		// result is ignored.
		deserializeFromObj(obj);
	}

	/**
	 * Serialize this object to a JSON string.
	 * 
	 * @return A JSON string, representing this object
	 * @throws JSONException
	 */
	public String serialize() throws JSONException {
		return serializeToObj().toString();
	}

	/**
	 * Deserialize a JSON string to an object of this type.
	 * 
	 * @param serializedObj
	 *            The JSON string to get deserialized
	 * @return The deserialized object
	 * @throws JSONException
	 */
	public T deserialize(String serializedObj) throws JSONException {
		JSONObject obj = new JSONObject(serializedObj);
		// Returns whatever the subclass override returns. That may be this object or a different
		// one.
		return deserializeFromObj(obj);
	}

	/**
	 * Inherited methods for real de/serialization, which has to be implemented
	 * for every entity, which wishes to support de/serialization.
	 */
	abstract JSONObject serializeToObj() throws JSONException;

	abstract T deserializeFromObj(JSONObject obj) throws JSONException;
}
