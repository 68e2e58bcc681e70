/*
 * Robolectric tests of the map screen. Each test launches ActivityMap through launch and checks
 * overlays, markers, dialogs and buttons through fields fetched by name with get. overlays encodes
 * overlay visibility as a four-digit string, and assertHighlighted checks button highlighting, so
 * tests compare whole states at once. The tests rely on the 49 locations that launch loads and on
 * the Satellite tile download.
 */
package com.bridavel.gta5.map;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.model.Data;
import com.bridavel.gta5.map.model.LocationCategory;
import com.bridavel.gta5.map.utils.TileDownloadManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlay;

import com.bridavel.gta5.map.model.Location;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MapScreenTest extends MapTestBase {

    /** Visible overlays as atlas, sat, road, uv. */
    static String overlays(ActivityMap a) throws Exception {
        // Digits follow the order atlas, sat, road, uv; "0100" means only the satellite overlay is
        // shown.
        String s = "";
        for (String f : new String[]{"overlayAtlas", "overlaySat", "overlayRoad", "overlayUV"}) {
            s += ((TileOverlay) get(a, f)).isVisible() ? "1" : "0";
        }
        return s;
    }

    /** Only {@code on} wears button_background_on, the others are transparent. */
    static void assertHighlighted(ActivityMap a, String on) throws Exception {
        for (String f : new String[]{"buttonAtlas", "buttonSat", "buttonRoad", "buttonUV"}) {
            Drawable bg = ((Button) get(a, f)).getBackground();
            // The highlighted button's background must come from the resource; the rest must be
            // plain color drawables, and the cast fails for any other kind.
            if (f.equals(on)) {
                assertEquals(f, R.drawable.button_background_on, shadowOf(bg).getCreatedFromResId());
            } else {
                assertEquals(f, Color.TRANSPARENT, ((ColorDrawable) bg).getColor());
            }
        }
    }

    static String title(Dialog d) {
        return shadowOf(d).getTitle().toString();
    }

    // Launch opens the Atlas map and places one marker per location.
    @Test
    public void launchShowsAtlasAndPlacesEveryLocation() throws Exception {
        ActivityMap a = launch();
        // Atlas alone is visible at launch, and the separate street overlay stays off.
        assertEquals("1000", overlays(a));
        assertFalse(((TileOverlay) get(a, "overlayStreets")).isVisible());
        CameraPosition cam = ((GoogleMap) get(a, "mMap")).getCameraPosition();
        assertEquals(72.722541, cam.target.latitude, 1e-9);
        assertEquals(-120.625, cam.target.longitude, 1e-9);
        assertEquals(3f, cam.zoom, 0f);
        assertHighlighted(a, "buttonAtlas");
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.menu_fragment) instanceof MenuFragment);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("UserFragment").isAdded());
        assertEquals(View.VISIBLE, ((View) get(a, "mAdView")).getVisibility());
        assertFalse(App.isPremium());

        // The loading dialog exists but has closed by the time launch returns.
        ProgressDialog loading = get(a, "pDialog");
        assertTrue(shadowOf(loading).getMessage().toString().startsWith("Loading locations..."));
        assertFalse(loading.isShowing());
        assertEquals(49, Data.MARKER_MAP.size());
        int n = 0;
        for (LocationCategory c : Data.LOCATION_CATS) {
            for (Location l : c.locations) {
                // Marker ids minus their first character are the MARKER_MAP keys; a location
                // without a marker would throw here, so this also proves every location got one.
                assertSame(l, Data.MARKER_MAP.get(Integer.parseInt(l.getMarker().getId().substring(1))));
                n++;
            }
        }
        // With 49 in the categories and 49 in the map, no stray markers are left over.
        assertEquals(49, n);
        // the category-29 rule: 5001 (Category 50 > TOTAL_CATS) is filed under 29
        String cat29 = "";
        for (Location l : Data.LOCATION_CATS.get(29).locations) {
            cat29 += l.locID + "/" + l.category + " ";
        }
        // The string holds id/category pairs in the order the locations were added to category 29.
        assertEquals("2901/29 2902/29 5001/29 ", cat29);
        // both bars fit a 320dp portrait screen (mdpi: px = dp)
        for (int id : new int[]{R.id.searchText, R.id.searchClear, R.id.searchList, R.id.button_user, R.id.button_atlas,
                R.id.button_sat, R.id.button_road, R.id.button_uv, R.id.button_streets, R.id.button_rotate}) {
            View v = a.findViewById(id);
            // Each bar item must have a width and end within 320 px, and buttons must not wrap to
            // a second line.
            assertTrue(v.getWidth() > 0 && v.getLeft() + v.getWidth() <= 320);
            assertTrue(!(v instanceof Button) || ((Button) v).getLineCount() == 1);
        }
        // The search field must keep at least 120 px among the other bar items.
        assertTrue(a.findViewById(R.id.searchText).getWidth() >= 120);
    }

    // After an online launch filled the local store, an offline launch still places every location.
    @Test
    public void offlineLaunchReadsLocalStore() throws Exception {
        launch();
        // The first launch fills the local store; resetting and dropping the network makes the
        // second launch take the offline path.
        resetApp();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals("Offline Mode", title(dialog()));
        assertTrue(dialog().isShowing());
        // Markers come from the store alone, so the count matches the online launch.
        assertEquals(49, Data.MARKER_MAP.size());
    }

    // The active button does nothing; missing tiles are offered, downloaded, unzipped, then shown.
    @Test
    public void mapButtonsDownloadAndShowTiles() throws Exception {
        final ActivityMap a = launch();
        Dialog before = ShadowDialog.getLatestDialog();
        Drawable atlasBg = ((Button) get(a, "buttonAtlas")).getBackground();
        click((View) get(a, "buttonAtlas"));
        // The same latest dialog and the same background drawable show that clicking the active
        // map type opens nothing and restyles nothing.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertSame(atlasBg, ((Button) get(a, "buttonAtlas")).getBackground());

        click((View) get(a, "buttonRoad"));
        assertEquals("Download Road tiles", title(dialog()));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("25MB"));
        // Declining the Road download closes its dialog, so the next latest dialog is the
        // Satellite one.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        click((View) get(a, "buttonSat"));
        assertEquals("Download Satellite tiles", title(dialog()));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("75MB"));
        // Nothing switches before the download is accepted.
        assertEquals("1000", overlays(a));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((TileOverlay) get(a, "overlaySat")).isVisible());

        String dir = TileDownloadManager.getTileDirPath("Satellite");
        // The six expected tile images must exist after unzipping.
        for (String t : new String[]{"0-0_0", "1-0_0", "2-0_0", "2-0_1", "2-1_0", "2-1_1"}) {
            assertTrue(t, new File(dir + t + ".png").isFile());
        }
        // The zip is deleted once unpacked.
        assertFalse(new File(dir + "Satellite.zip").exists());
        assertEquals("0100", overlays(a));
        assertHighlighted(a, "buttonSat");
        // A handler whose activity reference has been cleared must still accept a message; any
        // exception here fails the test.
        ActivityMap.DownloadHandler late = new ActivityMap.DownloadHandler(a);
        late.mActivity.clear(); // the activity was collected before a download ended
        late.handleMessage(Message.obtain());
    }

    // The Streets button shows, then hides the street overlay, fading with it.
    @Test
    public void streetsButtonTogglesOverlay() throws Exception {
        ActivityMap a = launch();
        TileOverlay streets = get(a, "overlayStreets");
        View button = get(a, "buttonStreets");
        click(button);
        assertTrue(streets.isVisible());
        // Button alpha follows the overlay: 1 when shown and 0.4 when hidden.
        assertEquals(1f, button.getAlpha(), 0.01f);
        click(button);
        assertFalse(streets.isVisible());
        assertEquals(0.4f, button.getAlpha(), 0.01f);
    }

    // The rotate button requests the opposite orientation.
    @Test
    public void rotateRequestsOppositeOrientation() throws Exception {
        ActivityMap a = launch();
        click((View) get(a, "buttonRotate"));
        // The expected orientation is the opposite of App.IS_PORTRAIT.
        assertEquals(App.IS_PORTRAIT ? SCREEN_ORIENTATION_LANDSCAPE : SCREEN_ORIENTATION_PORTRAIT,
                a.getRequestedOrientation());
    }

    // Back asks "Exit Application"; Yes finishes.
    @Test
    public void backConfirmsThenFinishes() throws Exception {
        ActivityMap a = launch();
        a.onBackPressed();
        idle();
        AlertDialog d = dialog();
        assertEquals("Exit Application", title(d));
        // Showing the dialog alone must not finish the activity.
        assertFalse(a.isFinishing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    // A camera change past zoom 7 is brought back to 7.
    @Test
    public void cameraZoomIsCappedAtSeven() throws Exception {
        ActivityMap a = launch();
        GoogleMap map = get(a, "mMap");
        map.moveCamera(CameraUpdateFactory.zoomTo(9));
        // The zoom is read right after moveCamera with no idle in between, so the cap must already
        // apply by then.
        assertEquals(7f, map.getCameraPosition().zoom, 0f);
    }
}
