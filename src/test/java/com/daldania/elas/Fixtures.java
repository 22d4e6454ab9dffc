/*
 * Shared setup for the Robolectric tests. resetSingletons clears the app's static instances,
 * startService serves a private copy of the sample data, and newsItem writes rows straight into
 * the database. startMain with awaitSync brings Main up and waits out its background sync by
 * pumping the main looper. row, text and titles read the list as its adapter binds it.
 */
package com.daldania.elas;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldania.elas.database.DBManager;
import com.daldania.elas.synchronization.SyncManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.robolectric.Robolectric;

import standin.WebServiceStandIn;

/**
 * Test helpers: fresh singletons, the web service stand-in, rows in the app's database, the end
 * of a sync and the text of the list's rows.
 */
public class Fixtures {

	/** The app's singletons outlive a test under Robolectric; each test starts without them. */
	public static void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { DBManager.class, SyncManager.class }) {
			// Relies on each class having a static field named instance; renaming it makes
			// getDeclaredField throw NoSuchFieldException, and the null target works because the
			// field is static.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Starts the web service stand-in on a copy of the sample data in folder. */
	public static HttpServer startService(File folder) throws IOException {
		for (String name : new String[] { "catalogs.json", "news1.png" })
			Files.copy(new File("stubs/webservice/data", name).toPath(), folder.toPath().resolve(name));
		return WebServiceStandIn.start(0, new File(folder, "catalogs.json"));
	}

	/** Stores a news item with its title and intro in language 1. */
	public static void newsItem(SQLiteDatabase db, long id, boolean active, long created, int type,
			boolean read, String title, String intro) {
		// Created is stored as both Created and Modified, and the booleans as 1 or 0.
		db.execSQL("INSERT INTO ContentItem (ID, Active, Created, Modified, Type, Read) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { id, active ? 1 : 0, created, created, type, read ? 1 : 0 });
		// The title is the language-1 text with no LayoutTag; the intro is the one tagged
		// vorspann.
		db.execSQL("INSERT INTO Localization (ContentItemID, LanguageID, LayoutTag, Value) VALUES (?, 1, NULL, ?)",
				new Object[] { id, title });
		db.execSQL("INSERT INTO Localization (ContentItemID, LanguageID, LayoutTag, Value) VALUES (?, 1, 'vorspann', ?)",
				new Object[] { id, intro });
	}

	/**
	 * Waits until the sync thread's outcome, posted to Main's handler on the main looper, has
	 * replaced the "updating" header line.
	 */
	public static void awaitSync(Main main) throws InterruptedException {
		TextView header = main.findViewById(R.id.main_txtLastSync);
		// Polls at most 400 times 50 ms, about 20 s. It ends at once when the header never shows
		// the updating text. On timeout it returns quietly, leaving the failure to the caller's
		// asserts.
		for (int i = 0; i < 400 && header.getText().toString().equals(main.getString(R.string.main_updating)); i++) {
			Thread.sleep(50);
			// Delivers what has been posted to the main looper so far, including the sync's
			// outcome.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts Main as the app starts and waits for its start-up sync, if one runs. */
	public static Main startMain() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		awaitSync(main);
		return main;
	}

	/** The list row at position (0 is the search header) as the app's adapter binds it. */
	public static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row view on each call.
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The titles of the list's rows, top to bottom. */
	public static String titles(ListView list) {
		StringBuilder titles = new StringBuilder();
		// Starts at 1, so it assumes exactly one header row.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			titles.append(i > 1 ? "," : "").append(text(row(list, i), R.id.listItem_txtTitle));
		return titles.toString();
	}
}
