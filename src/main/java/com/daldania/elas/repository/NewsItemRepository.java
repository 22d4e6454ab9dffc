/*
 * Reads news items from the ContentItem and Localization tables and writes back their read flag,
 * all through static methods on a database the caller opens and owns. Each query joins an item to
 * its Localization row with no LayoutTag, whose Value becomes the title, and
 * getNewsItemsfromCursor then fetches the intro and content rows per item with two further
 * queries. select, selectAll and search differ in which items they pick and how they order them;
 * each closes the cursor it opens.
 */
package com.daldania.elas.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.daldania.elas.dto.DTONewsItem;
import com.daldania.elas.entities.NewsItem;

import java.util.ArrayList;

public class NewsItemRepository {

	/**
	 * Changes only the Read column of the row whose ID matches and returns the number of rows
	 * changed, 0 if none.
	 */
	public static int update(SQLiteDatabase db, NewsItem newsItem) {
		ContentValues values = new ContentValues();
		values.put("Read", newsItem.DTO.Read);

		return db.update("[ContentItem]", values, "ID=?",
				new String[] { String.valueOf(newsItem.DTO.ID) });
	}
	
	/**
	 * Walks the cursor from its first row, building one NewsItem per row; an empty cursor gives an
	 * empty list. The passed cursor is left open for the caller to close.
	 */
	private static ArrayList<NewsItem> getNewsItemsfromCursor
			(SQLiteDatabase db, Cursor cursor, int languageID) {
		
		ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
		
		if (cursor.moveToFirst()) {
			while (true) {
				NewsItem newsItem = new NewsItem();

				// content items table
				newsItem.DTO = new DTONewsItem();
				newsItem.DTO.ID = cursor.getInt(cursor.getColumnIndex("ID"));
				newsItem.DTO.Active = cursor.getInt(cursor
						.getColumnIndex("Active")) != 0;
				newsItem.DTO.LastChange = cursor.getLong(cursor
						.getColumnIndex("Modified"));
				newsItem.DTO.Creation = cursor.getLong(cursor
						.getColumnIndex("Created"));
				newsItem.DTO.Date = cursor
						.getLong(cursor.getColumnIndex("Date"));
				newsItem.DTO.Type = cursor
						.getInt(cursor.getColumnIndex("Type"));
				newsItem.DTO.Read = cursor.getInt(cursor.getColumnIndex("Read")) != 0;
				if (!cursor.isNull(cursor.getColumnIndex("ImageURL"))) {
					newsItem.DTO.ImageURL = cursor.getString(cursor
							.getColumnIndex("ImageURL"));
				}

				// localization table
				newsItem.DTO.Title = cursor.getString(cursor
						.getColumnIndex("Value"));

				// Rows tagged 'vorspann' fill Intro and, below, 'inhalt' fills Content; each stays
				// null when no such row exists in this language. Ten items therefore cost one
				// outer query plus twenty of these.
				String query = "SELECT * FROM [Localization] WHERE [ContentItemID] = ? AND [LanguageID] = ? AND [LayoutTag] = 'vorspann'";
				Cursor cursor_localization = db.rawQuery(query, new String[] {
						String.valueOf(newsItem.DTO.ID),
						String.valueOf(languageID) });
				if (cursor_localization.moveToFirst()) {
					newsItem.DTO.Intro = cursor_localization.getString(cursor_localization
							.getColumnIndex("Value"));
				}
				if (cursor_localization != null
						&& !cursor_localization.isClosed()) {
					cursor_localization.close();
				}

				query = "SELECT * FROM [Localization] WHERE [ContentItemID] = ? AND [LanguageID] = ? AND [LayoutTag] = 'inhalt'";
				cursor_localization = db.rawQuery(query, new String[] {
						String.valueOf(newsItem.DTO.ID),
						String.valueOf(languageID) });
				if (cursor_localization.moveToFirst()) {
					newsItem.DTO.Content = cursor_localization
							.getString(cursor_localization
									.getColumnIndex("Value"));
				}
				if (cursor_localization != null
						&& !cursor_localization.isClosed()) {
					cursor_localization.close();
				}

				newsItems.add(newsItem);
				
				if (!cursor.moveToNext())
					break;
			}
		}

		return newsItems;
	}

	public static NewsItem select(SQLiteDatabase db, long newsItemID,
			int languageID) {
		NewsItem newsItem = null;
		Cursor cursor = null;
		try {
			String query = "SELECT * FROM [ContentItem] INNER JOIN [Localization] ON [ContentItem].[ID] = [Localization].[ContentItemID] WHERE [LanguageID] = ? AND [ContentItem].[ID] = ? AND [LayoutTag] IS NULL AND Active = 1";
			cursor = db.rawQuery(query, new String[] {
					String.valueOf(languageID), String.valueOf(newsItemID) });

			ArrayList<NewsItem> newsItems = getNewsItemsfromCursor(db, cursor,
					languageID);
			// Anything but exactly one row yields null: an item with two untagged rows in this
			// language, with none, or inactive.
			if (newsItems.size() == 1) {
				newsItem = newsItems.get(0);
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return newsItem;
	}

	public static ArrayList<NewsItem> selectAll(SQLiteDatabase db,
			int languageID) {
		ArrayList<NewsItem> newsItems = null;
		Cursor cursor = null;
		try {
			// Newest items first by their Created column.
			String query = "SELECT * FROM [ContentItem] INNER JOIN [Localization] ON [ContentItem].[ID] = [Localization].[ContentItemID] WHERE [LanguageID] = ? AND [LayoutTag] IS NULL AND Active = 1 ORDER BY [Created] DESC";

			cursor = db.rawQuery(query, new String[] { String
					.valueOf(languageID) });

			newsItems = getNewsItemsfromCursor(db, cursor, languageID);
		} catch (SQLiteException ex) {
			// On a query error the list stays null, while no matching rows give an empty list.
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return newsItems;
	}

	public static ArrayList<NewsItem> search(SQLiteDatabase db, int languageID,
			String keyword) {

		ArrayList<NewsItem> newsItems = null;
		Cursor cursor = null;
		try {
			// The subquery collects the distinct IDs of active items whose Localization value,
			// under any tag in this language, contains the keyword, e.g. 'news' matches 'Latest
			// news'; the outer joins bring back each such item with its untagged title row.
			// SQLite's LIKE ignores ASCII case by default.
			String query = "SELECT DISTINCT * FROM (SELECT DISTINCT  (ID) AS generalID FROM [ContentItem] INNER JOIN [Localization] ON [ContentItem].[ID] = [Localization].[ContentItemID] WHERE [LanguageID] = ? AND [Localization].[Value] LIKE ? AND Active = 1) INNER JOIN [ContentItem] ON [ContentItem].[ID] = generalID INNER JOIN [Localization] ON [ContentItem].[ID] = [Localization].[ContentItemID] "
					+ "WHERE  [LanguageID] = ? AND [LayoutTag] IS NULL ORDER BY [Created] DESC";

			cursor = db.rawQuery(query, new String[] {
					String.valueOf(languageID), "%" + keyword + "%",
					String.valueOf(languageID) });

			newsItems = getNewsItemsfromCursor(db, cursor, languageID);
		} catch (SQLiteException ex) {
			// Returns null on a query error, an empty list when nothing matches.
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return newsItems;
	}

}
