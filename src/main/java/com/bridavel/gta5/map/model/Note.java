/*
 * A user note placed on the map, with its title stored as name and one icon shared by all notes;
 * its marker can be shown or hidden once attached.
 */
package com.bridavel.gta5.map.model;

import com.bridavel.gta5.gta5map.R;
import com.google.android.gms.maps.model.Marker;

public class Note {

	public static final int ICON = R.drawable.ic_note;

	public int noteID;
	public String name;
	public double lat;
	public double lng;
	private String details;
	private Marker marker;

	public Note(int noteID, String title, String details, double lat, double lng) {
		this.noteID = noteID;
		this.name = title;
		this.details = details;
		this.lat = lat;
		this.lng = lng;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	/**
	 * Does nothing before setMarker, so a hide is not remembered for a marker attached later.
	 */
	public void hideMarker() {
		if (marker != null)
			marker.setVisible(false);
	}

	public void showMarker() {
		if (marker != null)
			marker.setVisible(true);
	}

	@Override
	public String toString() {
		return "Note " + noteID + ": " + name + " (" + lat + ", " + lng + ") " + details;
	}
}
