package com.bridavel.gta5.map.model;

import android.util.Log;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class User {

	//Attributes
	private boolean notesVisible = true;
	private Marker currentNote;
    private LinkedList<Note> notes = new LinkedList<Note>();
	private Set<Integer> favourites = new TreeSet<Integer>();
	
	private TreeMap<Integer, ArrayList<Integer>> categoryMap = new TreeMap<Integer, ArrayList<Integer>>() {{
		put( 26, new ArrayList<Integer>() );
		put( 30, new ArrayList<Integer>() );
		put( 31, new ArrayList<Integer>() );
		put( 32, new ArrayList<Integer>() );
		put( 34, new ArrayList<Integer>() );
		put( 39, new ArrayList<Integer>() );
		put( 40, new ArrayList<Integer>() );
		put( 41, new ArrayList<Integer>() );
		put( 43, new ArrayList<Integer>() );
		put( 45, new ArrayList<Integer>() );
	}};

	
	private boolean active;
	
	private int userID;
	private String username;
	
	public User() {
		active = false;
	}
	
	//Create from JSON
	public User(JSONObject json) throws JSONException {
		//Account details
		userID = json.getInt("user_id");
		username = json.getString("display_username");
		active = true;
		
		//Tracked locations
		JSONObject locs = json.getJSONObject("user_locations");
		Iterator<String> it = locs.keys();
		
		while( it.hasNext() ) {
			String key = it.next();
			String catID = locs.getString( key );
			int intKey = Integer.parseInt( key );
			int catKey = Integer.parseInt( catID );
			if( categoryMap.containsKey( catKey ) ) //Only tracked categories are kept
				categoryMap.get( catKey ).add( intKey );
		}
		
		//Favourites
		JSONObject favs = json.getJSONObject("favourites");
		it = favs.keys();
		
		while( it.hasNext() ) {
			String key = it.next();
			favourites.add( Integer.parseInt(key) );
		}
		
		//Notes
        JSONArray notesArray = json.getJSONArray("notes");
        for(int i = 0; i < notesArray.length(); i++){
            JSONObject note = notesArray.getJSONObject(i);
            notes.add( new Note(note.getInt("NoteID"), note.getString("Title"), note.getString("Details"), note.getDouble("Lat"), note.getDouble("Long")));
        }
	}
	
	/**
	 * 
	 * @param locID Location ID to be added to the category's checked locations
	 * @param catID Category ID the location belongs to
	 */
	public void checkLocation(int locID, int catID) {
		categoryMap.get(catID).add( locID );
	}
	
	/**
	 * 
	 * @param locID Location ID to be removed from the category's checked locations
	 * @param catID Category ID the location belongs to
	 */
	public void uncheckLocation(int locID, int catID) {
		categoryMap.get(catID).remove( (Integer) locID);
	}
	
	public boolean isActive() {
		return active;
	}
	
	public int getNumCompleted(int catID) {
		return categoryMap.get(catID).size();
	}
	
	public int[] getTrackedCategories() {
		Set<Integer> keySet = categoryMap.keySet();
		Iterator<Integer> keys = keySet.iterator();
		int[] cats = new int[keySet.size()];
		int counter = 0;
		
		//Get tracked category IDs from map
		while( keys.hasNext() ) {
			cats[ counter ] = keys.next();
			counter++;
		}
		
		return cats;
	}
	
	/**
	 * 
	 * @param catID category ID to get locations for
	 * @return list of checked locations for provided category
	 */
	public Set<Integer> getLocationsForCategory(int catID) {
		return new HashSet<>( categoryMap.get(catID) );
	}
	
	public boolean isCategoryTracked(int catID) {
		return categoryMap.containsKey(catID);
	}
	
	/**
	 * 
	 * @param locID Location to check favourites for
	 * @return whether location is in users favourites
	 */
	public boolean isFavourited(int locID) {
		return favourites.contains(locID);
	}

	/**
	 * 
	 * @param locID Location ID to add to favourites
	 */
	public void addFavourite(int locID) {
		favourites.add(locID);
	}
	
	/**
	 * 
	 * @param locID Location ID to remove from favourites
	 */
	public void removeFavourite(int locID) {
		favourites.remove(locID);
	}
	
	public Set<Integer> getFavourites() {
		return favourites;
	}

	/**
	 * Creates JSON string from existing user data
	 * @return String containing JSON data
	 */
	public String getJSONData() {
		StringBuilder sb = new StringBuilder("{");
		String prefix = "";
		
		//Construct JSON string
		for( Map.Entry<Integer, ArrayList<Integer>> entry : categoryMap.entrySet() ) {
			int catID = entry.getKey();
			ArrayList<Integer> array = entry.getValue();
			
			for( int id :array ) {
				sb.append( prefix );
				prefix = ",";
				sb.append( "\"" + id +  "\":" + "\"" + catID + "\"");
			}
		}
		
		sb.append("}");
		
		Timber.d( sb.toString() );
		return sb.toString();
	}
	
    /**
     * Creates JSON string from existing user data
     * @return String containing JSON data
     */
    public String getJSONFavourites() {
        StringBuilder sb = new StringBuilder("{");
        String prefix = "";
        
        //Construct JSON string
        for( int id : favourites ) {
            sb.append( prefix );
            prefix = ",";
            sb.append( "\"" + id +  "\":\"1\"");
        }
            
        
        sb.append("}");
        
        Log.d( "USER - Favourites", sb.toString() );
        return sb.toString();
    }

    public LinkedList<Note> getNotes(){
        return notes;
    }
    
    public boolean toggleNotes(){
    	if( notesVisible ) {
			for(Note n : notes){
	            n.hideMarker();
	        }
			notesVisible = false;
    	}
    	else {
    		for(Note n : notes){
	            n.showMarker();
	        }
    		notesVisible = true;
    	}
    	
    	return notesVisible;
    }

    public Note addOrUpdateNote(int noteID, String title, String details, double lat, double lng){
        for(Note n : notes){
            if(noteID == n.noteID){
                n.name = title;
                n.lat = lat;
                n.lng = lng;
                n.setDetails(details);
                n.hideMarker();
                return n;
            }
        }
        
        Note n = new Note(noteID, title, details, lat, lng);
        notes.add( n );
        currentNote.setVisible(false);
        return n;
    }
    
    public void setCurrentNoteMarker(Marker m) {
    	if( currentNote != null )
    		currentNote.setVisible(false);
    	currentNote = m;
    }
    
    public void printNotes(){
        for(Note n: notes){
            System.out.println(n.toString());
        }
    }

}
