/*
 * Reads active subsidiaries from the local SQLite database and turns each row into a Subsidiary
 * with a filled DTOSubsidiary. The three public selectors run a Subsidiary-Localization join
 * filtered by language and layout tag, then hand the cursor to the shared mapper. For each row,
 * the mapper runs four more Localization lookups, one each for street, city, business hours and
 * name. The selectors own and close the outer cursor, while the mapper opens and closes its own
 * lookup cursors. SQLite errors are printed and turned into a null result.
 */
package com.daldania.elas.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.daldania.elas.dto.DTOSubsidiary;
import com.daldania.elas.entities.Subsidiary;

import java.util.ArrayList;

/**
 * Holds only static queries; every method takes the open database from the caller and never closes
 * it.
 */
public class SubsidiaryRepository
{
	// Get Subsidiaries from Cursor Method
	private static ArrayList<Subsidiary> getSubsidiarysfromCursor(SQLiteDatabase pDB, Cursor pCursor, int pLanguageID)
	{
		ArrayList<Subsidiary> vSubsidiarys = new ArrayList<Subsidiary>();
		Cursor vCursor_Localization = null;

		// An empty cursor skips the loop, so the method returns an empty list, never null.
		if (pCursor.moveToFirst() == true)
		{
			do
			{
				Subsidiary vSubsidiary = new Subsidiary();
				vSubsidiary.DTO = new DTOSubsidiary();
				vSubsidiary.DTO.ID = pCursor.getInt(pCursor.getColumnIndex("ID"));
				// Active is stored as an integer, and any non-zero value maps to true.
				vSubsidiary.DTO.Active = (pCursor.getInt(pCursor.getColumnIndex("Active")) == 0) ? false : true;
				vSubsidiary.DTO.LastChange = pCursor.getLong(pCursor.getColumnIndex("Modified"));
				vSubsidiary.DTO.Creation = pCursor.getLong(pCursor.getColumnIndex("Created"));
				// Optional columns are copied only when non-null, so the DTO fields keep their
				// defaults for missing coordinates or contact data.
				if (pCursor.isNull(pCursor.getColumnIndex("Latitude")) != true) { vSubsidiary.DTO.Latitude = pCursor.getFloat(pCursor.getColumnIndex("Latitude")); }
				if (pCursor.isNull(pCursor.getColumnIndex("Longitude")) != true) { vSubsidiary.DTO.Longitude = pCursor.getFloat(pCursor.getColumnIndex("Longitude")); }
				if (pCursor.isNull(pCursor.getColumnIndex("Email")) != true) { vSubsidiary.DTO.Email = pCursor.getString(pCursor.getColumnIndex("Email")); }
				if (pCursor.isNull(pCursor.getColumnIndex("Phone")) != true) { vSubsidiary.DTO.Phone = pCursor.getString(pCursor.getColumnIndex("Phone")); }
				if (pCursor.isNull(pCursor.getColumnIndex("Fax")) != true) { vSubsidiary.DTO.Fax = pCursor.getString(pCursor.getColumnIndex("Fax")); }
				if (pCursor.isNull(pCursor.getColumnIndex("Skype")) != true) { vSubsidiary.DTO.Skype = pCursor.getString(pCursor.getColumnIndex("Skype")); }
				// ShortName takes the Value of the Localization row joined by the caller, which is
				// the text for the layout tag passed to the selector.
				vSubsidiary.DTO.ShortName = pCursor.getString(pCursor.getColumnIndex("Value"));
				// Get Localization
				{
					// Each lookup uses this subsidiary's ID, the caller's language and a fixed
					// tag, and reads only the first matching row. If no row matches, Address stays
					// unset.
					String vQuery = "SELECT * FROM [Localization] WHERE [ContentItemID] = ? AND [LanguageID] = ? AND [LayoutTag] = 'mobileStreet'" ;
					vCursor_Localization = pDB.rawQuery(vQuery, new String[] { String.valueOf(vSubsidiary.DTO.ID), String.valueOf(pLanguageID) });
					if (vCursor_Localization.moveToFirst() == true)
					{ 
						vSubsidiary.DTO.Address = vCursor_Localization.getString(vCursor_Localization.getColumnIndex("Value")); 
					}						
					// The cursor is closed before the next block reuses the variable, so no lookup
					// cursor stays open after a row is mapped.
					if ((vCursor_Localization != null) && (vCursor_Localization.isClosed() != true)) { vCursor_Localization.close(); }
				}
				{
					String vQuery = "SELECT * FROM [Localization] WHERE [ContentItemID] = ? AND [LanguageID] = ? AND [LayoutTag] = 'mobileCity'" ;
					vCursor_Localization = pDB.rawQuery(vQuery, new String[] { String.valueOf(vSubsidiary.DTO.ID), String.valueOf(pLanguageID) });
					if (vCursor_Localization.moveToFirst() == true)
					{ 
						vSubsidiary.DTO.City = vCursor_Localization.getString(vCursor_Localization.getColumnIndex("Value")); 
					}						
					if ((vCursor_Localization != null) && (vCursor_Localization.isClosed() != true)) { vCursor_Localization.close(); }
				}
				{
					String vQuery = "SELECT * FROM [Localization] WHERE [ContentItemID] = ? AND [LanguageID] = ? AND [LayoutTag] = 'mobileBusinessHours'" ;
					vCursor_Localization = pDB.rawQuery(vQuery, new String[] { String.valueOf(vSubsidiary.DTO.ID), String.valueOf(pLanguageID) });
					if (vCursor_Localization.moveToFirst() == true)
					{ 
						vSubsidiary.DTO.BusinessHours = vCursor_Localization.getString(vCursor_Localization.getColumnIndex("Value")); 					
					}						
					if ((vCursor_Localization != null) && (vCursor_Localization.isClosed() != true)) { vCursor_Localization.close(); }
				}
				{
					String vQuery = "SELECT * FROM [Localization] WHERE [ContentItemID] = ? AND [LanguageID] = ? AND [LayoutTag] = 'mobileName'" ;
					vCursor_Localization = pDB.rawQuery(vQuery, new String[] { String.valueOf(vSubsidiary.DTO.ID), String.valueOf(pLanguageID) });
					if (vCursor_Localization.moveToFirst() == true)
					{ 
						vSubsidiary.DTO.Name = vCursor_Localization.getString(vCursor_Localization.getColumnIndex("Value")); 
					}						
					if ((vCursor_Localization != null) && (vCursor_Localization.isClosed() != true)) { vCursor_Localization.close(); }
				}
				
				// Each row costs four extra queries, so n subsidiaries mean 4n lookups after the
				// main query.
				vSubsidiarys.add(vSubsidiary);
			}
			while (pCursor.moveToNext() == true);
		}

		return vSubsidiarys;
	}

	// Select Subsidiary by ID
	public static Subsidiary select(SQLiteDatabase pDB, long pSubsidiaryID, int pLanguageID, String pLayoutTag)
	{
		// Stays null when no active row matches the ID, language and tag, or when the join yields
		// more than one row.
		Subsidiary vSubsidiary = null;
		Cursor vCursor = null;

		try
		{
			String vQuery = "SELECT * FROM [Subsidiary] INNER JOIN [Localization] ON [Subsidiary].[ID] = [Localization].[ContentItemID] WHERE [LanguageID] = ? AND [Subsidiary].[ID] = ? AND [LayoutTag] = ? AND Active = 1" ;
			vCursor = pDB.rawQuery(vQuery, new String[] { String.valueOf(pLanguageID), String.valueOf(pSubsidiaryID), pLayoutTag });
			ArrayList<Subsidiary> vSubsidiaryasAList = getSubsidiarysfromCursor(pDB, vCursor, pLanguageID);
			// Exactly one row is required. For example, two Localization rows with the same ID,
			// language and tag give a list of size two, and the method returns null.
			if (vSubsidiaryasAList.size() == 1)
			{
				vSubsidiary = vSubsidiaryasAList.get(0);
			}
		}
		catch (SQLiteException vSQLiteException)
		{
			// Errors are only printed, so the caller sees null just as for a missing row.
			vSQLiteException.printStackTrace();
		}
		finally
		{
			// Closing in finally releases the cursor both on success and after a SQLiteException.
			if ((vCursor != null) && (vCursor.isClosed() != true)) { vCursor.close(); }
		}

		return (vSubsidiary);
	}
	
	// Select Subsidiary by sort index
	public static Subsidiary selectBySortIndex(SQLiteDatabase pDB, long pSortIndex, int pLanguageID, String pLayoutTag)
	{
		// Follows the same contract as select, but keyed by the SortIndex column that the sync
		// fills from the server. Returns null when no active row, or several, share the index.
		Subsidiary vSubsidiary = null;
		Cursor vCursor = null;

		try
		{
			String vQuery = "SELECT * FROM [Subsidiary] INNER JOIN [Localization] ON [Subsidiary].[ID] = [Localization].[ContentItemID] WHERE [LanguageID] = ? AND [Subsidiary].[SortIndex] = ? AND [LayoutTag] = ? AND Active = 1" ;
			vCursor = pDB.rawQuery(vQuery, new String[] { String.valueOf(pLanguageID), String.valueOf(pSortIndex), pLayoutTag });
			ArrayList<Subsidiary> vSubsidiaryasAList = getSubsidiarysfromCursor(pDB, vCursor, pLanguageID);
			if (vSubsidiaryasAList.size() == 1)
			{
				vSubsidiary = vSubsidiaryasAList.get(0);
			}
		}
		catch (SQLiteException vSQLiteException)
		{
			vSQLiteException.printStackTrace();
		}
		finally
		{
			if ((vCursor != null) && (vCursor.isClosed() != true)) { vCursor.close(); }
		}

		return (vSubsidiary);
	}

	// Select All Subsidiaries
	public static ArrayList<Subsidiary> selectAll(SQLiteDatabase pDB, int pLanguageID, String pLayoutTag)
	{
		// Stays null only if the query throws; an empty result still gives an empty list, so
		// callers must tell the two apart.
		ArrayList<Subsidiary> vSubsidiarysFromCursor = null;
		Cursor vCursor = null;

		try
		{
			// Ordering by SortIndex gives the list in the server-given order. In SQLite NULL sorts
			// lowest, so rows without a SortIndex come first.
			String vQuery = "SELECT * FROM [Subsidiary] INNER JOIN [Localization] ON [Subsidiary].[ID] = [Localization].[ContentItemID] WHERE [LanguageID] = ? AND [LayoutTag] = ? AND Active = 1 ORDER BY [SortIndex]";
			vCursor = pDB.rawQuery(vQuery, new String[] { String.valueOf(pLanguageID), pLayoutTag });
			vSubsidiarysFromCursor = getSubsidiarysfromCursor(pDB, vCursor, pLanguageID);
		}
		catch (SQLiteException vSQLiteException)
		{
			vSQLiteException.printStackTrace();
		}
		finally
		{
			if ((vCursor != null) && (vCursor.isClosed() != true)) { vCursor.close(); }
		}
		
		return (vSubsidiarysFromCursor);
	}

}
