/*
 * Exercises the map screen's search and location dialogs against the stub server. search() types a
 * query, presses Enter in the search field, and waits until the progress dialog is no longer
 * showing. Results are read back from the model and matched to markers through Data.MARKER_MAP,
 * which holds 49 entries after launch when there are no search results. Other helpers open a
 * marker's info window and click it to bring up the location dialog, or sign in through the user
 * dialog. Signing in is needed before the Favorite and Mark buttons appear.
 */
package com.bridavel.gta5.map;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.*;

import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.model.*;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends MapTestBase {

    static boolean search(ActivityMap a, String q) throws Exception {
        EditText t = (EditText) a.findViewById(R.id.searchText);
        t.setText(q);
        // The result of dispatchKeyEvent is returned so tests can check that Enter was consumed.
        boolean r = t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The progress dialog is read from the private pDialog field. If it never shows, as for an
        // empty query, the wait ends at once.
        android.app.Dialog p = get(a, "pDialog");
        waitFor(() -> !p.isShowing());
        return r;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static List<Location> results() {
        return Model.get().getSearchLocations();
    }

    /**
     * Walks every category's locations rather than the marker map; returns null when no location
     * has this ID.
     */
    static Marker marker(int id) {
        for (LocationCategory c : Data.LOCATION_CATS)
            for (Location l : c.locations)
                if (l.locID == id) return l.getMarker();
        return null;
    }

    static View mapView(ActivityMap a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    static AlertDialog openDialog(ActivityMap a, Marker m) {
        m.showInfoWindow();
        // The clickable part of the info window is the parent of its title view.
        click((View) mapView(a).findViewById(R.id.infoTitle).getParent());
        return dialog();
    }

    static void signIn(ActivityMap a) throws Exception {
        click(a.findViewById(R.id.button_user));
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.username)).setText("tester");
        ((EditText) d.findViewById(R.id.password)).setText("secret");
        click(d.getButton(BUTTON_POSITIVE));
        // Sign-in counts as finished once the signed-in layout becomes visible.
        waitFor(() -> a.findViewById(R.id.layout_signed_in).getVisibility() == View.VISIBLE);
    }

    @Test
    public void enterInSearchFieldPlacesOneMarkerPerResultWithItsIcon() throws Exception {
        ActivityMap a = launch();
        assertTrue(search(a, "pier"));
        // The expected order of the four "pier" results; the i-th result must carry the i-th entry
        // of Data.SEARCH_ICONS.
        int[] ids = {2201, 2601, 3001, 4301};
        for (int i = 0; i < 4; i++) {
            Location l = results().get(i);
            assertEquals(ids[i], l.locID);
            Marker m = l.getMarker();
            // The icon resource is read through the marker's private mIcon field and then its
            // resId field.
            assertEquals(Data.SEARCH_ICONS[i], (int) (Integer) get(get(m, "mIcon"), "resId"));
            // The marker ID is one leading character followed by a number. That number, after
            // substring(1), is the MARKER_MAP key under which this very location is stored.
            assertSame(l, Data.MARKER_MAP.get(Integer.parseInt(m.getId().substring(1))));
        }
        // 49 markers from launch plus one per search result.
        assertEquals(49 + 4, Data.MARKER_MAP.size());
    }

    @Test
    public void searchClearsOldResultsSkipsEmptyAndNeedsNetwork() throws Exception {
        ActivityMap a = launch();
        search(a, "pier");
        List<Location> pier = results();
        // The second search removes the four pier markers before adding its single result, giving
        // 49 + 1.
        search(a, "lighthouse");
        assertEquals(2602, results().get(0).locID);
        assertEquals(49 + 1, Data.MARKER_MAP.size());
        for (Location l : pier)
            assertFalse(Data.MARKER_MAP.containsValue(l));

        // empty query: no search, keyboard hidden
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(a.findViewById(R.id.searchText), 0);
        // Enter is still consumed for an empty query, but the previous result and marker count
        // stay as they were, and the keyboard is hidden.
        assertTrue(search(a, ""));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(2602, results().get(0).locID);
        assertEquals(49 + 1, Data.MARKER_MAP.size());

        // offline: toast; earlier results still cleared
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search(a, "pier");
        assertEquals("You must be connected to the internet to search locations", ShadowToast.getTextOfLatestToast());
        assertEquals(49, Data.MARKER_MAP.size());
    }

    @Test
    public void clearButtonRemovesSearchMarkersAndEmptiesField() throws Exception {
        ActivityMap a = launch();
        search(a, "pier");
        List<Marker> markers = new ArrayList<>();
        results().forEach(l -> markers.add(l.getMarker()));
        click(a.findViewById(R.id.searchClear));
        for (Marker m : markers)
            assertTrue((Boolean) get(m, "mRemoved"));
        assertEquals(49, Data.MARKER_MAP.size());
        assertEquals("", text(a.findViewById(R.id.searchText)));
    }

    @Test
    public void resultListRowTapMovesCameraAndOpensInfoWindow() throws Exception {
        ActivityMap a = launch();
        search(a, "pier");
        click(a.findViewById(R.id.searchList));
        AlertDialog d = dialog();
        assertEquals("Search Results", shadowOf(d).getTitle().toString());
        var lv = d.getListView();
        // Row 1 is built directly from the dialog's adapter; its text and icon must match the
        // second result and the second search icon.
        View row = lv.getAdapter().getView(1, null, lv);
        assertEquals("North Pier Gas Station", text(row.findViewById(R.id.searchText)));
        var icon = ((ImageView) row.findViewById(R.id.searchIcon)).getDrawable();
        assertEquals(Data.SEARCH_ICONS[1], shadowOf(icon).getCreatedFromResId());

        // Tapping the row must centre the camera exactly on that location (to within 1e-9) and
        // open its info window.
        lv.performItemClick(row, 1, 1);
        idle();
        Location l = results().get(1);
        var t = ((GoogleMap) get(a, "mMap")).getCameraPosition().target;
        assertEquals(l.lat, t.latitude, 1e-9);
        assertEquals(l.lng, t.longitude, 1e-9);
        assertTrue(l.getMarker().isInfoWindowShown());
    }

    @Test
    public void infoWindowShowsTitleAndRenderedMarkdown() throws Exception {
        ActivityMap a = launch();
        marker(2601).showInfoWindow();
        View v = mapView(a);
        assertEquals("North Pier Gas Station", text(v.findViewById(R.id.infoTitle)));
        // trim() allows for whitespace around the rendered description.
        assertEquals("Gas station next to the north pier.", text(v.findViewById(R.id.infoDescription)).trim());
    }

    @Test
    public void locationDialogMarkCompleteUpdatesProgress() throws Exception {
        ActivityMap a = launch();
        signIn(a);
        var uf = (UserFragment) a.getSupportFragmentManager().findFragmentByTag("UserFragment");
        boolean[] refreshed = {false};
        // This observer records whether marking a location refreshes the user menu's progress
        // list.
        uf.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        AlertDialog d = openDialog(a, marker(2603));
        assertEquals("Mill Creek Bridge", shadowOf(d).getTitle().toString());
        // The dialog body is a WebView whose loaded HTML shows the Markdown rendered.
        assertTrue(shadowOf((WebView) shadowOf(d).getView()).getLastLoadDataWithBaseURL().data.contains("<strong>bridge</strong>"));
        assertEquals("Mark Complete", text(d.getButton(BUTTON_POSITIVE)));
        click(d.getButton(BUTTON_POSITIVE));

        assertTrue(Model.get().getUser().getLocationsForCategory(26).contains(2603));
        // A completed location's marker is faded to an alpha of 0.4.
        assertEquals(0.4f, marker(2603).getAlpha(), 1e-6);
        assertTrue(refreshed[0]);
        // Completing a location sets the static SHOULD_SAVE flag to mark unsaved progress.
        assertTrue((Boolean) get(UserFragment.class, "SHOULD_SAVE"));
    }

    @Test
    public void locationDialogButtonsFollowUserState() throws Exception {
        ActivityMap a = launch();
        AlertDialog d = openDialog(a, marker(2602));
        // While signed out, the dialog hides both the Favorite and the Mark buttons.
        assertEquals(View.GONE, d.getButton(BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, d.getButton(BUTTON_POSITIVE).getVisibility());
        d.dismiss();

        signIn(a);
        d = openDialog(a, marker(2602));
        // Once signed in, the labels follow the user's data: 2602 is already a favourite, and 2601
        // is already complete, so both buttons offer to undo.
        assertEquals("Unfavorite", text(d.getButton(BUTTON_NEGATIVE)));
        d = openDialog(a, marker(2601));
        assertEquals("Favorite", text(d.getButton(BUTTON_NEGATIVE)));
        assertEquals("Mark Incomplete", text(d.getButton(BUTTON_POSITIVE)));
        d = openDialog(a, marker(101)); // untracked: no Mark button
        assertEquals(View.GONE, d.getButton(BUTTON_POSITIVE).getVisibility());
    }
}
