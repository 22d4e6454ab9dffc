/*
 * Round-trips NewsItem and Subsidiary through their JSON forms without Android. A fully set DTO is
 * serialized and read back, both singly and inside an array under the key d, and every public
 * field must come back equal. An empty object in the array yields an entity with default fields:
 * null for strings and 0 for ids.
 */
package com.daldania.elas.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daldania.elas.dto.DTONewsItem;
import com.daldania.elas.dto.DTOSubsidiary;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;

public class EntitiesTest {

	/** Every field of the copy's DTO equals the original's. */
	private static void assertSameFields(Object original, Object copy) throws Exception {
		// getFields lists the public fields of the original's class, inherited ones too. The copy
		// is read with the same Field objects, so it must be of that class.
		for (Field field : original.getClass().getFields())
			assertEquals(field.getName(), field.get(original), field.get(copy));
	}

	@Test
	public void newsItemsGoToJsonAndBack() throws Exception {
		NewsItem item = new NewsItem();
		item.DTO = new DTONewsItem();
		item.DTO.ID = 7;
		item.DTO.LastChange = 1700000000001L;
		item.DTO.Creation = 1700000000002L;
		// A path with a space checks that the URL text is kept as it is.
		item.DTO.ImageURL = "/Files/Catalogs/Images/a b.png";
		item.DTO.Active = true;
		item.DTO.Type = 2;
		item.DTO.Title = "Title";
		item.DTO.Intro = "Intro";
		item.DTO.Content = "<p>Content</p>";
		item.DTO.Date = 1700000000003L;
		item.DTO.Read = true;

		assertSameFields(item.DTO, new NewsItem(item.serialize()).DTO);
		ArrayList<NewsItem> items = NewsItem.deserializeArray("{\"d\":[" + item.serialize() + ",{}]}");
		assertEquals(2, items.size());
		assertSameFields(item.DTO, items.get(0).DTO);
		assertNull(items.get(1).DTO.Title);
	}

	@Test
	public void subsidiariesGoToJsonAndBack() throws Exception {
		Subsidiary subsidiary = new Subsidiary();
		subsidiary.DTO = new DTOSubsidiary();
		subsidiary.DTO.ID = 301;
		subsidiary.DTO.LastChange = 1700000000001L;
		subsidiary.DTO.Creation = 1700000000002L;
		subsidiary.DTO.Active = true;
		subsidiary.DTO.Latitude = 48.3064f;
		subsidiary.DTO.Longitude = 14.2858f;
		subsidiary.DTO.Email = "linz@elas.example";
		subsidiary.DTO.Phone = "+43 732 000000";
		subsidiary.DTO.Fax = "+43 732 000001";
		subsidiary.DTO.Skype = "elas.linz";
		subsidiary.DTO.Address = "Hauptplatz 1";
		subsidiary.DTO.City = "4020 Linz";
		subsidiary.DTO.BusinessHours = "Mon-Fri 8:00-17:00";
		subsidiary.DTO.Name = "Elas Linz";
		subsidiary.DTO.ShortName = "Linz";

		// Subsidiary is read back with create from the object form, not from a string.
		assertSameFields(subsidiary.DTO, subsidiary.create(subsidiary.serializeToObj()).DTO);
		ArrayList<Subsidiary> subsidiaries = Subsidiary.deserializeArray("{\"d\":[{}," + subsidiary.serialize() + "]}");
		assertEquals(2, subsidiaries.size());
		assertEquals(0, subsidiaries.get(0).DTO.ID);
		assertSameFields(subsidiary.DTO, subsidiaries.get(1).DTO);
	}
}
