/*
 * Tests DBManager and SubsidiaryRepository directly on the app's SQLite database. It covers the
 * backup copy written to the public Elas_Data folder, and looking up subsidiaries by id or
 * SortIndex with their texts from Localization. Each test first resets the singletons and opens
 * the writable database.
 */
package com.daldania.elas.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.daldania.elas.Fixtures;
import com.daldania.elas.entities.Subsidiary;
import com.daldania.elas.repository.SubsidiaryRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SQLiteDatabase db;

	@Before
	public void open() throws Exception {
		Fixtures.resetSingletons();
		db = DBManager.getInstance(app).getWritableDatabase();
	}

	@Test
	public void backupCopiesTheDatabaseAndReplacesAnOlderCopy() throws Exception {
		File backup = new File(Environment.getExternalStoragePublicDirectory("Elas_Data"), "Backup_elas.db");
		File database = app.getDatabasePath("elas.db");

		DBManager.backupDB();
		byte[] first = Files.readAllBytes(backup.toPath());
		// The first backup is a byte-for-byte copy of elas.db.
		assertArrayEquals(Files.readAllBytes(database.toPath()), first);

		Fixtures.newsItem(db, 1, true, 1000, 1, false, "Title", "Intro");
		// Writes a write-ahead log's pages into the database file.
		db.rawQuery("PRAGMA wal_checkpoint(FULL)", null).close();
		// A second backup over the existing file must match the changed database, not the first
		// copy.
		DBManager.backupDB();
		byte[] second = Files.readAllBytes(backup.toPath());
		assertArrayEquals(Files.readAllBytes(database.toPath()), second);
		// Differing from the first copy shows the file was replaced, not kept.
		assertFalse(Arrays.equals(first, second));
	}

	@Test
	public void subsidiariesAreFoundByIdAndSortIndexWhileActive() {
		for (int id : new int[] { 1, 2 }) {
			// Subsidiary 1 is active with SortIndex 10 and subsidiary 2 is inactive with SortIndex
			// 20; both get a button text and a city.
			db.execSQL("INSERT INTO Subsidiary (ID, Active, SortIndex, Latitude, Longitude) VALUES (?, ?, ?, 48.5, 14.5)",
					new Object[] { id, id == 1 ? 1 : 0, id * 10 });
			db.execSQL("INSERT INTO Localization (ContentItemID, LanguageID, LayoutTag, Value) VALUES (?, 1, 'mobileButtonText', ?)",
					new Object[] { id, "Button " + id });
			db.execSQL("INSERT INTO Localization (ContentItemID, LanguageID, LayoutTag, Value) VALUES (?, 1, 'mobileCity', ?)",
					new Object[] { id, "City " + id });
		}

		Subsidiary byId = SubsidiaryRepository.select(db, 1, 1, "mobileButtonText");
		// mobileButtonText, the tag passed in, fills ShortName, and mobileCity fills City.
		assertEquals("Button 1", byId.DTO.ShortName);
		assertEquals("City 1", byId.DTO.City);
		// 48.5 is exact in float, so a delta of 0 works.
		assertEquals(48.5f, byId.DTO.Latitude, 0);
		assertEquals(1, SubsidiaryRepository.selectBySortIndex(db, 10, 1, "mobileButtonText").DTO.ID);
		// An inactive subsidiary gives null both by id and by SortIndex, just as an unknown id
		// does.
		assertNull(SubsidiaryRepository.select(db, 2, 1, "mobileButtonText"));
		assertNull(SubsidiaryRepository.selectBySortIndex(db, 20, 1, "mobileButtonText"));
		assertNull(SubsidiaryRepository.select(db, 3, 1, "mobileButtonText"));
	}
}
