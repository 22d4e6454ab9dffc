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
		JSONObject obj = new JSONObject();
		obj.put("ID", DTO.ID);
		obj.put("LastChange", DTO.LastChange);
		obj.put("Creation", DTO.Creation);
		obj.put("Active", DTO.Active);
		obj.put("Latitude", DTO.Latitude);
		obj.put("Longitude", DTO.Longitude);
		obj.put("Email", DTO.Email);
		obj.put("Phone", DTO.Phone);
		obj.put("Fax", DTO.Fax);
		obj.put("Skype", DTO.Skype);
		obj.put("Address", DTO.Address);
		obj.put("City", DTO.City);
		obj.put("BusinessHours", DTO.BusinessHours);
		obj.put("Name", DTO.Name);
		obj.put("ShortName", DTO.ShortName);
		return obj;
	}
	
	/**
	 * Fills this object's DTO from the members named as its fields. A missing member leaves the
	 * field's default.
	 */
	@Override
	Subsidiary deserializeFromObj(JSONObject obj) throws JSONException {
		DTO = new DTOSubsidiary();
		DTO.ID = obj.optLong("ID");
		DTO.LastChange = obj.optLong("LastChange");
		DTO.Creation = obj.optLong("Creation");
		DTO.Active = obj.optBoolean("Active");
		DTO.Latitude = (float) obj.optDouble("Latitude", 0);
		DTO.Longitude = (float) obj.optDouble("Longitude", 0);
		DTO.Email = obj.optString("Email", null);
		DTO.Phone = obj.optString("Phone", null);
		DTO.Fax = obj.optString("Fax", null);
		DTO.Skype = obj.optString("Skype", null);
		DTO.Address = obj.optString("Address", null);
		DTO.City = obj.optString("City", null);
		DTO.BusinessHours = obj.optString("BusinessHours", null);
		DTO.Name = obj.optString("Name", null);
		DTO.ShortName = obj.optString("ShortName", null);
		return this;
	}
	
	/**
	 * Expects an object whose "d" member is an array of items. For example, {"d":[{},{}]} yields
	 * two subsidiaries. A missing "d" throws JSONException.
	 */
	public static ArrayList<Subsidiary> deserializeArray(String serializedArray) throws JSONException {
		JSONArray jsonObjs = new JSONObject(serializedArray).getJSONArray("d");
		ArrayList<Subsidiary> subsidiaries = new ArrayList<Subsidiary>();
		
		for (int i = 0; i < jsonObjs.length(); i++) {
			JSONObject jsonObj = jsonObjs.getJSONObject(i);
			subsidiaries.add(new Subsidiary(jsonObj));
		}
		
		return subsidiaries;
	}

	@Override
	public int compareTo(Subsidiary another) {
		// Sorts ascending by ID, and equal IDs compare as 0. Both objects need a non-null DTO.
		return new Long(this.DTO.ID).compareTo(new Long(another.DTO.ID));
	}

}
