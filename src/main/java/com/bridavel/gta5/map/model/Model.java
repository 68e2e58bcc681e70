package com.bridavel.gta5.map.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridavel.gta5.map.ActivityMap;
import com.bridavel.gta5.map.App;
import com.bridavel.gta5.map.utils.AnimUtils;
import com.bridavel.gta5.map.utils.DataProvider;
import com.bridavel.gta5.map.utils.Settings;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Shared app state: the signed-in user, location data and search results.
 */
public class Model {

	private static final String TABLE = "locations";

	private static Model sInstance;
	private User mUser = new User();
	private List<Location> mSearchLocations = new ArrayList<Location>();

	public static Model get() {
		if (sInstance == null)
			sInstance = new Model();
		return sInstance;
	}

	public User getUser() {
		return mUser;
	}

	/**
	 * @return a success message, or a message containing "Failed"
	 */
	public String login(String username, String password) {
		User user = DataProvider.login(username, password);
		if (!user.isActive())
			return "Failed to login";
		mUser = user;
		return "Logged in as " + username;
	}

	public int getNumLocations() {
		return Data.LOCATION_CATS.size();
	}

	public LocationCategory getLocationCategory(int catID) {
		return Data.LOCATION_CATS.get(catID);
	}

	/**
	 * Fills Data.LOCATION_CATS, from the server when the local store is out of date and we are
	 * online, otherwise from the local store.
	 */
	public void loadLocationData(ActivityMap.GetAllLocations task) {
		LocationStore store = new LocationStore(App.get());
		try {
			SQLiteDatabase db = store.getWritableDatabase();
			clearLocations();
			if (Settings.get().shouldUpgradeDatabase() && App.isInternetConnected(App.get())
					&& DataProvider.getAllLocations(task)) {
				saveLocations(db);
				Settings.get().setDatabaseVersion();
			} else {
				clearLocations();
				readLocations(db);
			}
		} finally {
			store.close();
		}
	}

	private void clearLocations() {
		for (LocationCategory c : Data.LOCATION_CATS)
			c.locations.clear();
	}

	private void saveLocations(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.delete(TABLE, null, null);
			ContentValues values = new ContentValues();
			for (LocationCategory c : Data.LOCATION_CATS) {
				for (Location l : c.locations) {
					values.put("id", l.locID);
					values.put("name", l.name);
					values.put("details", l.getDetails());
					values.put("category", l.category);
					values.put("lat", l.lat);
					values.put("lng", l.lng);
					db.insert(TABLE, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void readLocations(SQLiteDatabase db) {
		Cursor c = db.query(TABLE, new String[] { "id", "name", "details", "category", "lat", "lng" },
				null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				int cat = c.getInt(3);
				Data.LOCATION_CATS.get(cat).locations.add(
						new Location(c.getInt(0), c.getString(1), c.getString(2), cat, c.getDouble(4), c.getDouble(5)));
			}
		} finally {
			c.close();
		}
	}

	/** @return the search results, which become the current search list */
	public List<Location> requestSearch(String query) {
		mSearchLocations = DataProvider.getSearchResults(query);
		return mSearchLocations;
	}

	public List<Location> getSearchLocations() {
		return mSearchLocations;
	}

	/**
	 * Removes the search results that have markers on the map, along with their markers.
	 * Results not yet placed on the map are kept.
	 */
	public void clearSearchData() {
		Iterator<Location> it = mSearchLocations.iterator();
		while (it.hasNext()) {
			Marker m = it.next().getMarker();
			if (m != null) {
				m.remove();
				Data.MARKER_MAP.remove(Integer.parseInt(m.getId().substring(1)));
				it.remove();
			}
		}
	}

	/** Fades the markers of the user's completed locations */
	public void setLocationsComplete() {
		for (int cat : Data.TRACKED_LOCATIONS)
			setAlpha(cat, mUser.getLocationsForCategory(cat), AnimUtils.FADE_ALPHA);
	}

	public void checkLocation(int locID, int catID) {
		mUser.checkLocation(locID, catID);
		setAlpha(catID, Collections.singleton(locID), AnimUtils.FADE_ALPHA);
	}

	public void uncheckLocation(int locID, int catID) {
		mUser.uncheckLocation(locID, catID);
		setAlpha(catID, Collections.singleton(locID), 1f);
	}

	private void setAlpha(int catID, Collection<Integer> locIDs, float alpha) {
		for (Location l : Data.LOCATION_CATS.get(catID).locations) {
			if (l.getMarker() != null && locIDs.contains(l.locID))
				l.getMarker().setAlpha(alpha);
		}
	}

	/** @return the server's response to saving the user's progress and favourites */
	public String saveData(Context ctx) {
		String[] login = Settings.get().getLoginDetails();
		return DataProvider.saveData(login[0], login[1], mUser.getJSONData(), mUser.getJSONFavourites());
	}

	/** @return the server's response: the note ID on success, otherwise an error message */
	public String saveNote(Context ctx, String id, String title, String details, String lat, String lng) {
		String[] login = Settings.get().getLoginDetails();
		return DataProvider.saveNote(login[0], login[1], id, title, details, lat, lng);
	}

	/** Local copy of the locations, for offline use */
	private static class LocationStore extends SQLiteOpenHelper {

		LocationStore(Context context) {
			super(context, "locations.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE
					+ " (id INTEGER, name TEXT, details TEXT, category INTEGER, lat REAL, lng REAL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
