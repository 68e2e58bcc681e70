/*
 * Holds the fixed per-category tables and builds LOCATION_CATS from them when the class loads. The
 * list position equals the category number, so other code calls LOCATION_CATS.get(cat) directly.
 * NAMES and ICONS are parallel arrays with one entry per category, 0 through TOTAL_CATS.
 * MARKER_MAP and NOTE_MAP are shared mutable maps that other classes change;
 * Model.clearSearchData, for one, removes entries from MARKER_MAP.
 */
package com.bridavel.gta5.map.model;

import com.bridavel.gta5.gta5map.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static category data and marker lookups. Category index = the server's Category number.
 */
public class Data {

	/** Highest category number in this app version */
	public static final int TOTAL_CATS = 45;

	/** Categories whose completion the user tracks */
	public static final int[] TRACKED_LOCATIONS = { 26, 30, 31, 32, 34, 39, 40, 41, 43, 45 };
	/**
	 * Paired with TRACKED_LOCATIONS by position, so both arrays need the same length and order:
	 * category 26 gets total 5, 30 gets 3, and 45 gets 3.
	 */
	private static final int[] TRACKED_TOTALS = { 5, 3, 4, 3, 2, 3, 3, 2, 4, 3 };

	/** Map markers keyed by marker number (marker id without its first character) */
	public static final HashMap<Integer, Location> MARKER_MAP = new HashMap<Integer, Location>();
	public static final HashMap<Integer, Note> NOTE_MAP = new HashMap<Integer, Note>();

	/**
	 * Twenty-six search icons, in the order of their resource names a to z.
	 */
	public static final int[] SEARCH_ICONS = {
		R.drawable.search_a, R.drawable.search_b, R.drawable.search_c, R.drawable.search_d, R.drawable.search_e,
		R.drawable.search_f, R.drawable.search_g, R.drawable.search_h, R.drawable.search_i, R.drawable.search_j,
		R.drawable.search_k, R.drawable.search_l, R.drawable.search_m, R.drawable.search_n, R.drawable.search_o,
		R.drawable.search_p, R.drawable.search_q, R.drawable.search_r, R.drawable.search_s, R.drawable.search_t,
		R.drawable.search_u, R.drawable.search_v, R.drawable.search_w, R.drawable.search_x, R.drawable.search_y,
		R.drawable.search_z };

	/**
	 * The index is the category number, so inserting or removing a name shifts every later
	 * category. The array needs TOTAL_CATS + 1 = 46 entries, or the static loop throws.
	 */
	private static final String[] NAMES = {
		"Safehouses", "Gas Stations", "Hospitals", "Police Stations", "Fire Stations", "Car Washes",
		"Garages", "Clothing Stores", "Barber Shops", "Tattoo Parlors", "Gun Shops", "Convenience Stores",
		"Bars", "Restaurants", "Cinemas", "Golf Courses", "Tennis Courts", "Airfields", "Helipads",
		"Harbors", "Train Stations", "Bus Stops", "Viewpoints", "Landmarks", "Beaches", "Campsites",
		"Hidden Packages", "Vehicle Spawns", "Boat Spawns", "New Locations", "Parachute Jumps", "Races",
		"Stunt Jumps", "Aircraft Spawns", "Treasure Chests", "Weapon Pickups", "Health Pickups",
		"Armor Pickups", "ATMs", "Lost Pages", "Photo Spots", "Wildlife Sightings", "Random Events",
		"Side Missions", "Businesses", "Challenges" };

	/**
	 * Parallel to NAMES: entry i is the icon of category i, again 46 entries.
	 */
	private static final int[] ICONS = {
		R.drawable.cat_0, R.drawable.cat_1, R.drawable.cat_2, R.drawable.cat_3, R.drawable.cat_4,
		R.drawable.cat_5, R.drawable.cat_6, R.drawable.cat_7, R.drawable.cat_8, R.drawable.cat_9,
		R.drawable.cat_10, R.drawable.cat_11, R.drawable.cat_12, R.drawable.cat_13, R.drawable.cat_14,
		R.drawable.cat_15, R.drawable.cat_16, R.drawable.cat_17, R.drawable.cat_18, R.drawable.cat_19,
		R.drawable.cat_20, R.drawable.cat_21, R.drawable.cat_22, R.drawable.cat_23, R.drawable.cat_24,
		R.drawable.cat_25, R.drawable.cat_26, R.drawable.cat_27, R.drawable.cat_28, R.drawable.cat_29,
		R.drawable.cat_30, R.drawable.cat_31, R.drawable.cat_32, R.drawable.cat_33, R.drawable.cat_34,
		R.drawable.cat_35, R.drawable.cat_36, R.drawable.cat_37, R.drawable.cat_38, R.drawable.cat_39,
		R.drawable.cat_40, R.drawable.cat_41, R.drawable.cat_42, R.drawable.cat_43, R.drawable.cat_44,
		R.drawable.cat_45 };

	/** Order of the categories in the menu: new, services, travel, sights, tracked, pickups */
	public static final int[] LOC_ORDER = {
		29,
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 38, 12, 13, 14, 44,
		15, 16, 17, 18, 19, 20, 21,
		22, 23, 24, 25,
		26, 30, 31, 32, 34, 39, 40, 41, 43, 45,
		42, 27, 28, 33, 35, 36, 37 };

	/**
	 * The capacity is TOTAL_CATS + 1 because category numbers run from 0 to 45 inclusive;
	 * LOC_ORDER lists each of these 46 numbers exactly once.
	 */
	public static final ArrayList<LocationCategory> LOCATION_CATS = new ArrayList<LocationCategory>(TOTAL_CATS + 1);

	static {
		// Categories are added in number order so that list index equals category number; every
		// total starts at 0, meaning untracked.
		for (int i = 0; i <= TOTAL_CATS; i++)
			LOCATION_CATS.add(new LocationCategory(NAMES[i], ICONS[i], 0));
		// This runs after the first loop so that it overwrites the 0 total of each listed category
		// with its tracked total.
		for (int i = 0; i < TRACKED_LOCATIONS.length; i++)
			LOCATION_CATS.get(TRACKED_LOCATIONS[i]).total = TRACKED_TOTALS[i];
	}
}
