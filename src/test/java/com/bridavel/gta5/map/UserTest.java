/*
 * Covers sign-in, the left category menu and right user menu, notes, progress saving and the Pro
 * upgrade, all against the stub server. The @After method stops the server and starts a new one,
 * so each test begins with a freshly started server. signedIn() stores login details before
 * launch, so the activity signs in on its own, then waits for the notes to arrive; login() goes
 * through the sign-in dialog instead. Notes are created and edited by tapping a marker's info
 * window and pressing the dialogs' positive buttons, and the note being placed is read from the
 * user's private currentNote field.
 */
package com.bridavel.gta5.map;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.view.*;
import android.widget.*;

import com.android.vending.billing.BillingServiceStandIn;
import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.model.*;
import com.bridavel.gta5.map.utils.*;
import com.google.android.gms.maps.model.Marker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.*;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import stubserver.StubServer;

public class UserTest extends MapTestBase {

    @After
    public void freshServer() throws Exception {
        server.stop();
        server = StubServer.start();
    }

    @Test
    public void signInShowsUserLayoutAndNotes() throws Exception {
        ActivityMap a = launch();
        login(a, "secret");
        // Notes arrive after sign-in, so the test waits for NOTE_MAP before checking the layout.
        waitFor(() -> !Data.NOTE_MAP.isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_signed_in).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_user).getVisibility());
        // The user menu has 10 rows, one for each entry of Data.TRACKED_LOCATIONS, as
        // userMenuProgressAndFilters reads them.
        assertEquals(10, userMenu(a).getListView().getCount());
        // A long press on the map creates a placeholder note titled "New Note".
        mapView(a).performLongClick();
        assertEquals("New Note", placeholder().getTitle());
        // A successful sign-in stores the username and password that were entered.
        assertArrayEquals(new String[] {"tester", "secret"}, Settings.get().getLoginDetails());
    }

    @Test
    public void wrongPasswordRefusedStoredLoginAfterMarkers() throws Exception {
        ActivityMap a = launch();
        login(a, "wrong");
        // A refused login shows a toast starting "Couldn't log in" and stores no login details.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't log in"));
        assertEquals(0, Settings.get().getLoginDetails().length);

        // Signing in with stored login details then applies progress: completed location 2601 is
        // faded to FADE_ALPHA, while 2602 stays fully opaque.
        signedIn();
        assertEquals(AnimUtils.FADE_ALPHA, marker(2601).getAlpha(), 0.01);
        assertEquals(1f, marker(2602).getAlpha(), 0.01);
    }

    @Test
    public void leftMenuListsAndTogglesCategories() throws Exception {
        ActivityMap a = launch();
        SlidingMenu menu = get(a, "mLeftMenu");
        // The left-menu button is the first child of the search-list button's parent.
        View button = ((ViewGroup) a.findViewById(R.id.searchList).getParent()).getChildAt(0);
        click(button);
        assertTrue(menu.isMenuShowing());
        MenuFragment f = (MenuFragment) a.getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
        ListView list = f.getListView();
        // 46 rows in the order of Data.LOC_ORDER; the loop also records which row shows category
        // 26.
        assertEquals(46, list.getCount());
        int at = 0;
        for (int i = 0; i < 46; i++) {
            LocationCategory c = Data.LOCATION_CATS.get(Data.LOC_ORDER[i]);
            View r = row(list, i);
            assertEquals(c.name, title(r));
            assertEquals(c.icon, shadowOf(((ImageView) r.findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId());
            if (Data.LOC_ORDER[i] == 26) at = i;
        }
        View row = row(list, at);
        // Tapping category 26 hides its markers and fades its row; tapping it again shows the
        // markers again.
        list.performItemClick(row, at, at);
        idle();
        assertFalse(marker(2601).isVisible());
        assertEquals(AnimUtils.FADE_ALPHA, row.getAlpha(), 0.01);
        list.performItemClick(row, at, at);
        assertTrue(marker(2601).isVisible());
        ((CompoundButton) f.getView().findViewById(R.id.location_switch)).setChecked(false);
        for (Location l : Data.MARKER_MAP.values()) assertFalse(l.getMarker().isVisible());
        assertNotNull(f.getView().findViewById(R.id.button_upgrade));
        // The same button that opened the menu also closes it.
        click(button);
        assertFalse(menu.isMenuShowing());
    }

    @Test
    public void userMenuProgressAndFilters() throws Exception {
        ActivityMap a = signedIn();
        ListView list = userMenu(a).getListView();
        for (int i = 0; i < 10; i++) {
            LocationCategory c = Data.LOCATION_CATS.get(Data.TRACKED_LOCATIONS[i]);
            // Titles read "name (done/total)". For this user only the first two tracked categories
            // have one completed location each, and the rest have none.
            assertEquals(c.name + " (" + (i < 2 ? 1 : 0) + "/" + c.total + ")", title(row(list, i)));
        }
        // Tapping a row filters the map, leaving only that category's markers visible.
        click(row(list, 0)); // category 26
        for (Location l : Data.MARKER_MAP.values()) assertEquals(l.category == 26, l.getMarker().isVisible());

        SlidingMenu menu = get(a, "mUserMenu");
        // The first child of the signed-in layout opens the user menu.
        click(((ViewGroup) a.findViewById(R.id.layout_signed_in)).getChildAt(0));
        assertTrue(menu.isMenuShowing());
        // The favourites filter leaves only 2602 visible and closes the menu.
        click(userMenu(a).getView().findViewById(R.id.favourites));
        for (Location l : Data.MARKER_MAP.values()) assertEquals(l.locID == 2602, l.getMarker().isVisible());
        assertFalse(menu.isMenuShowing());
    }

    @Test
    public void userMenuNotesHelpAndSaveOnlyChanges() throws Exception {
        ActivityMap a = signedIn();
        View v = userMenu(a).getView();
        // The first note's marker is read through the note's private marker field.
        Marker note = get(Data.NOTE_MAP.values().iterator().next(), "marker");
        // The note_show button toggles note markers: the first click hides them, the second shows
        // them.
        click(v.findViewById(R.id.note_show));
        assertFalse(note.isVisible());
        click(v.findViewById(R.id.note_show));
        assertTrue(note.isVisible());
        click(v.findViewById(R.id.help));
        assertEquals("Tracking progress", shadowOf(dialog()).getTitle().toString());

        // Saving with nothing changed shows no toast.
        click(v.findViewById(R.id.save)); // no change
        assertEquals(0, ShadowToast.shownToastCount());
        tapInfo(a, marker(2603));
        press(); // Mark Complete
        click(v.findViewById(R.id.save));
        // After a change, saving shows a single success toast and clears SHOULD_SAVE.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Progress saved: success", ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) get(UserFragment.class, "SHOULD_SAVE"));
    }

    @Test
    public void saveEndsAfterItsScreenIsGone() throws Exception {
        ActivityMap a = signedIn();
        tapInfo(a, marker(2603));
        press(); // Mark Complete
        List<Runnable> saves = new ArrayList<>();
        // AsyncTask work is collected into the list instead of running, so the save can be run
        // after the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        userMenu(a).getView().findViewById(R.id.save).performClick();
        a.finish();
        controller.pause().stop().destroy();
        // Running the held save now shows that it still finishes, shows its toast and clears
        // SHOULD_SAVE with no live screen.
        saves.get(0).run();
        idle();
        assertEquals("Progress saved: success", ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) get(UserFragment.class, "SHOULD_SAVE"));
    }

    @Test
    public void longPressNoteSavedAsNoteMarker() throws Exception {
        ActivityMap a = signedIn();
        Marker m = newNote(a, "Stash");
        // The signed-in user starts with one note; saving the new one makes two, and it gets
        // noteID 2.
        waitFor(() -> Data.NOTE_MAP.size() == 2);
        Note n = Model.get().getUser().getNotes().getLast();
        assertEquals(2, n.noteID);
        Marker saved = get(n, "marker");
        assertEquals("Stash", saved.getTitle());
        assertTrue(saved.isVisible());
        // The placeholder marker is hidden once the saved note has a marker of its own.
        assertFalse(m.isVisible());
    }

    @Test
    public void noteUpdateAndNonIdRepliesAsToasts() throws Exception {
        ActivityMap a = signedIn();
        Note first = Model.get().getUser().getNotes().getFirst();
        Marker old = get(first, "marker");
        // Editing the existing note replaces its marker: the old marker is hidden and the new one
        // carries the title, while the note keeps ID 1 and no note is added.
        editNote(a, old, "Moved");
        waitFor(() -> !old.isVisible());
        assertEquals(1, first.noteID);
        assertEquals("Moved", ((Marker) get(first, "marker")).getTitle());
        assertEquals(1, Data.NOTE_MAP.size());

        // With a changed stored password the next note is refused, shown as a toast starting
        // "Failed to save note".
        Settings.get().storeLoginDetails("tester", "changed");
        newNote(a, "Refused");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed to save note"));

        // With the server stopped, the note request gets no reply, and a toast with empty text is
        // shown.
        server.stop();
        try {
            int toasts = ShadowToast.shownToastCount();
            newNote(a, "No reply");
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("", ShadowToast.getTextOfLatestToast());
        } finally {
            server = StubServer.start();
        }
        // Neither failed note is added to the user's note list.
        assertEquals(1, Model.get().getUser().getNotes().size());
    }

    @Test
    public void upgradeWithoutBillingChangesNothing() throws Exception {
        ActivityMap a = launch();
        // With no billing service bound, confirming the upgrade starts no activity and leaves
        // premium off.
        click(a.findViewById(R.id.button_upgrade));
        assertEquals("Upgrade to Pro", shadowOf(dialog()).getTitle().toString());
        press();
        assertFalse(App.isPremium());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledPurchaseUnpaidPremiumChangeRecreates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the billing bind intent resolvable and binds it to a local billing service object,
        // so confirming the upgrade can start a purchase.
        String v = "com.android.vending", s = v + ".billing.InAppBillingService";
        Intent bind = new Intent(s + ".BIND").setPackage(v);
        ComponentName cn = new ComponentName(v, s);
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = v;
        ri.serviceInfo.name = s;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, ri);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, new BillingServiceStandIn(app));
        ActivityMap a = launch();
        click(a.findViewById(R.id.button_upgrade));
        press();
        ShadowActivity.IntentForResult buy = shadowOf(a).getNextStartedActivityForResult();
        // The purchase activity is started for a result with request code 10001; cancelling it is
        // logged under BILLING as handled and leaves premium off.
        assertEquals(10001, buy.requestCode);
        shadowOf(a).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowLog.getLogsForTag("BILLING").toString().contains("handled"));
        assertFalse(App.isPremium());

        // Once premium has changed, recreateIfNecessary finishes this activity and starts a new
        // ActivityMap.
        App.setPremium(true);
        a.recreateIfNecessary();
        assertTrue(a.isFinishing());
        assertEquals(ActivityMap.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedPremiumProMenuNoAdvert() throws Exception {
        // Premium saved in settings before launch means the upgrade button is absent from the
        // layout and the advert view is gone.
        Settings.get().savePremium(true);
        ActivityMap a = launch();
        assertNull(a.findViewById(R.id.button_upgrade));
        assertEquals(View.GONE, a.findViewById(R.id.advert).getVisibility());
    }

    ActivityMap signedIn() throws Exception {
        // Stored login details make the activity sign in on its own during launch.
        Settings.get().storeLoginDetails("tester", "secret");
        ActivityMap a = launch();
        waitFor(() -> !Data.NOTE_MAP.isEmpty());
        return a;
    }

    static void login(ActivityMap a, String pass) {
        click(a.findViewById(R.id.button_user));
        ((EditText) dialog().findViewById(R.id.username)).setText("tester");
        ((EditText) dialog().findViewById(R.id.password)).setText(pass);
        press();
    }

    static Marker newNote(ActivityMap a, String title) throws Exception {
        mapView(a).performLongClick();
        // The long press creates the placeholder marker, which editNote then turns into a titled
        // note.
        Marker m = placeholder();
        editNote(a, m, title);
        return m;
    }

    static void editNote(ActivityMap a, Marker m, String title) {
        // Opens the marker's dialog and presses its positive button to reach the note form, fills
        // in the title and details, then confirms.
        tapInfo(a, m);
        press();
        ((EditText) dialog().findViewById(R.id.noteTitle)).setText(title);
        ((EditText) dialog().findViewById(R.id.noteDetails)).setText("details");
        press();
    }

    static void tapInfo(ActivityMap a, Marker m) {
        m.showInfoWindow();
        ViewGroup map = mapView(a);
        // The tappable info window is the map view's last child.
        click(map.getChildAt(map.getChildCount() - 1));
    }

    static void press() { click(dialog().getButton(BUTTON_POSITIVE)); }
    static ViewGroup mapView(ActivityMap a) { return (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.map).getView(); }
    static UserFragment userMenu(ActivityMap a) throws Exception { return get(a, "mUserFragment"); }
    static View row(ListView list, int i) { return list.getAdapter().getView(i, null, list); }
    static String title(View row) { return ((TextView) row.findViewById(R.id.row_title)).getText().toString(); }
    static Marker placeholder() throws Exception { return get(Model.get().getUser(), "currentNote"); }

    static Marker marker(int id) {
        // Only locations in MARKER_MAP are searched, unlike SearchTest.marker, which walks the
        // categories.
        for (Location l : Data.MARKER_MAP.values()) if (l.locID == id) return l.getMarker();
        return null;
    }
}
