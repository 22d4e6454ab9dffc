package com.daldania.elas.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Declares a standard factory interface for {@link BusinessObject} entities.
 * 
 * @param <T>
 *            Class implementing this IEntityFactory
 */
public interface IEntityFactory<T> {

  /**
   * Delegate function, allowing creation of an empty object of entity from its
   * factory without explicit any static type reference.
   * 
   * @return Empty BusinessObject
   */
  public T create();

  /**
   * Deserialize the given JSON object to a corresponding object
   * 
   * @param obj
   *          Object to get deserialized
   * @return The deserialized object
   * @throws JSONException
   */
  public T create(JSONObject obj) throws JSONException;
}
