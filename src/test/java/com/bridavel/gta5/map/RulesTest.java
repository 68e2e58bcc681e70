/*
 * Checks app components directly rather than through the map screen. Tile providers fall back to a
 * shared base tile. Tile archives unzip only after a successful download and keep their entries
 * inside their folder. The details screen renders a bold title and Markdown, and Timber output
 * reaches the Crashlytics log tag. A user's progress survives being written to JSON and read back,
 * and settings keep login details and a database-version flag. Only the download test replaces the
 * shared stub server, with its own HTTP server, and it restarts the stub afterwards so later tests
 * still find it.
 */
package com.bridavel.gta5.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.model.User;
import com.bridavel.gta5.map.utils.GTAOverlayProvider;
import com.bridavel.gta5.map.utils.GTATileProvider;
import com.bridavel.gta5.map.utils.Settings;
import com.bridavel.gta5.map.utils.TileDownloadManager;
import com.google.android.gms.maps.model.Tile;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import timber.log.Timber;

public class RulesTest extends MapTestBase {

    @Test
    public void tileProvidersServeTilesInsideTheirBoundsAndTheBaseTileOtherwise() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        GTATileProvider atlas = new GTATileProvider(assets, GTATileProvider.MAP_ATLAS);
        // The tile for arguments (5, 0, 2) serves as the base tile. The provider hands back this
        // same instance for a request it cannot serve, so assertSame detects the fallback, while
        // assertNotSame shows that (1, 1, 2) got its own tile.
        Tile base = atlas.getTile(5, 0, 2);
        assertNotNull(base.data);
        assertNotSame(base, atlas.getTile(1, 1, 2));
        assertSame(base, atlas.getTile(2, 2, 3)); // inside the bounds, but the asset is missing

        File sat = new File(TileDownloadManager.getTileDirPath("Satellite"));
        sat.mkdirs();
        // Satellite tiles are read from the download directory, so bytes written to 2-1_0.png
        // there must come back unchanged for the request (1, 0, 2).
        Files.write(new File(sat, "2-1_0.png").toPath(), new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, new GTATileProvider(assets, GTATileProvider.MAP_SAT).getTile(1, 0, 2).data);

        GTAOverlayProvider streets = new GTAOverlayProvider(assets, GTAOverlayProvider.OVERLAY_STREETS);
        Tile streetBase = streets.getTile(0, 1, 2); // not in TileList.txt
        // A tile that is in the list is a different instance from the base tile returned for the
        // unlisted one.
        assertNotSame(streetBase, streets.getTile(1, 0, 2));
    }

    @Test
    public void tileDownloadUnzipsOnlyAWholeArchiveInsideItsFolder() throws Exception {
        File dir = new File(TileDownloadManager.getTileDirPath("Evil"));
        dir.mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // This entry's name climbs out of the target folder; the last assertions check that
            // nothing was written beside the folder.
            zip.putNextEntry(new ZipEntry("../escaped.png"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("0-0_0.png"));
            zip.write(2);
        }
        byte[] archive = bytes.toByteArray();
        // An archive left by an earlier download is not unzipped when this one fails: the server has no Evil.zip.
        Files.write(new File(dir, "Evil.zip").toPath(), archive);
        // The stub server has no Evil.zip, so this download fails: no tiles may appear, and the
        // failure toast must be shown.
        downloadEvilTiles();
        assertFalse(TileDownloadManager.tilesExist("Evil"));
        assertEquals("Could not download Evil tiles", ShadowToast.getTextOfLatestToast());

        // The stub server is stopped to free the address for a one-off server that returns the
        // whole archive with status 200.
        server.stop();
        HttpServer tiles = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        tiles.createContext("/Android/Evil.zip", ex -> {
            ex.sendResponseHeaders(200, archive.length);
            ex.getResponseBody().write(archive);
            ex.close();
        });
        tiles.start();
        // The finally block restarts the stub server even if the download throws, because later
        // tests in the class use the static server.
        try {
            downloadEvilTiles();
        } finally {
            tiles.stop(0);
            server = StubServer.start();
        }
        // After a complete download, the regular entry is unpacked, the climbing entry is not
        // written to the parent folder, and the archive file is deleted.
        assertTrue(TileDownloadManager.tilesExist("Evil"));
        assertFalse(new File(dir.getParentFile(), "escaped.png").exists());
        assertFalse(new File(dir, "Evil.zip").exists());
    }

    static void downloadEvilTiles() throws Exception {
        // A one-element array because the lambda can only capture effectively final variables; the
        // handler flips it on any message the manager sends.
        final boolean[] done = {false};
        // A plain activity is enough to own the progress dialog passed to the download.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new TileDownloadManager(new Handler(Looper.getMainLooper(), msg -> done[0] = true))
                .downloadTiles(new ProgressDialog(activity), "Evil");
        waitFor(() -> done[0]);
    }

    @Test
    public void detailsScreenShowsBoldTitleAndMarkdown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class)
                .putExtra("TITLE", "Harbor Lighthouse").putExtra("DESCRIPTION", "A **tall** tower, 100% # café");
        ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
        TextView title = details.findViewById(R.id.infoDetailTitle);
        assertEquals("Harbor Lighthouse", title.getText().toString());
        // Exactly one StyleSpan covers the first character of the title text.
        assertEquals(1, ((Spanned) title.getText()).getSpans(0, 1, StyleSpan.class).length);
        WebView web = details.findViewById(R.id.infoDetailDescription);
        // The description is converted from Markdown: **tall** becomes <strong>tall</strong>,
        // while 100%, a mid-line # and the accented character pass through unchanged.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<strong>tall</strong> tower, 100% # café"));
        WindowManager.LayoutParams window = details.getWindow().getAttributes();
        // The details window dims what lies behind it, with a dim amount of 0.45.
        assertEquals(0.45f, window.dimAmount, 0.001f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        RoboMenu menu = new RoboMenu(details);
        assertTrue(details.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.menu_settings));
    }

    @Test
    public void timberReachesCrashlytics() {
        Timber.e(new IllegalStateException("boom"), "Tiles failed");
        StringBuilder logged = new StringBuilder();
        // Each log item under the Crashlytics tag contributes its message followed by its
        // throwable's text, one item per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics"))
            logged.append(item.msg).append(item.throwable).append('\n');
        assertTrue(logged.toString(), logged.toString().contains("Tiles failed"));
        // This is the joined text of a log item whose message is logException and whose throwable
        // is the exception passed to Timber.
        assertTrue(logged.toString(), logged.toString().contains("logExceptionjava.lang.IllegalStateException: boom"));
    }

    @Test
    public void userProgressSurvivesItsJsonRoundTrip() throws Exception {
        // Starting state: category 26 holds 2601, category 30 holds 3001, category 5 holds 501,
        // and 2602 is a favourite.
        User user = new User(new JSONObject("{\"user_id\":1,\"display_username\":\"Tester\","
                + "\"user_locations\":{\"2601\":\"26\",\"3001\":\"30\",\"501\":\"5\"},\"favourites\":{\"2602\":\"1\"},\"notes\":[]}"));
        // After these three calls, category 26 holds 2601 and 2603, category 30 is empty, and the
        // favourites are 2602 and 101.
        user.checkLocation(2603, 26);
        user.uncheckLocation(3001, 30);
        user.addFavourite(101);
        // The second user is built only from the first one's serialised locations and favourites,
        // so the assertions test the round trip rather than the in-memory sets.
        User again = new User(new JSONObject("{\"user_id\":1,\"display_username\":\"Tester\",\"user_locations\":"
                + user.getJSONData() + ",\"favourites\":" + user.getJSONFavourites() + ",\"notes\":[]}"));
        assertEquals(new HashSet<>(Arrays.asList(2601, 2603)), again.getLocationsForCategory(26));
        assertEquals(0, again.getNumCompleted(30));
        assertEquals(new HashSet<>(Arrays.asList(101, 2602)), again.getFavourites());
    }

    @Test
    public void settingsKeepLoginAndDatabaseVersion() {
        Settings settings = Settings.get();
        // Before anything is stored, the login details are an empty array rather than null.
        assertEquals(0, settings.getLoginDetails().length);
        settings.storeLoginDetails("tester", "secret");
        assertArrayEquals(new String[] {"tester", "secret"}, settings.getLoginDetails());
        // A fresh settings object asks for a database upgrade until setDatabaseVersion has been
        // called.
        assertTrue(settings.shouldUpgradeDatabase());
        settings.setDatabaseVersion();
        assertFalse(settings.shouldUpgradeDatabase());
    }
}
