package com.daldania.elas.entities;

import com.daldania.elas.dto.DTONewsItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity wrapper around a DTONewsItem. Ordering and equality of comparison depend only on DTO.ID.
 */
public class NewsItem extends BusinessObject<NewsItem> {
	public DTONewsItem DTO;
	
	/**
	 * Default constructor, allocates a new {@link NewsItem}
	 */
	public NewsItem() {
		super();
	}
	
	/**
	 * Deserialize the given JSON object to this corresponding object
	 * 
	 * @param obj
	 *			Object to get deserialized
	 * @throws JSONException
	 */
	public NewsItem(JSONObject obj) throws JSONException {
		super(obj);
	}
	
	/**
	 * Deserialize the given JSON string to this corresponding object
	 * 
	 * @param serializedObj
	 *			Serialized object to get deserialized
	 * @throws JSONException
	 */
	public NewsItem(String serializedObj) throws JSONException {
		super(serializedObj);
	}
	
	/**
	 * These factory methods let any instance produce new NewsItems without a static type
	 * reference.
	 */
	public NewsItem create() {
		return new NewsItem();
	}
	
	public NewsItem create(JSONObject obj) throws JSONException {
		return new NewsItem(obj);
	}
	
	@Override
	JSONObject serializeToObj() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("ID", DTO.ID);
		obj.put("LastChange", DTO.LastChange);
		obj.put("Creation", DTO.Creation);
		obj.put("ImageURL", DTO.ImageURL);
		obj.put("Active", DTO.Active);
		obj.put("Type", DTO.Type);
		obj.put("Title", DTO.Title);
		obj.put("Intro", DTO.Intro);
		obj.put("Content", DTO.Content);
		obj.put("Date", DTO.Date);
		obj.put("Read", DTO.Read);
		return obj;
	}
	
	/**
	 * Fills this object's DTO from the members named as its fields. A missing member leaves the
	 * field's default.
	 */
	@Override
	NewsItem deserializeFromObj(JSONObject obj) throws JSONException {
		DTO = new DTONewsItem();
		DTO.ID = obj.optLong("ID");
		DTO.LastChange = obj.optLong("LastChange");
		DTO.Creation = obj.optLong("Creation");
		DTO.ImageURL = obj.optString("ImageURL", null);
		DTO.Active = obj.optBoolean("Active");
		DTO.Type = obj.optInt("Type");
		DTO.Title = obj.optString("Title", null);
		DTO.Intro = obj.optString("Intro", null);
		DTO.Content = obj.optString("Content", null);
		DTO.Date = obj.optLong("Date");
		DTO.Read = obj.optBoolean("Read");
		return this;
	}
	
	/**
	 * Expects an object whose "d" member is an array of items. For example, {"d":[{},{}]} yields
	 * two items. A missing "d" throws JSONException.
	 */
	public static ArrayList<NewsItem> deserializeArray(String serializedArray) throws JSONException {
		JSONArray jsonObjs = new JSONObject(serializedArray).getJSONArray("d");
		ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
		
		for (int i = 0; i < jsonObjs.length(); i++) {
			JSONObject jsonObj = jsonObjs.getJSONObject(i);
			newsItems.add(new NewsItem(jsonObj));
		}
		
		return newsItems;
	}

	@Override
	public int compareTo(NewsItem another) {
		// Sorts ascending by ID, and equal IDs compare as 0. Both objects need a non-null DTO.
		return new Long(this.DTO.ID).compareTo(new Long(another.DTO.ID));
	}
}
