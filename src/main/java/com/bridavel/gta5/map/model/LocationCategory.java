package com.bridavel.gta5.map.model;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Set;

public class LocationCategory {

	public String name;
	public int icon;
	/** Number of locations to complete, 0 for untracked categories */
	public int total;
	public ArrayList<Location> locations = new ArrayList<Location>();
	private boolean active = true;

	public LocationCategory(String name, int icon, int total) {
		this.name = name;
		this.icon = icon;
		this.total = total;
	}

	/**
	 * Shows or hides the markers of all locations in this category
	 * @param show true to show, false to hide, null to flip the current state
	 * @return whether the category is now shown
	 */
	public boolean toggleCat(Boolean show) {
		active = show == null ? !active : show;
		for (Location l : locations) {
			Marker m = l.getMarker();
			if (m != null)
				m.setVisible(active);
		}
		return active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Shows only the markers of locations in the given favourites
	 * @param favs IDs of the favourite locations
	 */
	public void showFavourites(Set<Integer> favs) {
		for (Location l : locations) {
			Marker m = l.getMarker();
			if (m != null)
				m.setVisible(favs.contains(l.locID));
		}
	}
}
