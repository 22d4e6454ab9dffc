/*
 * Main screen: a list of news items for the language in the string resources, with a search bar as
 * its header. In onCreate, a background sync starts when the last sync stored for that language is
 * more than an hour old; the refresh icon starts one on demand. The sync reports through
 * syncHandler, whose msg.what decides the outcome. A success stores the time, a positive value
 * also reloads the list, and a negative value shows an error dialog. Tapping a row opens Details
 * and marks the item read, and the info icon opens Info.
 */
package com.daldania.elas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldania.elas.database.DBManager;
import com.daldania.elas.entities.NewsItem;
import com.daldania.elas.repository.NewsItemRepository;
import com.daldania.elas.synchronization.SyncManager;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

public class Main extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	public static Object lockObject = new Object();
	
	// Database
	private SQLiteDatabase db                        = null;
	private DBManager            dbManager           = null;
	
	/**
	 * Backs the adapter and is indexed by onItemClick; search and sync both replace it with a new
	 * list.
	 */
	private ArrayList<NewsItem> newsItems            = null;
	
	// Preferences
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	private TextView txtLastSync                     = null;
	private ListView list                            = null;
	private ContentItemAdapter     ciAdapter         = null;

	/**
	 * Overwritten from resources in onCreate; it also forms the preference key, so each language
	 * keeps its own last-sync time.
	 */
	private String languageID = "1";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Create / open DB
		dbManager = DBManager.getInstance(this);
		db = dbManager.getWritableDatabase();

		txtLastSync = (TextView)findViewById(R.id.main_txtLastSync);
		
		// Get language
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor      = preferences.edit();
		languageID  = getString(R.string.LanguageID);
		
		// Set the "last sync" text
		long lLastsync   = preferences.getLong("lLastSync"+languageID, 1346068800000L);  // 27.08.2012 12:00 default value
		DateFormat df    = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		Date dtCreation  = new Date(lLastsync);
		txtLastSync.setText(getString(R.string.main_lastupdate) + ": " + df.format(dtCreation));

		// If more than 1 hour out of sync then update
		if (System.currentTimeMillis()-lLastsync > DateUtils.HOUR_IN_MILLIS)
		{
			this.txtLastSync.setText(getString(R.string.main_updating));
			
			// SyncManager supplies a Runnable that reports through syncHandler. It runs on a new
			// thread so the network work does not block the UI, and the handler carries the result
			// back.
			Runnable runnable = SyncManager.getInstance(this, syncHandler);
			Thread thread = new Thread(runnable);
			thread.start();
		}

		// Get list of news and bind data to list view
		list = (ListView)findViewById(R.id.listView1);
		list.setOnItemClickListener(this);
		
		LayoutInflater inflater = this.getLayoutInflater();
		ViewGroup header = (ViewGroup)inflater.inflate(R.layout.search, list, false);
		// The search bar is a non-selectable header, which shifts every row's list position up by
		// one.
		list.addHeaderView(header, null, false);

		newsItems = NewsItemRepository.selectAll(db, Integer.valueOf(languageID));
		ciAdapter = new ContentItemAdapter(this, R.layout.listitem, newsItems);
		list.setAdapter(ciAdapter);
		
		// Register button listener
		ImageView imgRefresh =  (ImageView)findViewById(R.id.main_imageView_refresh);
		imgRefresh.setOnClickListener(this);

		ImageView imgInfo =  (ImageView)findViewById(R.id.main_imageView_info);
		imgInfo.setOnClickListener(this);
		
		ImageView imgSearch =  (ImageView)findViewById(R.id.search_imgSearch);
		imgSearch.setOnClickListener(this);
		
		ImageView imgClear =  (ImageView)findViewById(R.id.search_imgClear);
		imgClear.setOnClickListener(this);
		imgClear.setAlpha(90);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter id ignores the header: the first news row has position 1 but id 0, so id
		// indexes newsItems directly.
		NewsItem ni = newsItems.get((int)id);
		Intent i = new Intent(this, Details.class); 

		Bundle b = new Bundle();
		b.putLong("ContentItemID", ni.DTO.ID);
		i.putExtras(b); 

		startActivityForResult(i, 1);
		
		// The read flag is saved once, and the row's "new" icon is hidden in place, so the list
		// need not be rebuilt.
		if (ni.DTO.Read==false)
		{
			ni.DTO.Read = true;
			NewsItemRepository.update(db, ni);
		}
		
		ImageView imgNew =  (ImageView)view.findViewById(R.id.listItem_imageViewNew);
		imgNew.setVisibility(ImageView.INVISIBLE);
	}
	
	@Override
	public void onClick(View v)
	{
		EditText editSearch =  (EditText)findViewById(R.id.search_edit1);
		switch (v.getId())
		{
			case R.id.main_imageView_info:
				Intent i = new Intent(this, Info.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
				
			case R.id.main_imageView_refresh:
				this.txtLastSync.setText(getString(R.string.main_updating));
				
				Runnable runnable = SyncManager.getInstance(this, syncHandler);
				Thread thread = new Thread(runnable);
				thread.start();				
				
				break;

			case R.id.search_imgClear:
				editSearch.setText("");
				
				InputMethodManager inputManager1 = (InputMethodManager)
				        this.getSystemService(Context.INPUT_METHOD_SERVICE);
				// After clearing, the keyboard is offered again so a new query can be typed.
				inputManager1.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
				
				break;

			case R.id.search_imgSearch:
				InputMethodManager inputManager = (InputMethodManager)
				        this.getSystemService(Context.INPUT_METHOD_SERVICE);

				// The keyboard is hidden before the query runs. The result replaces newsItems, so
				// later row taps index the filtered list.
				inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 
				                                   InputMethodManager.HIDE_NOT_ALWAYS);
				newsItems = NewsItemRepository.search(db, Integer.valueOf(languageID), editSearch.getText().toString());
				ciAdapter = new ContentItemAdapter(this, R.layout.listitem, newsItems);
				list.setAdapter(ciAdapter);

				break;
		}
	}

	/**
	 * Created with the no-argument constructor while the Activity is built, so it is bound to the
	 * UI thread's looper and handleMessage may touch views. msg.what below 0 means failure; 0
	 * means success without a reload; above 0 means success with a reload from the database.
	 */
	private Handler syncHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			long  lLastsync = 0;
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	
			if (msg.what>=0)
			{
				// The stored sync time is the moment the message arrives, not when the sync began.
				lLastsync = System.currentTimeMillis();
				editor.putLong("lLastSync"+languageID, lLastsync);
				editor.commit();
				
				if (msg.what>0)
				{
					newsItems = NewsItemRepository.selectAll(db, Integer.valueOf(languageID));
					ciAdapter = new ContentItemAdapter(Main.this, R.layout.listitem, newsItems);
					list.setAdapter(ciAdapter);
				}
			}
			else
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this);
				dialog.setTitle(getString(R.string.app_name));
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setMessage(getString(R.string.main_updatefailed) + "\n" + getString(R.string.main_nointernet));
		        dialog.setPositiveButton("OK", null);
		        dialog.show();
		        
		        // On failure the label falls back to the stored time, using a different default
		        // from onCreate's when none is stored.
		        lLastsync = preferences.getLong("lLastSync"+languageID, 1335445200000L);
			}
			
			Date dtCreation  = new Date(lLastsync);
			txtLastSync.setText(getString(R.string.main_lastupdate) + ": " + df.format(dtCreation));
		}
	};

	/**
	 * Binds NewsItem fields to recycled list rows. Each row shows a title, a preview, a relative
	 * date label, an event icon and a "new" icon.
	 */
	private class ContentItemAdapter extends ArrayAdapter<NewsItem>
	{
		private final ArrayList<NewsItem> items;

		public ContentItemAdapter(Activity context, int textViewResourceId, ArrayList<NewsItem> items)
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			
			// Only a freshly inflated row looks up its child views; it keeps them in a ViewHolder
			// tag, so recycled rows skip findViewById.
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem, null);
				ViewHolder viewHolder = new ViewHolder();
				
				viewHolder.title   = (TextView) v.findViewById(R.id.listItem_txtTitle);
				viewHolder.date    = (TextView) v.findViewById(R.id.listItem_txtDate);
				viewHolder.preview = (TextView) v.findViewById(R.id.listItem_txtPreview);
				viewHolder.imgEvent   = (ImageView) v.findViewById(R.id.listItem_imageViewEvent);
				viewHolder.imgNew  = (ImageView) v.findViewById(R.id.listItem_imageViewNew);
				v.setTag(viewHolder);
			}
		   
			NewsItem i = items.get(position);
			if (i != null)
			{
		        ViewHolder holder = (ViewHolder) v.getTag();

		        holder.title.setText(i.DTO.Title);
		        holder.preview.setText(i.DTO.Intro);
		        
		        DateFormat df  = DateFormat.getDateInstance(DateFormat.SHORT);
		  	    Date date_now  = new Date(System.currentTimeMillis());
		  	    Date date      = new Date(i.DTO.Creation);
		  	    
		  	    // Compares formatted short dates, so "today" means the same calendar day in the
		  	    // default locale and time zone, not within the last 24 hours.
		  	    if (df.format(date_now).equals(df.format(date)))
		  	    	holder.date.setText(getString(R.string.today));
		  	    else
		  	    {
			  	    // 24*3600*1000 is 86,400,000, which fits in an int. An item from 23:00
			  	    // yesterday, viewed at 08:00, gets the "yesterday" label.
			  	    Date date_yesterday = new Date(System.currentTimeMillis()-24*3600*1000);
			  	    if (df.format(date_yesterday).equals(df.format(date)))
			  	    	holder.date.setText(getString(R.string.yesterday));
			  	    else
			  	    	holder.date.setText(df.format(date));
		  	    }
		  	    
		  	    // Visibility is set in both branches because a recycled row keeps the state of the
		  	    // item it showed before.
		  	    if (i.DTO.Type != 2) // event
		  	    	holder.imgEvent.setVisibility(ImageView.INVISIBLE);
		  	    else
		  	    	holder.imgEvent.setVisibility(ImageView.VISIBLE);
		  	    
		  	    if (i.DTO.Read == true)
		  	    	holder.imgNew.setVisibility(ImageView.INVISIBLE);
		  	    else
		  	    	holder.imgNew.setVisibility(ImageView.VISIBLE);
			}
			return v;
		}
	}
	
	/**
	 * Holds the child views of one row so that getView can reuse them.
	 */
	static class ViewHolder
	{
	    public TextView title;
	    public TextView preview;
	    public TextView date;
	    public ImageView imgEvent;
	    public ImageView imgNew;
	}
}
