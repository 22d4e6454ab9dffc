/*
 * Shows one news item in a full-screen WebView. onCreate takes the item ID from the launching
 * intent's extras and loads that item, for the language ID held in the string resources, through
 * NewsItemRepository. It then reads the NewsInfo.html asset into one string, replaces its
 * placeholder words with the item's fields and hands the page to the WebView. The base URL points
 * at the app's files directory, so image names written into the page resolve against files stored
 * there. onCreate and onPause each set a slide transition.
 */
package com.daldania.elas;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;

import com.daldania.elas.database.DBManager;
import com.daldania.elas.entities.NewsItem;
import com.daldania.elas.repository.NewsItemRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.DateFormat;

public class Details extends Activity
{
	private SQLiteDatabase db  = null;
	private long id            = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Create a WebView, this is where the content will be displayed
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
	    overridePendingTransition(R.anim.slide_in_right,R.anim.hold);
		setContentView(webview);
		
		// Get the content item
		DBManager dbManager = DBManager.getInstance(this);
		db = dbManager.getWritableDatabase();
		// Needs a long "ContentItemID" extra; Main supplies it from the tapped item's ID.
		id = this.getIntent().getExtras().getLong("ContentItemID");
		NewsItem ni = NewsItemRepository.select(db, id, Integer.valueOf(getString(R.string.LanguageID)));
		
		try
		{
		      // Read complete template from assets
		      InputStream is          = getAssets().open("NewsInfo.html");
		      InputStreamReader inputreader = new InputStreamReader(is, "UTF-8");
		      BufferedReader buffreader= new BufferedReader(inputreader);
		      
		      String line = buffreader.readLine();
		      String summary = "";
	
		      while (line != null)
		      {
		    	  // readLine strips line breaks, so the template lines are joined with nothing
		    	  // between them.
		    	  summary += line;
		    	  line = buffreader.readLine();
		      }
		      buffreader.close();
		      
		      // Insert data into template
		      summary = summary.replace("itemTitle", ni.DTO.Title);

		      DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		      Date date = new Date(ni.DTO.Creation);
		      summary = summary.replace("itemDateString", df.format(date));
		      
		      // The image placeholder is filled only when a URL exists. The first 16 characters
		      // are dropped, and slashes and spaces become underscores: a remainder of "img/a
		      // b.jpg" becomes "img_a_b.jpg", a file name under the base URL.
		      if (ni.DTO.ImageURL!=null)
		    	  summary = summary.replace("itemImageURL", ni.DTO.ImageURL.substring(16).replace('/', '_').replace(' ', '_'));
		      
		      summary = summary.replace("itemText", ni.DTO.Intro);
		      
		      // A null Content still replaces the placeholder, with an empty string, so the raw
		      // word never shows on the page.
		      if (ni.DTO.Content!=null)
			      summary = summary.replace("itemContent", ni.DTO.Content);
		      else
			      summary = summary.replace("itemContent", "");
		      
		      // Load summary into web view
		      webview.loadDataWithBaseURL("file:///data/data/com.daldania.elas/files/", summary, "text/html", "UTF-8", null);
		}
		catch (IOException e)
		{
		    // If the asset cannot be read, the WebView stays empty.
		    e.printStackTrace();
		}
	}
	
	
    @Override
    protected void onPause()
    {
		overridePendingTransition(0, android.R.anim.slide_out_right);
		
		super.onPause();
    }
}
