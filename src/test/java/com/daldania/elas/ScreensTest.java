/*
 * Drives Search, Details and Info from Main after a real start-up sync against the sample data. It
 * also checks the repository and activity rules behind these screens, using rows written straight
 * to the database. In @Before, every test gets a fresh TemporaryFolder, fresh singletons and its
 * own server, which @After stops. Tests that skip startMain still get the server but read only
 * what they insert.
 */
package com.daldania.elas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.daldania.elas.database.DBManager;
import com.daldania.elas.entities.NewsItem;
import com.daldania.elas.repository.NewsItemRepository;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.sun.net.httpserver.HttpServer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Search, Details and Info, started from Main after a sync with the web service stand-in, and the
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startService() throws Exception {
		Fixtures.resetSingletons();
		server = Fixtures.startService(folder.getRoot());
	}

	@After
	public void stopService() {
		server.stop(0);
	}

	private static void tap(ListView list, int position) {
		// Passes the row view, its position and the adapter's id, the arguments a real click gives
		// the item listener.
		list.performItemClick(Fixtures.row(list, position), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void searchListsMatchesOpensThemAndClears() throws Exception {
		Main main = Fixtures.startMain();
		ListView list = main.findViewById(R.id.listView1);
		EditText edit = main.findViewById(R.id.search_edit1);
		// As after typing: the field has the focus (Robolectric's getCurrentFocus answers what it is set to).
		edit.requestFocus();
		shadowOf(main).setCurrentFocus(edit);
		// Only one sample title contains "webinar", so the search must narrow the list to that
		// item.
		edit.setText("webinar");

		main.findViewById(R.id.search_imgSearch).performClick();
		assertEquals("Archive scanning webinar", Fixtures.titles(list));
		tap(list, 1);
		// The opened item is named by the ContentItemID extra; 202 is the match's id in the sample
		// data.
		assertEquals(202, shadowOf(main).getNextStartedActivity().getLongExtra("ContentItemID", 0));

		main.findViewById(R.id.search_imgClear).performClick();
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void tappingARowOpensDetailsAndMarksTheItemRead() throws Exception {
		Main main = Fixtures.startMain();
		ListView list = main.findViewById(R.id.listView1);
		// Position 2 is the second item, since position 0 is the search header.
		View row = Fixtures.row(list, 2);
		assertEquals("New opening hours in Linz", Fixtures.text(row, R.id.listItem_txtTitle));

		list.performItemClick(row, 2, list.getAdapter().getItemId(2));
		// Clicking hides the new marker on that same row view at once.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.listItem_imageViewNew).getVisibility());

		Details details = Robolectric.buildActivity(Details.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = (WebView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<h2>New opening hours in Linz</h2>"));
		// The image is referred to by the local file name the sync stores it under,
		// Images_news1.png.
		assertTrue(page, page.contains("<img src=\"Images_news1.png\" />"));
		assertTrue(page, page.contains("<p><b>From January our Linz office opens earlier.</b></p>"));

		// A fresh Main reads the database again. The tapped item stays read while the first item
		// is still new, so the read flag was stored.
		ListView reloaded = Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.listView1);
		assertEquals(View.INVISIBLE, Fixtures.row(reloaded, 2).findViewById(R.id.listItem_imageViewNew).getVisibility());
		assertEquals(View.VISIBLE, Fixtures.row(reloaded, 1).findViewById(R.id.listItem_imageViewNew).getVisibility());
	}

	@Test
	public void infoShowsEachSubsidiaryOnTheMap() throws Exception {
		Main main = Fixtures.startMain();
		main.findViewById(R.id.main_imageView_info).performClick();
		// Info is built from the intent that the info icon's click started.
		Info info = Robolectric.buildActivity(Info.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView web = info.findViewById(R.id.info_webView1);
		MapView map = info.findViewById(R.id.info_mapView1);
		Button second = info.findViewById(R.id.info_btn2);

		assertEquals("Linz", ((Button) info.findViewById(R.id.info_btn1)).getText().toString());
		assertEquals("Vienna", second.getText().toString());
		// The sample has two subsidiaries, so the buttons from the third one on are hidden.
		assertEquals(View.INVISIBLE, info.findViewById(R.id.info_btn3).getVisibility());
		assertTrue(shadowOf(web).getLastLoadData().data.contains("<h2>Elas Linz</h2><p>Hauptplatz 1<br />4020 Linz</p>"));
		assertOnMap(map, 48.3064f, 14.2858f);
		assertEquals(16, map.getZoomLevel());

		// The second button swaps the page text and moves both the centre and the pin.
		second.performClick();
		assertTrue(shadowOf(web).getLastLoadData().data.contains("<p>+43 1 000000<br />vienna@elas.example</p>"));
		assertOnMap(map, 48.2082f, 16.3738f);
	}

	/** The map is centred on the point and the one pin stands on it. */
	private static void assertOnMap(MapView map, float latitude, float longitude) {
		// The pin is the map's first child, placed by the point in its MapView.LayoutParams.
		GeoPoint pin = ((MapView.LayoutParams) map.getChildAt(0).getLayoutParams()).point;
		assertEquals(1, map.getChildCount());
		for (GeoPoint point : new GeoPoint[] { map.getMapCenter(), pin }) {
			// Microdegrees by truncation: the float times 1E6, cast to int, so the app must
			// convert the same way to match.
			assertEquals((int) (latitude * 1E6), point.getLatitudeE6());
			assertEquals((int) (longitude * 1E6), point.getLongitudeE6());
		}
	}

	@Test
	public void searchFindsAnyTextOfActiveItemsOnly() {
		SQLiteDatabase db = DBManager.getInstance(app).getWritableDatabase();
		// Item 1 matches needle in its intro, and item 2 matches haystack only in its inhalt text.
		// Item 3 has both words but is inactive, so it must never match.
		Fixtures.newsItem(db, 1, true, 1000, 1, false, "Alpha", "intro with needle");
		Fixtures.newsItem(db, 2, true, 2000, 1, false, "Beta", "plain");
		db.execSQL("INSERT INTO Localization (ContentItemID, LanguageID, LayoutTag, Value) VALUES (2, 1, 'inhalt', 'content haystack')");
		Fixtures.newsItem(db, 3, false, 3000, 1, false, "Gamma needle haystack", "needle");

		assertEquals("Alpha", titles(NewsItemRepository.search(db, 1, "needle")));
		assertEquals("Beta", titles(NewsItemRepository.search(db, 1, "haystack")));
		// An empty term matches every active item, newest Created first: 2000 before 1000.
		assertEquals("Beta,Alpha", titles(NewsItemRepository.search(db, 1, "")));
	}

	private static String titles(ArrayList<NewsItem> items) {
		StringBuilder titles = new StringBuilder();
		for (NewsItem item : items)
			titles.append(titles.length() > 0 ? "," : "").append(item.DTO.Title);
		return titles.toString();
	}

	@Test
	public void detailsShowsTheFullDateAndContentOrNone() {
		SQLiteDatabase db = DBManager.getInstance(app).getWritableDatabase();
		long created = 1700000000000L;
		Fixtures.newsItem(db, 1, true, created, 1, false, "With", "intro");
		// Only item 1 gets an inhalt text, so item 2 shows that missing content leaves an empty
		// div.
		db.execSQL("INSERT INTO Localization (ContentItemID, LanguageID, LayoutTag, Value) VALUES (1, 1, 'inhalt', 'the content')");
		Fixtures.newsItem(db, 2, true, created, 1, false, "Without", "intro");

		String with = detailsPage(1);
		// The date is Created in the full date style of the default locale.
		assertTrue(with, with.contains("<i>" + DateFormat.getDateInstance(DateFormat.FULL).format(new Date(created)) + "</i>"));
		assertTrue(with, with.contains("<div>the content</div>"));
		assertTrue(detailsPage(2).contains("<div></div>"));
	}

	private String detailsPage(long id) {
		// The intent is built by hand with the same ContentItemID extra that Main puts on it.
		Intent intent = new Intent(app, Details.class).putExtra("ContentItemID", id);
		Details details = Robolectric.buildActivity(Details.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void infoShowsAtMostSixSubsidiariesBySortIndex() {
		SQLiteDatabase db = DBManager.getInstance(app).getWritableDatabase();
		// Seven active subsidiaries, ids 401 to 407 with SortIndex 7 down to 1, each text being S
		// plus its SortIndex. Ids and SortIndex run opposite ways, so the button order tells which
		// one Info sorts by.
		for (int i = 1; i <= 7; i++) {
			db.execSQL("INSERT INTO Subsidiary (ID, Active, SortIndex, Latitude, Longitude, Email, Phone) VALUES (?, 1, ?, 48, 14, 'e', 'p')",
					new Object[] { 400 + i, 8 - i });
			for (String tag : new String[] { "mobileButtonText", "mobileName", "mobileStreet", "mobileCity", "mobileBusinessHours" })
				db.execSQL("INSERT INTO Localization (ContentItemID, LanguageID, LayoutTag, Value) VALUES (?, 1, ?, ?)",
						new Object[] { 400 + i, tag, "S" + (8 - i) });
		}

		Info info = Robolectric.buildActivity(Info.class).setup().get();

		int[] buttons = { R.id.info_btn1, R.id.info_btn2, R.id.info_btn3, R.id.info_btn4, R.id.info_btn5, R.id.info_btn6 };
		for (int i = 0; i < buttons.length; i++) {
			Button button = info.findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			// Button i+1 shows S(i+1), so the order is ascending SortIndex; the seventh, SortIndex
			// 7 with id 401, is left out.
			assertEquals("S" + (i + 1), button.getText().toString());
		}
	}
}
