/*
 * Shows the subsidiaries for the resource language as up to six buttons, an HTML card and a map
 * with a pin. onCreate loads the list through SubsidiaryRepository and gives one button to each
 * subsidiary. It also reads the SubInfo.html asset once into htmlTemplate and shows entry 0.
 * onClick reads the tapped button's tag as a list index, fills the same template again and moves
 * the map and its pin. The list, the template, the map controller and the single pin view are
 * shared between the two methods.
 */
package com.daldania.elas;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.daldania.elas.database.DBManager;
import com.daldania.elas.entities.Subsidiary;
import com.daldania.elas.repository.SubsidiaryRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Info extends MapActivity implements View.OnClickListener
{
	private SQLiteDatabase db        = null;
	private MapController mc         = null;
	private ArrayList<Subsidiary> subsidiaries = null;
	private GeoPoint p;
	
	private String htmlTemplate      = "";
	
	private WebView webview          = null;
	private MapView mapView          = null;
	/**
	 * A single pin view is reused; it is moved by detaching it and attaching it again with new
	 * layout params.
	 */
	private ImageView mapMarker      = null;
	
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}


	@Override
	protected boolean isLocationDisplayed()
	{
		return true;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    overridePendingTransition(android.R.anim.fade_in,R.anim.hold);
		setContentView(R.layout.info);
		
		// Create / open DB
		DBManager dbManager = DBManager.getInstance(this);
		db = dbManager.getWritableDatabase();
		
		mapMarker = new ImageView(this);
		mapMarker.setImageResource(R.drawable.pin_red);
		webview  = (WebView)findViewById(R.id.info_webView1);
		mapView  = (MapView)findViewById(R.id.info_mapView1);
		
		// Get data
		subsidiaries = SubsidiaryRepository.selectAll(db, Integer.valueOf(getString(R.string.LanguageID)), "mobileButtonText");
		
		// Set button names
		int[] buttonIDs = {
				R.id.info_btn1,
				R.id.info_btn2,
				R.id.info_btn3,
				R.id.info_btn4,
				R.id.info_btn5,
				R.id.info_btn6 };
		
		// j pairs the i-th button with the j-th subsidiary. With 4 subsidiaries, buttons 5 and 6
		// are hidden; any subsidiary past the sixth gets no button.
		int j=0;
		for (int i : buttonIDs)
		{
			Button btn = (Button)findViewById(i);
			if (j < subsidiaries.size())
			{
				btn.setOnClickListener(this);
				btn.setText(subsidiaries.get(j).DTO.ShortName);
				// The tag stores the list index that onClick casts back to Integer.
				btn.setTag(j);
			}
			else
				btn.setVisibility(Button.INVISIBLE);
			
			j++;
		}
		
		try
		{
		      // Read complete template from assets
		      InputStream is          = getAssets().open("SubInfo.html");
		      InputStreamReader inputreader = new InputStreamReader(is, "UTF-8");
		      BufferedReader buffreader= new BufferedReader(inputreader);
		      
		      String line = buffreader.readLine();

		      while (line != null)
		      {
		    	  // The unfilled template is kept in a field so onClick can fill it again without
		    	  // rereading the asset.
		    	  htmlTemplate += line;
		    	  line = buffreader.readLine();
		      }
		      buffreader.close();

			  // The first subsidiary is shown at start, so the list must hold at least one entry.
			  j = 0;
			  // String.replace swaps every occurrence of a placeholder word, not just the first.
			  String html = htmlTemplate.replace("Name", subsidiaries.get(j).DTO.Name);
			  html = html.replace("AddressStreet", subsidiaries.get(j).DTO.Address);
			  html = html.replace("AddressCity", subsidiaries.get(j).DTO.City);
			  html = html.replace("BusinessHours", subsidiaries.get(j).DTO.BusinessHours);
			  html = html.replace("PhoneNumber", subsidiaries.get(j).DTO.Phone);
			  html = html.replace("EmailAddress", subsidiaries.get(j).DTO.Email);
			  webview.loadData(html, "text/html", "UTF-8");
			  
			  mc = mapView.getController();
			  
			  // GeoPoint takes whole microdegrees: a latitude of 47.5 becomes 47,500,000, and the
			  // int cast drops any digits beyond the sixth decimal.
			  p = new GeoPoint((int)(subsidiaries.get(j).DTO.Latitude*1E6), (int)(subsidiaries.get(j).DTO.Longitude*1E6));
			  mc.animateTo(p);
			  mc.setZoom(16);
			  // With CENTER|BOTTOM alignment, the bottom middle of the pin image sits on the
			  // point.
			  MapView.LayoutParams mapMarkerParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, p, MapView.LayoutParams.CENTER | MapView.LayoutParams.BOTTOM);
			  
			  mapView.addView(mapMarker, mapMarkerParams);
			  mapView.invalidate();
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		}
	}
	
	
    @Override
    protected void onPause()
    {
		overridePendingTransition(R.anim.hold,android.R.anim.fade_out);
		
		super.onPause();
    }


	@Override
	public void onClick(View v)
	{
		// Only buttons that have a subsidiary get a listener and a tag, so the index is always
		// within the list.
		int j = (Integer)v.getTag();
		
		String html = htmlTemplate.replace("Name", subsidiaries.get(j).DTO.Name);
		html = html.replace("AddressStreet", subsidiaries.get(j).DTO.Address);
		html = html.replace("AddressCity", subsidiaries.get(j).DTO.City);
		html = html.replace("BusinessHours", subsidiaries.get(j).DTO.BusinessHours);
		html = html.replace("PhoneNumber", subsidiaries.get(j).DTO.Phone);
		html = html.replace("EmailAddress", subsidiaries.get(j).DTO.Email);
		
		webview.loadData(html, "text/html", "UTF-8");
		webview.reload();
		
		mc = mapView.getController();

		p = new GeoPoint((int)(subsidiaries.get(j).DTO.Latitude*1E6), (int)(subsidiaries.get(j).DTO.Longitude*1E6));
		mc.animateTo(p);
		mc.setZoom(16);
		
		// Detaching first keeps a single pin, because Android refuses to add a view that already
		// has a parent.
		mapView.removeView(mapMarker);
		MapView.LayoutParams mapMarkerParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, p, MapView.LayoutParams.CENTER | MapView.LayoutParams.BOTTOM);
		mapView.addView(mapMarker, mapMarkerParams);
		  
		mapView.invalidate();
	}
}
