package com.bridavel.gta5.map.utils;

import android.util.Log;

import com.bridavel.gta5.map.ActivityMap;
import com.bridavel.gta5.map.model.Data;
import com.bridavel.gta5.map.model.Location;
import com.bridavel.gta5.map.model.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider {

	//URLs
	private static final String URL_GET_LOCATIONS = "http://app-server.example/database/Get-Locations.php";
	private static final String URL_SEARCH = "http://app-server.example/database/Search.php";
	private static String URL_ANDROID = "http://app-server.example/android-handler.php";
	
	//Location fields
	private static final String TAG_ID = "LocationID";
	private static final String TAG_NAME = "Name";
	private static final String TAG_DETAILS = "Details";
	private static final String TAG_CAT = "Category";
	private static final String TAG_LAT = "Latitude";
	private static final String TAG_LONG = "Longitude";
	
	/**
	 * 
	 * @param taskHandle
	 *            Task initiating this method, used to update progress bar
	 *            during processing of JSON array
	 * @return true if the received data was parsed successfully
	 */
	public static boolean getAllLocations(ActivityMap.GetAllLocations taskHandle) {
		String json = getJSONString( URL_GET_LOCATIONS, null );
		boolean success = false;
		
		try {
			JSONArray jsonArray = new JSONArray(json);
			int length = jsonArray.length();
			
			// Convert array of JSON objects to list of Locations
			for (int i = 0; i < length; i++) {
				JSONObject c = jsonArray.getJSONObject(i);

				final int id = c.getInt(TAG_ID);
				String name = c.getString(TAG_NAME);
				String details = c.getString(TAG_DETAILS);
				int cat = c.getInt(TAG_CAT);
				final double lat = c.getDouble(TAG_LAT);
				final double lng = c.getDouble(TAG_LONG);
				
				if ( cat > Data.TOTAL_CATS ) { //Category not in app version yet, add as 29 (temporary category)
					Data.LOCATION_CATS.get(29).locations.add( new Location(id, name, details, 29, lat, lng) );
				} 
				else { //Category is in app version
					Data.LOCATION_CATS.get(cat).locations.add( new Location(id, name, details, cat, lat, lng) );
				}

				if (i % 50 == 0) // Only update every 50 entries to reduce bottleneck
					taskHandle.updateProgress((int) ((((float) i) / length) * 100));
			}
			
			success = true;
		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}
	
	public static ArrayList<Location> getSearchResults(String query) {
		ArrayList<Location> list = new ArrayList<Location>( 26 );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair("search-input", query ) );
		String json = getJSONString( URL_SEARCH, params );
		Log.d("Query Result: ", json);
		
		try {
			JSONArray jsonArray = new JSONArray(json);
			int length = jsonArray.length();
			
			// Convert array of JSON objects to list of Locations
			for (int i = 0; i < length; i++) {
				JSONObject c = jsonArray.getJSONObject(i);

				final int id = c.getInt(TAG_ID);
				String name = c.getString(TAG_NAME);
				String details = c.getString(TAG_DETAILS);
				int cat = c.getInt(TAG_CAT);
				final double lat = c.getDouble(TAG_LAT);
				final double lng = c.getDouble(TAG_LONG);
				
				list.add( new Location(id, name, details, cat, lat, lng) );
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}
	
	public static User login(String username, String password) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair("android-login", "true") );
		params.add( new BasicNameValuePair("android-user", username) );
		params.add( new BasicNameValuePair("android-pass", password) );
		String json = getJSONString( URL_ANDROID, params );
		Log.d("Login Response: ", json);
		
		User user;
		
		try {
			user = new User( new JSONObject( json ) );
		} catch(Exception e) {
			e.printStackTrace();
			user = new User();
		}
		
		return user;
	}
	
	/**
	 * 
	 * @param username Username of authenticated user
	 * @param password Password of authenticated user
	 * @param locs JSON string containing the user's checked locations
	 * @param favourites JSON string containing the user's favourites
	 * @return Optional response, can be used to determine whether update was successful
	 */
	public static String saveData(String username, String password, String locs, String favourites) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add( new BasicNameValuePair("android-save", locs) );
		params.add( new BasicNameValuePair("android-user", username) );
		params.add( new BasicNameValuePair("android-pass", password) );
		params.add( new BasicNameValuePair("android-favourites", favourites) );
		String response = getJSONString( URL_ANDROID, params );
		Log.d("Login Response: ", username);
		Log.d("Login Response: ", response);
		return response;
	}

	/**
	 * Save user note to the DB
	 *
	 * @param username Username of authenticated user
	 * @param password Password of authenticated user
	 * @param noteID ID of note to be updated, set to null if new note
	 * @param title Title of user note
	 * @param details Body text for note
	 * @param lat Latitude of note marker
	 * @param lng Longitude of note marker
	 * @return String representation of response received from server after posting
	 */
	public static String saveNote(String username, String password, String noteID, String title, String details, String lat, String lng) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add( new BasicNameValuePair("android-note", "true") );
		params.add( new BasicNameValuePair("android-user", username) );
		params.add( new BasicNameValuePair("android-pass", password) );
		params.add( new BasicNameValuePair("note-title", title) );
		params.add( new BasicNameValuePair("note-details", details) );
		params.add( new BasicNameValuePair("note-lat", String.valueOf(lat) ) );
		params.add( new BasicNameValuePair("note-long", String.valueOf(lng) ) );

		if(noteID != null)
			params.add( new BasicNameValuePair("note-id", String.valueOf(noteID) ) );

		String response = getJSONString( URL_ANDROID, params );
		Log.d("Note Response: ", response);
		return response;
	}
	


	/**
	 * Retrieves JSON string from passed URL
	 * 
	 * @param url URL to retrieve JSON data from
	 * @param nameValuePairs Parameters for the required query
	 * @return String of data received
	 */
	private static String getJSONString(String url, List<NameValuePair> nameValuePairs) {
		StringBuilder builder = new StringBuilder();
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response;
		
		try {
			if( nameValuePairs != null )
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			// If request was successful return JSON
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(content))) {
					String line;

					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				}
			} else {
				Log.e(DataProvider.class.toString(), "Error - HTTP STATUS: "
						+ statusCode);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return builder.toString();
	}
	
}
