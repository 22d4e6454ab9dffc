package com.daldania.elas.entities;

import com.daldania.elas.dto.DTOSubsidiary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity wrapper around a DTOSubsidiary. Ordering and equality of comparison depend only on
 * DTO.ID.
 */
public class Subsidiary extends BusinessObject<Subsidiary> {
	public DTOSubsidiary DTO;
	
	/**
	 * Default constructor, allocates a new {@link Subsidiary}
	 */
	public Subsidiary() {
		super();
	}
	
	/**
	 * Deserialize the given JSON object to this corresponding object
	 * 
	 * @param obj
	 *			Object to get deserialized
	 * @throws JSONException
	 */
	public Subsidiary(JSONObject obj) throws JSONException {
		super(obj);
	}
	
	/**
	 * Deserialize the given JSON string to this corresponding object
	 * 
	 * @param serializedObj
	 *			Serialized object to get deserialized
	 * @throws JSONException
	 */
	public Subsidiary(String serializedObj) throws JSONException {
		super(serializedObj);
	}
	
	/**
	 * These factory methods let any instance produce new Subsidiaries without a static type
	 * reference.
	 */
	public Subsidiary create() {
		return new Subsidiary();
	}
	
	public Subsidiary create(JSONObject obj) throws JSONException {
		return new Subsidiary(obj);
	}
	
	@Override
	JSONObject serializeToObj() throws JSONException {
		return null;
	}
	
	@Override
	Subsidiary deserializeFromObj(JSONObject obj) throws JSONException {
		return null;
	}
	
	/**
	 * Expects an object whose "d" member is an array of items. For example, {"d":[{},{}]} yields
	 * two subsidiaries. A missing "d" throws JSONException.
	 */
	public static ArrayList<Subsidiary> deserializeArray(String serializedArray) throws JSONException {
		JSONArray jsonObjs = new JSONObject(serializedArray).getJSONArray("d");
		ArrayList<Subsidiary> cards = new ArrayList<Subsidiary>();
		
		for (int i = 0; i < jsonObjs.length(); i++) {
			JSONObject card = jsonObjs.getJSONObject(i);
			cards.add(new Subsidiary(card));
		}
		
		return cards;
	}

	@Override
	public int compareTo(Subsidiary another) {
		// Sorts ascending by ID, and equal IDs compare as 0. Both objects need a non-null DTO.
		return new Long(this.DTO.ID).compareTo(new Long(another.DTO.ID));
	}

}
