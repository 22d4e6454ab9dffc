/*
 * Pulls content changed since the last completed run from a web service and upserts it into the
 * local SQLite tables. Synchronize first fetches the server time, then makes two news passes into
 * ContentItem and one subsidiary pass into Subsidiary, each in its own transaction. Localized
 * texts go to Localization, and images are fetched through downloadFile. Only after all three
 * passes commit is the server time stored as the next starting point. getInstance hands out one
 * shared instance, and syncnow and run both hold Main.lockObject, so runs started through them
 * never overlap.
 */
package com.daldania.elas.synchronization;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.daldania.elas.Main;
import com.daldania.elas.R;
import com.daldania.elas.database.DBManager;
import com.daldania.elas.webservice.SynchronizationWS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so a sync can run on a background thread and report through the handler
 * given to getInstance.
 */
public class SyncManager implements Runnable
{

   // variable to hold context
   private static Context context = null;
   /**
    * Static and overwritten by every getInstance call, so run reports to the handler of the most
    * recent caller.
    */
   private static Handler handler = null;

   /**
    * Set at the start of each Synchronize from DBManager; the catch block needs it to end an open
    * transaction.
    */
   private SQLiteDatabase db=null;

   public SharedPreferences preferences;
   public SharedPreferences.Editor editor;

   /**
    * Created once; later getInstance calls reuse it and only replace context and handler.
    */
   private static SyncManager instance=null;

   /**
    * Binds preferences to the context of the first construction; contexts passed to getInstance
    * later do not rebind them.
    */
   public SyncManager ( Context pContext)
   {
      context = pContext;
      this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
   }


   public static  SyncManager getInstance(Context pContext, Handler pHandler)
   {
      context = pContext;
      handler= pHandler;
      if (instance==null)
      {
         instance= new SyncManager(context);
      }
      return instance;

   }
   /**
    * Returns the number of items received across all three passes, including items that were only
    * updated. Returns -1 when any request gives null or any JSON, parse or database step throws.
    */
   public int Synchronize()
   {
      // Local database manager
      DBManager vDBManager = DBManager.getInstance(context);
      this.db = vDBManager.getWritableDatabase();

      // web service parameters
      String sParametersNewsElas = null;

      // edit to save sharedPrefernces
      this.editor= this.preferences.edit();

      SimpleDateFormat dateformat;

      JSONArray contentitems;
      JSONObject newsitem,property,description,currentdate;
      String languageID,lastsync ;

      String response;
      int newitemcount=0;

      try
      {
         languageID = context.getString(R.string.LanguageID);
         // The last stored server time is kept per language, so a different LanguageID starts
         // again from the default value.
         lastsync = this.preferences.getString("sLastSync"+languageID, "2012-04-26T00:00:00.0000000");

         // The server time is read before any items are requested. Changes made during this sync
         // therefore fall after the stored point and are fetched again next time rather than
         // missed.
         response = SynchronizationWS.executeGet("ServerInfo",sParametersNewsElas);
         if (response==null) return -1;
         currentdate = new JSONObject(response);

         // two passes - 1. News from Kundeninformationen
         // and 2. News from Elas Digital Document;
         // subsidiaries follow after the loop
         for (int i=1;i<3;i++)
         {
            // Content Items from webservice
            sParametersNewsElas = "v=2";
            // Each pass asks for one catalog, and the pass number i is also written into the
            // item's Type column.
            if (i==1) sParametersNewsElas = sParametersNewsElas +"&GuidCatalog=D210E311-073E-46CC-BA18-A777BA535EA6";
            if (i==2) sParametersNewsElas = sParametersNewsElas +"&GuidCatalog=3FDE32A5-72DD-4F33-97BF-102EA0D4DF71";

            sParametersNewsElas = sParametersNewsElas + "&LanguageID=" + languageID ;
            sParametersNewsElas = sParametersNewsElas + "&ImageWidth=" + "150";
            sParametersNewsElas = sParametersNewsElas + "&ImageHeight=" + "150";
            // DateFrom limits the response to items changed since the last completed sync.
            sParametersNewsElas = sParametersNewsElas + "&DateFrom=" + lastsync;

            response = SynchronizationWS.executeGet("AllItemsByCatalogGuid",sParametersNewsElas);

            // A null response aborts with -1. Passes already committed stay written, but sLastSync
            // is not advanced.
            if (response==null) return -1;
            contentitems = new JSONArray(response);

            // SSS reads every digit after the second as milliseconds, so the service's seven-digit
            // fractions are cut to three before parsing
            dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // Start Database Transaction
            this.db.beginTransaction();
            
            for(int h=0;h<contentitems.length();h++)
            {
               newsitem = contentitems.getJSONObject(h);
             
               // Content Item in Database
               ContentValues vContentValues = new ContentValues();
               vContentValues.put("ID", newsitem.getString("ContentItemID"));
               vContentValues.put("Active", newsitem.getBoolean("Active"));
               // For example, a time ending "T10:15:30.1234567" becomes " 10:15:30.123".
               // Three-digit fractions are left as they are, and a value with no fraction fails to
               // parse and ends the sync with -1. Times are read in the device's default time
               // zone.
               vContentValues.put("Created", dateformat.parse(newsitem.getString("Created").replace("T"," ").replaceFirst("(\\.\\d{3})\\d+", "$1")).getTime());
               vContentValues.put("Modified", dateformat.parse(newsitem.getString("Modified").replace("T"," ").replaceFirst("(\\.\\d{3})\\d+", "$1")).getTime());
               vContentValues.put("Type", i); // Typ 1 = News Kundeninfomrationen, 2  typ = News Elas Digital Document
               
                  
               JSONArray descriptions = newsitem.getJSONArray("Descriptions");
               for(int j=0;j<descriptions.length();j++)
               {
                  description = descriptions.getJSONObject(j);
                  ContentValues vContentValues_localization = new ContentValues();
                  vContentValues_localization.put("ContentItemID", newsitem.getString("ContentItemID"));
                  vContentValues_localization.put("LanguageID",description.getInt("LanguageID"));
                  vContentValues_localization.put("Value",description.getString("Name"));
                  
                  // Name texts carry no LayoutTag, and IS NULL is needed because LayoutTag=NULL
                  // never matches in SQL. Updating first and inserting only when no row changed
                  // keeps one row per item and language when an item arrives again.
                  int rowsUpdated = this.db.update("Localization", vContentValues_localization, "ContentItemID=? AND LayoutTag IS NULL AND LanguageID=?", new String[] {newsitem.getString("ContentItemID"), String.valueOf(description.getInt("LanguageID")) });
                  if(rowsUpdated==0)
                     this.db.insertOrThrow("Localization", null, vContentValues_localization);
               }
   
               JSONArray properties = newsitem.getJSONArray("Properties");
               for(int k=0;k<properties.length();k++)
               {
                  property = properties.getJSONObject(k);
                  String layoutTag = property.getString("LayoutTag");
                  
                  if(layoutTag.equals("vorspann"))
                  {
                     ContentValues vContentValues_localization = new ContentValues();                                                                    
                     vContentValues_localization.put("ContentItemID", newsitem.getString("ContentItemID"));
                     vContentValues_localization.put("LayoutTag", "vorspann");
                     vContentValues_localization.put("LanguageID",property.getInt("LanguageID"));
                     vContentValues_localization.put("Value",property.getString("Value"));
                     
                     // Tagged texts are keyed by item, tag and language, so a repeated item
                     // replaces its text instead of adding a second row.
                     int rowsUpdated = this.db.update("Localization", vContentValues_localization, "ContentItemID=? AND LayoutTag=? AND LanguageID=?", new String[] {newsitem.getString("ContentItemID"), "vorspann", String.valueOf(property.getInt("LanguageID")) });
                     if(rowsUpdated==0)
                        this.db.insertOrThrow("Localization", null, vContentValues_localization);
                  }
                  
                  if(layoutTag.equals("bild1"))
                  {
                     vContentValues.put("ImageURL", property.getString("URL")); // file

                     // The download runs inside the open transaction. downloadFile catches its own
                     // errors, so a failed image never rolls back the item.
                     downloadFile(property.getString("URL"));
                  }
                  
                  // The article date gets the same T-to-space replacement and fraction trimming as
                  // Created.
                  if(layoutTag.equals("datum"))
                     vContentValues.put("Date", dateformat.parse(property.getString("Value").replace("T"," ").replaceFirst("(\\.\\d{3})\\d+", "$1")).getTime() ); //datum dieses Artikels
                     
                  if(layoutTag.equals("inhalt"))
                  {
                     ContentValues vContentValues_localization = new ContentValues();                                                                    
                     vContentValues_localization.put("ContentItemID", newsitem.getString("ContentItemID"));
                     vContentValues_localization.put("LayoutTag", "inhalt");
                     vContentValues_localization.put("LanguageID", property.getInt("LanguageID"));
                     vContentValues_localization.put("Value",property.getString("Value"));
                     
                     int rowsUpdated = this.db.update("Localization", vContentValues_localization, "ContentItemID=? AND LayoutTag=? AND LanguageID=?", new String[] {newsitem.getString("ContentItemID"), "inhalt", String.valueOf(property.getInt("LanguageID")) });
                     if(rowsUpdated==0)
                        this.db.insertOrThrow("Localization", null, vContentValues_localization);
                  }
               }
               
               // The item row is written after its properties, so the ImageURL and Date collected
               // in the loop are included.
               int rowsUpdated = this.db.update("ContentItem", vContentValues, "ID=?", new String[] {newsitem.getString("ContentItemID")});
               if(rowsUpdated==0)
                  this.db.insertOrThrow("ContentItem", null, vContentValues);
            }
            
            // Added only after the whole loop, so a pass that throws contributes nothing to the
            // count.
            newitemcount = newitemcount + contentitems.length();
            
            this.db.setTransactionSuccessful(); // success stuff to the database
            // Ending after setTransactionSuccessful commits this pass. An earlier exception skips
            // both calls, and the catch ends the transaction unmarked, which rolls it back.
            this.db.endTransaction();
         }
         
         // Subsidiary
         sParametersNewsElas = "v=2";
         sParametersNewsElas = sParametersNewsElas +"&GuidCatalog=CA051BF3-688E-4764-B190-865901FE7122";

         sParametersNewsElas = sParametersNewsElas + "&LanguageID=" + languageID ;
         sParametersNewsElas = sParametersNewsElas + "&ImageWidth=" + "150";
         sParametersNewsElas = sParametersNewsElas + "&ImageHeight=" + "150";
         sParametersNewsElas = sParametersNewsElas + "&DateFrom=" + lastsync;

         response = SynchronizationWS.executeGet("AllItemsByCatalogGuid",sParametersNewsElas);
         
         if (response==null) return -1;
         contentitems = new JSONArray(response);

         dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
         // Start Database Transaction
         this.db.beginTransaction();
         
         for(int h=0;h<contentitems.length();h++)
         {
            newsitem = contentitems.getJSONObject(h);
          
            // Content Item in Database
            ContentValues vContentValues = new ContentValues();
            vContentValues.put("ID", newsitem.getString("ContentItemID"));
            vContentValues.put("Active", newsitem.getBoolean("Active"));
            vContentValues.put("Created", dateformat.parse(newsitem.getString("Created").replace("T"," ").replaceFirst("(\\.\\d{3})\\d+", "$1")).getTime());
            vContentValues.put("Modified", dateformat.parse(newsitem.getString("Modified").replace("T"," ").replaceFirst("(\\.\\d{3})\\d+", "$1")).getTime());
              
            JSONArray coordinates = newsitem.getJSONArray("Coordinates");
            // If several coordinates arrive, each overwrites the previous values, so the last one
            // is kept.
            for(int j=0;j<coordinates.length();j++)
            {
               JSONObject coordinate = coordinates.getJSONObject(j);
               vContentValues.put("Latitude",coordinate.getDouble("Latitue"));
               vContentValues.put("Longitude",coordinate.getDouble("Longitude"));
            }
               
            JSONArray properties = newsitem.getJSONArray("Properties");
            for(int k=0;k<properties.length();k++)
            {
               property = properties.getJSONObject(k);
               String layoutTag = property.getString("LayoutTag");
               
               // Only these tags go to Localization; SubsidiaryRepository reads street, city,
               // business hours and name back by the same tag strings.
               if(layoutTag.equals("mobileStreet") || layoutTag.equals("mobileCity")  || layoutTag.equals("mobileBusinessHours")  || layoutTag.equals("mobileName")  || layoutTag.equals("mobileButtonText"))
               {
                  ContentValues vContentValues_localization = new ContentValues();                                                                    
                  vContentValues_localization.put("ContentItemID", newsitem.getString("ContentItemID"));
                  vContentValues_localization.put("LayoutTag", layoutTag);
                  vContentValues_localization.put("LanguageID",property.getInt("LanguageID"));
                  vContentValues_localization.put("Value",property.getString("Value"));
                  
                  int rowsUpdated = this.db.update("Localization", vContentValues_localization, "ContentItemID=? AND LayoutTag=? AND LanguageID=?", new String[] {newsitem.getString("ContentItemID"), layoutTag, String.valueOf(property.getInt("LanguageID")) });
                  if(rowsUpdated==0)
                     this.db.insertOrThrow("Localization", null, vContentValues_localization);
               }
               
               if(layoutTag.equals("email"))
                  vContentValues.put("Email", property.getString("Value"));
                  
               if(layoutTag.equals("mobilePhone"))
                  vContentValues.put("Phone",property.getString("Value"));
               
               // Integer.valueOf throws on a non-numeric value, which rolls back the whole
               // subsidiary pass and makes Synchronize return -1.
               if(layoutTag.equals("reihenfolge"))
                  vContentValues.put("SortIndex", Integer.valueOf(property.getString("Value")));
               
            }
            
            int rowsUpdated = this.db.update("Subsidiary", vContentValues, "ID=?", new String[] {newsitem.getString("ContentItemID")});
            if(rowsUpdated==0)
               this.db.insertOrThrow("Subsidiary", null, vContentValues);
         }
         
         newitemcount = newitemcount + contentitems.length();
         
         this.db.setTransactionSuccessful(); // success stuff to the database
         this.db.endTransaction();
         
         
         // Reached only when all three passes committed, so a failed run keeps the old starting
         // point and the next run repeats the same range.
         this.editor.putString("sLastSync"+languageID, currentdate.getString("CurrentDateTime"));
         this.editor.commit();
      } 
      catch (Exception e1)
      {
         e1.printStackTrace();
         // Ends the open transaction without marking it successful, which discards the writes of
         // the failing pass.
         if (this.db.inTransaction())
            this.db.endTransaction();
         return (-1);
      } 

      return newitemcount;
   }
   
   private void downloadFile(String url)
   {
      // The file name is the URL after its first 16 characters, with slashes and spaces turned
      // into underscores, so each image path maps to one flat file in app storage.
      String filename = url.substring(16).replace('/', '_').replace(' ', '_');
      
      File file = context.getFileStreamPath(filename);
      // A file that already exists is never fetched again, even if the server image has changed.
      boolean exists = file.exists();
      FileOutputStream f = null;
      
      try
      {  
         if(!exists)
         {  
            // Spaces are percent-encoded for the request, while the local file name uses
            // underscores instead.
            URL downloadUrl = new URL("http://www.downloads.example" + url.replace(" ", "%20") );
             
            HttpURLConnection c = (HttpURLConnection) downloadUrl.openConnection();
            c.setRequestMethod("GET");
            c.connect();
    
            f = context.openFileOutput(filename, Context.MODE_PRIVATE); 
    
            InputStream in = c.getInputStream();
    
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, and the loop copies each chunk until then.
            while ( (len = in.read(buffer)) > 0 ) {
                f.write(buffer,0, len);
            }
            f.close();
            in.close();
            c.disconnect();
         }
      }
      catch (Exception e)
      {  
          // a partial file would stand for the image and never be downloaded again
          try { if (f != null) f.close(); } catch (Exception e2) { }
          context.deleteFile(filename);
          Log.d("Downloader", e.getMessage());  
      }
   }

   
   /**
    * Runs a sync on the calling thread and drops the result, waiting if another sync holds the
    * lock.
    */
   public void syncnow()
   {
      synchronized (Main.lockObject)
      {
         Synchronize();
      }
      
   }
   
   
      
   @Override
   public void run()
   {
      synchronized (Main.lockObject)
      {
         // The result becomes the message's what field: the item count, or -1 on failure.
         handler.sendEmptyMessage(Synchronize());
      }

   }
}
