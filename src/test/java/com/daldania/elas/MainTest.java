/*
 * Checks Main's list when no sync runs. Rows written straight into the database appear only if
 * they are active and titled in language 1, and they are listed newest first. An item created now
 * shows today as its date, and the event and new markers follow the item's type and read flag.
 */
package com.daldania.elas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldania.elas.database.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void fresh() throws Exception {
		Fixtures.resetSingletons();
	}

	@Test
	public void listsActiveTitledItemsNewestFirstWithMarkers() {
		Application app = RuntimeEnvironment.getApplication();
		// A sync an instant ago: Main does not sync on start.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("lLastSync1", System.currentTimeMillis()).commit();
		SQLiteDatabase db = DBManager.getInstance(app).getWritableDatabase();
		long now = System.currentTimeMillis();
		// Ten days back (864,000,000 ms), so this row must not read as today; being read and of
		// type 1, it shows neither marker.
		Fixtures.newsItem(db, 1, true, now - 10 * 86400000L, 1, true, "Older", "older intro");
		// Created now, unread and of type 2: the top row, shown as today with both markers
		// visible.
		Fixtures.newsItem(db, 2, true, now, 2, false, "Newest", "newest intro");
		Fixtures.newsItem(db, 3, false, now, 1, false, "Inactive", "gone");
		// Item 4 is active but has text only in language 2, so it must not appear in the
		// language-1 list.
		db.execSQL("INSERT INTO ContentItem (ID, Active, Created, Type) VALUES (4, 1, 0, 1)");
		db.execSQL("INSERT INTO Localization (ContentItemID, LanguageID, Value) VALUES (4, 2, 'Other language')");

		Main main = Robolectric.buildActivity(Main.class).setup().get();

		String header = ((TextView) main.findViewById(R.id.main_txtLastSync)).getText().toString();
		assertTrue(header, header.startsWith(main.getString(R.string.main_lastupdate) + ": "));
		ListView list = main.findViewById(R.id.listView1);
		// Item 3 is left out because it is inactive; the two remaining titles are newest first.
		assertEquals("Newest,Older", Fixtures.titles(list));

		View newest = Fixtures.row(list, 1);
		assertEquals("newest intro", Fixtures.text(newest, R.id.listItem_txtPreview));
		assertEquals(main.getString(R.string.today), Fixtures.text(newest, R.id.listItem_txtDate));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.listItem_imageViewEvent).getVisibility());
		assertEquals(View.VISIBLE, newest.findViewById(R.id.listItem_imageViewNew).getVisibility());
		View older = Fixtures.row(list, 2);
		assertEquals(View.INVISIBLE, older.findViewById(R.id.listItem_imageViewEvent).getVisibility());
		assertEquals(View.INVISIBLE, older.findViewById(R.id.listItem_imageViewNew).getVisibility());
	}
}
