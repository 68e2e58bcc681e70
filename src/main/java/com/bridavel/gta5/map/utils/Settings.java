package com.bridavel.gta5.map.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.App;

import timber.log.Timber;

public class Settings {

	private static final String TAG = "STORAGE HELPER";
	
	private static final String PREF_USER = "USER";
	private static final String PREF_USERNAME = "USERNAME";
	private static final String PREF_PASSWORD = "PASSWORD";
	private static final String PREF_PREMIUM = "PREMIUM";
	private static final String PREF_DB_VERSION = "PREF_DB_VERSION";
	private static final String PREF_CHANGES = "UNSAVED CHANGES";
	
	private static Settings sInstance;
	private SharedPreferences mPrefs = App.get().getSharedPreferences(PREF_USER, Context.MODE_PRIVATE);

	/**
	 * Returns the shared Settings instance, creating it on first use
	 * @return Settings instance
	 */
	public static Settings get(){
		if(sInstance != null){
			return sInstance;
		} else{
			sInstance = new Settings();
			return sInstance;
		}
	}
	
	/**
	 * 
	 * @param username Username to store
	 * @param password Password to store
	 */
	public void storeLoginDetails( String username, String password ) {
		mPrefs.edit().putString(PREF_USERNAME, username)
	                .putString(PREF_PASSWORD, password)
					.putInt(PREF_CHANGES, 0)
	                .apply();
		Log.d(TAG, mPrefs.getString(PREF_USERNAME, ""));
	}
	
	/**
	 * 
	 * @return Array with two entries. [0] is username, [1] is password. Array is of length 0 if there is no user data.
	 */
	public String[] getLoginDetails() {
		Timber.d("User: " + mPrefs.getString(PREF_USERNAME, null));
        return mPrefs.contains(PREF_USERNAME) && mPrefs.contains(PREF_PASSWORD) ?
        				new String[]{mPrefs.getString(PREF_USERNAME, ""), mPrefs.getString(PREF_PASSWORD, "")} : new String[0];
	}

	/**
	 *  Register that there are changes that need to be saved
	 */
	public void setUnsavedChanges(){
		if(mPrefs.getInt(PREF_CHANGES, 0) == 0){
			mPrefs.edit().putInt(PREF_CHANGES, 1).apply();
		}
	}

	/**
	 *  Register changes have been saved
	 */
	public void saveChanges(){
		mPrefs.edit().putInt(PREF_CHANGES, 0).apply();
	}
    
    /**
	 * 
	 * @param isPremium whether the user has premium
	 */
	public void savePremium( boolean isPremium ) {
    	mPrefs.edit().putBoolean(PREF_PREMIUM, isPremium ).apply();
	}
	
	/**
	 * 
	 * @return whether the user has premium, false if never stored
	 */
	public boolean isPremium() {
        return mPrefs.getBoolean(PREF_PREMIUM, false);
	}
	
	public boolean shouldUpgradeDatabase(){
		int currentVer = App.get().getResources().getInteger(R.integer.database_version);
		int lastVer = mPrefs.getInt(PREF_DB_VERSION, 0);

		return currentVer != lastVer;
	}

	public void setDatabaseVersion(){
		int currentVer = App.get().getResources().getInteger(R.integer.database_version);
		mPrefs.edit().putInt(PREF_DB_VERSION, currentVer).apply();
	}
}
