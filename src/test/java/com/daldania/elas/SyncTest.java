/*
 * Exercises synchronization against the server set up in @Before, which reads a per-test copy of
 * the sample data. It covers the start-up sync and a later refresh through Main, a failed sync,
 * and SyncManager.syncnow called directly with no handler. Tests change the answers by rewriting
 * the copied catalogs.json or by adding a handler to the server before the sync runs.
 */
package com.daldania.elas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.daldania.elas.database.DBManager;
import com.daldania.elas.entities.NewsItem;
import com.daldania.elas.repository.NewsItemRepository;
import com.daldania.elas.repository.SubsidiaryRepository;
import com.daldania.elas.synchronization.SyncManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Key of the news array in the catalogs JSON.
	 */
	private static final String NEWS_CATALOG = "D210E311-073E-46CC-BA18-A777BA535EA6";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data;
	private HttpServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void startService() throws Exception {
		Fixtures.resetSingletons();
		server = Fixtures.startService(folder.getRoot());
		data = new File(folder.getRoot(), "catalogs.json");
	}

	@After
	public void stopService() {
		server.stop(0);
	}

	@Test
	public void startUpSyncListsTheServiceNewsAndDownloadsImages() throws Exception {
		ListView list = Fixtures.startMain().findViewById(R.id.listView1);

		assertEquals("Digital document day,New opening hours in Linz,Archive scanning webinar", Fixtures.titles(list));
		// The sync saves the image, byte for byte, into the app's files as Images_news1.png.
		assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "news1.png").toPath()),
				Files.readAllBytes(app.getFileStreamPath("Images_news1.png").toPath()));
	}

	@Test
	public void refreshBringsNewItemsAndUpdatesKnownOnes() throws Exception {
		Main main = Fixtures.startMain();
		ListView list = main.findViewById(R.id.listView1);

		// One second ahead of now, in the service's timestamp format, so the change is later than
		// the stored last sync time.
		String modified = LocalDateTime.now().plusSeconds(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
		JSONObject catalogs = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		JSONArray news = catalogs.getJSONArray(NEWS_CATALOG);
		JSONObject changed = news.getJSONObject(0);
		// Renames the first news item in language 1 and marks it as modified.
		changed.put("Modified", modified).getJSONArray("Descriptions").getJSONObject(0).put("Name", "Linz opens earlier");
		// A copy of that item as new item 104, created now, with only a language-1 name. The list
		// must show it first and the renamed item in its old place.
		news.put(new JSONObject(changed.toString()).put("ContentItemID", 104).put("Created", modified)
				.put("Descriptions", new JSONArray().put(new JSONObject().put("LanguageID", 1).put("Name", "Fresh news"))));
		Files.write(data.toPath(), catalogs.toString().getBytes("UTF-8"));

		main.findViewById(R.id.main_imageView_refresh).performClick();
		Fixtures.awaitSync(main);

		assertEquals("Fresh news,Digital document day,Linz opens earlier,Archive scanning webinar", Fixtures.titles(list));
	}

	@Test
	public void failedSyncAlertsAndKeepsThePreviousSyncTime() throws Exception {
		// Two hours old, so Main syncs on start, unlike the instant-old time in MainTest.
		long previous = System.currentTimeMillis() - 2 * 3600000L;
		preferences.edit().putLong("lLastSync1", previous).commit();
		// Unparseable data makes the start-up sync fail.
		Files.write(data.toPath(), "not json".getBytes("UTF-8"));

		Main main = Fixtures.startMain();
		ListView list = main.findViewById(R.id.listView1);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(shadowOf(alert).getMessage().toString().startsWith(main.getString(R.string.main_updatefailed)));
		// A failed sync leaves the stored time alone, and the header shows it with a medium date
		// and a short time.
		assertEquals(previous, preferences.getLong("lLastSync1", 0));
		String header = ((TextView) main.findViewById(R.id.main_txtLastSync)).getText().toString();
		assertEquals(main.getString(R.string.main_lastupdate) + ": "
				+ DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(previous)), header);
		// Only the search header is left: no item rows.
		assertEquals(0, list.getAdapter().getCount() - 1);
	}

	@Test
	public void syncnowStoresWithoutAHandler() {
		// The asserts right after this call rely on syncnow having stored everything by the time
		// it returns.
		SyncManager.getInstance(app, null).syncnow();

		// Three news items and two subsidiaries, as in the sample data.
		assertEquals(3, NewsItemRepository.selectAll(DBManager.getInstance(app).getWritableDatabase(), 1).size());
		assertEquals(2, SubsidiaryRepository.selectAll(DBManager.getInstance(app).getWritableDatabase(), 1, "mobileButtonText").size());
		// The server's time is kept as the next DateFrom.
		assertTrue(LocalDateTime.parse(preferences.getString("sLastSync1", "")).isAfter(LocalDateTime.now().minusMinutes(1)));
	}

	@Test
	public void sevenDigitFractionsOfASecondAreReadAsMilliseconds() throws Exception {
		String catalogs = new String(Files.readAllBytes(data.toPath()), "UTF-8");
		// Seven fraction digits: .5000000 must mean 500 ms; read as a plain millisecond count, it
		// would add 5,000,000 ms, about 83 minutes.
		Files.write(data.toPath(), catalogs.replace("2026-12-10T09:00:00.000", "2026-12-10T09:00:00.5000000").getBytes("UTF-8"));

		SyncManager.getInstance(app, null).syncnow();

		NewsItem item = NewsItemRepository.select(DBManager.getInstance(app).getWritableDatabase(), 101, 1);
		long expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2026-12-10 09:00:00.500").getTime();
		assertEquals(expected, item.DTO.Creation);
		assertEquals(expected, item.DTO.Date);
	}

	@Test
	public void anImageCutOffMidwayIsNotKept() {
		// HttpServer sends a request to the context with the longest matching path, so this
		// handler answers the image request.
		server.createContext("/Files/Catalogs/Images/news1.png", exchange -> {
			// A length of 0 means chunked: 100 zero bytes go out, then the exception breaks the
			// response before it ends.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[100]);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});

		SyncManager.getInstance(app, null).syncnow();

		// A broken download must leave no file behind.
		assertFalse(app.getFileStreamPath("Images_news1.png").exists());
	}
}
