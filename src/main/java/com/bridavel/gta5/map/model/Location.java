/*
 * A map location as loaded from the server or the local store, holding its marker once one is
 * placed. createMarkerOptions builds that marker's options from the location and from its
 * category's icon and visibility.
 */
package com.bridavel.gta5.map.model;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class Location {

	public int locID;
	public String name;
	public int category;
	public double lat;
	public double lng;
	private String details;
	/**
	 * Null until setMarker is called; callers such as LocationCategory.toggleCat skip locations
	 * that have no marker.
	 */
	private Marker marker;

	public Location(int id, String name, String details, int cat, double lat, double lng) {
		this.locID = id;
		this.name = name;
		this.details = details;
		this.category = cat;
		this.lat = lat;
		this.lng = lng;
	}

	/** @return details text in Markdown */
	public String getDetails() {
		return details;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	/** @return options for this location's marker, visible if its category is shown */
	public MarkerOptions createMarkerOptions() {
		// category must lie in 0..Data.TOTAL_CATS because it indexes LOCATION_CATS directly; a
		// hidden category yields a marker that starts invisible.
		LocationCategory cat = Data.LOCATION_CATS.get(category);
		return new MarkerOptions().position(new LatLng(lat, lng)).title(name).snippet(details)
				.icon(BitmapDescriptorFactory.fromResource(cat.icon)).visible(cat.isActive());
	}
}
