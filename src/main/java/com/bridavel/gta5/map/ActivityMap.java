/*
 * Runs the main map screen: a Google Maps view with no base map, whose content comes from tile
 * overlays (four map styles plus a streets layer) and from location markers. onCreate wires the
 * overlays, search, menus and buttons, then starts GetAllLocations; its completion places the
 * markers and, when login details are stored, starts LoginOrRegister, whose success adds note
 * markers and enables long-press note creation. Markers are tied back to their data through
 * Data.MARKER_MAP and Data.NOTE_MAP, keyed by the number in the marker id, and the info-window
 * handler uses those maps to offer favourite, completion or note-editing actions. Most background
 * tasks share the pDialog field, each replacing it with its own progress dialog. Tiles for three
 * styles are fetched on request by TileDownloadManager, whose messages reach switchMaps through
 * DownloadHandler.
 */
package com.bridavel.gta5.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.assets.TextViewFonted;
import com.bridavel.gta5.map.model.Data;
import com.bridavel.gta5.map.model.Location;
import com.bridavel.gta5.map.model.LocationCategory;
import com.bridavel.gta5.map.model.Model;
import com.bridavel.gta5.map.model.Note;
import com.bridavel.gta5.map.model.User;
import com.bridavel.gta5.map.utils.AnimUtils;
import com.bridavel.gta5.map.utils.GTAOverlayProvider;
import com.bridavel.gta5.map.utils.GTATileProvider;
import com.bridavel.gta5.map.utils.Settings;
import com.bridavel.gta5.map.utils.TileDownloadManager;
import com.bridavel.gta5.map.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.markdown4j.Markdown4jProcessor;

import timber.log.Timber;

/**
 * The main map page, containing the map and most other elements.
 */

public class ActivityMap extends FragmentActivity {

    /**
     * Stays null until initializeMap gets the map from the fragment; the rest of onCreate runs
     * only once it is set.
     */
    private GoogleMap mMap;
    private Model mModel;
    private Settings mSettings;
    private BillingHelper mBillingHelper;
    private UserFragment mUserFragment;
    private SlidingMenu mLeftMenu;
    private SlidingMenu mUserMenu;
    /**
     * Built in onCreate with downloadHandler, so its messages come back to switchMaps through that
     * handler.
     */
    private TileDownloadManager dm;
    /**
     * Shared by InitializeApp, GetAllLocations, LoginOrRegister and LocationSearch, each of which
     * replaces it in onPreExecute. onPause and the tasks that finish with a dismiss act only on
     * whichever dialog it holds at that moment; NoteSave keeps its own.
     */
    private ProgressDialog pDialog;
    /**
     * Premium status read once in onCreate; recreateIfNecessary compares App.isPremium() against
     * it to decide whether to relaunch.
     */
    private boolean mIsPremium;
    /**
     * Created during field initialisation on the main thread, so its messages are handled on that
     * thread, where map calls are allowed.
     */
    private DownloadHandler downloadHandler = new DownloadHandler(this);

    /**
     * Same order as mapButtonIDs: switchMaps pairs the two arrays by index to decide which button
     * to highlight.
     */
    private Button[] mapButtons;
    private TileOverlay overlayAtlas;
    private TileOverlay overlaySat;
    private TileOverlay overlayRoad;
    private TileOverlay overlayUV;
    private TileOverlay overlayStreets;

    @Bind(R.id.layout_signed_in) RelativeLayout layoutLoggedIn;
    @Bind(R.id.advert) AdView mAdView;
    @Bind(R.id.button_atlas) Button buttonAtlas;
    @Bind(R.id.button_sat) Button buttonSat;
    @Bind(R.id.button_road) Button buttonRoad;
    @Bind(R.id.button_uv) Button buttonUV;
    @Bind(R.id.button_user) Button buttonUser;
    @Bind(R.id.button_streets) Button buttonStreets;
    @Bind(R.id.button_rotate) ImageButton buttonRotate;
    @Bind(R.id.searchText) EditText mSearchText;
    @Bind(R.id.searchClear) ImageButton mButtonSearchClear;
    /**
     * Bound as optional, so it is null when the layout has no such view; onCreate wires it only
     * when present.
     */
    @Nullable @Bind(R.id.button_upgrade) LinearLayout buttonUpgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mSettings = Settings.get();
        mIsPremium = mSettings.isPremium();
        // The left menu picks its layout from the premium status, so it is set before the menus.
        App.setPremium(mIsPremium);
        initializeMap();
        // Without a map the activity has already relaunched itself, so it goes no further.
        if (mMap == null) {
            return;
        }
        setupSlidingMenu(this);
        setupUserProfile(this);

        // Fills every @Bind field; everything below that touches those fields relies on this call
        // having run first.
        ButterKnife.bind(this);
        mModel = Model.get();
        mBillingHelper = new BillingHelper(this);
        // Read by the rotate button to request the opposite orientation: portrait now means the
        // button asks for landscape.
        App.IS_PORTRAIT = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        AssetManager assetManager = getResources().getAssets();
        UiSettings mapUISettings = mMap.getUiSettings();
        mapUISettings.setZoomControlsEnabled(false);
        mapUISettings.setMapToolbarEnabled(false);
        mapUISettings.setMyLocationButtonEnabled(false);
        // With no base map type, only the tile overlays added below draw anything; switchMaps sets
        // this again after each switch.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mMap.setMyLocationEnabled(false);
        // All five overlays are added at once and switched by visibility alone; the atlas stays
        // visible as the default style, matching the initial activeMapID.
        overlayAtlas = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new GTATileProvider(assetManager, GTATileProvider.MAP_ATLAS)));
        overlaySat = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new GTATileProvider(assetManager, GTATileProvider.MAP_SAT)));
        overlayRoad = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new GTATileProvider(assetManager, GTATileProvider.MAP_ROAD)));
        overlayUV = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new GTATileProvider(assetManager, GTATileProvider.MAP_UV)));
        overlayStreets = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new GTAOverlayProvider(assetManager, GTAOverlayProvider.OVERLAY_STREETS)));
        // The other three styles and the streets layer start hidden, leaving one style overlay
        // visible at a time.
        overlaySat.setVisible(false);
        overlayRoad.setVisible(false);
        overlayUV.setVisible(false);
        overlayStreets.setVisible(false);

        // Opening camera position at zoom 3; cameraChangeListener later holds the zoom at 7 or
        // below.
        CameraUpdate upd = CameraUpdateFactory.newLatLngZoom(new LatLng(72.722541, -120.625), 3);
        mMap.moveCamera(upd);
        mMap.setOnCameraChangeListener(cameraChangeListener);
        mMap.setOnInfoWindowClickListener(infoWindowClickListener);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // Starts loading markers; its onPostExecute also starts the stored-login attempt, so an
        // automatic login always follows marker placement.
        new GetAllLocations().execute();

        // Premium users get no ad; otherwise an ad loads, and a load failure is only logged with
        // its error code.
        if (App.isPremium()) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Timber.w("onAdFailedToLoad: " + errorCode);
                }
            });
            mAdView.loadAd(adRequest);
        }

        // Being offline at start only shows a notice; locations still load, and the search handler
        // checks connectivity again on each query.
        if (!App.isInternetConnected(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Offline Mode")
                    .setMessage("You are now in offline mode.  \nOver 2000 locations are available, but you won't be able to search or track your progress.")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }

        mSearchText.setTypeface(Typeface.createFromAsset(getAssets(), "ChaletLondonNineteenSixty.ttf"));
        mSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down of Enter is taken here; every other key event returns false,
                // so the EditText still handles typing.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String query = mSearchText.getText().toString();
                    // An empty query runs no search and keeps earlier results, yet the keyboard is
                    // still hidden and the key consumed.
                    if (query.length() != 0) {
                        // Earlier search data is dropped before the connectivity check, so it is
                        // gone even when the search cannot run offline.
                        mModel.clearSearchData();
                        if (App.isInternetConnected(ActivityMap.this)) {
                            new LocationSearch().execute(query);
                        } else {
                            Toast.makeText(ActivityMap.this, "You must be connected to the internet to search locations", Toast.LENGTH_SHORT).show();
                        }
                    }
                    Utils.hideSoftKeyboard(ActivityMap.this, mSearchText);
                    handled = true;
                }
                return handled;
            }
        });
        mSearchText.clearFocus();

        mButtonSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the search data before emptying the box, as a new query does.
                mModel.clearSearchData();
                mSearchText.setText("");
            }
        });

        ImageButton searchList = (ImageButton) findViewById(R.id.searchList);
        searchList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds the list from the current search results; the dialog's click index which
                // maps back to the same list, whose order matches the icons given in
                // addSearchMarkers.
                SearchResultsAdapter adapter = new SearchResultsAdapter(ActivityMap.this, mModel.getSearchLocations());
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this)
                        .setTitle("Search Results")
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Each search result received its marker in addSearchMarkers,
                                // which is why getMarker() is expected to be set here.
                                Location l = mModel.getSearchLocations().get(which);
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(l.lat, l.lng)));
                                l.getMarker().showInfoWindow();
                            }
                        });
                builder.show();
            }
        });

        dm = new TileDownloadManager(downloadHandler);
        // Order must match mapButtonIDs; only the other three buttons are cleared, since the atlas
        // is the starting map.
        mapButtons = new Button[]{buttonAtlas, buttonSat, buttonRoad, buttonUV};
        buttonSat.setBackgroundColor(Color.TRANSPARENT);
        buttonRoad.setBackgroundColor(Color.TRANSPARENT);
        buttonUV.setBackgroundColor(Color.TRANSPARENT);

        // Every style button shares mapButtonListener, which switches maps only when a different
        // button is tapped.
        for (Button b : mapButtons) {
            b.setOnClickListener(mapButtonListener);
            b.setTypeface(Typeface.createFromAsset(getAssets(), "ChaletLondonNineteenSixty.ttf"));
        }

        buttonUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginDialog();
            }
        });
        buttonRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the orientation opposite to the one recorded in App.IS_PORTRAIT.
                setRequestedOrientation(App.IS_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
        buttonStreets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the visibility before flipping it, so a visible layer is hidden and its
                // button faded, and a hidden one is shown and its button brought back.
                boolean isVisible = overlayStreets.isVisible();
                overlayStreets.setVisible(!isVisible);

                if (isVisible) {
                    AnimUtils.fadeOut(buttonStreets);
                } else {
                    AnimUtils.fadeIn(buttonStreets);
                }
            }
        });
        buttonStreets.setAlpha(1f);

        if (buttonUpgrade != null) {
            buttonUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String titleText = "Upgrade to Pro";
                    String mainText = getResources().getString(R.string.upgrade_text);
                    // The confirmation text passes through createDialog's HTML parsing; only the
                    // Upgrade button starts the purchase.
                    createDialog(titleText, mainText).setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mBillingHelper.purchase(ActivityMap.this);
                        }
                    }).show();
                }
            });
        }

        // The streets overlay starts hidden, so its button starts at the faded alpha; this
        // replaces the alpha of 1 set above.
        buttonStreets.setAlpha(AnimUtils.FADE_ALPHA);
        // Hidden until onLogin shows it and hides buttonUser in its place.
        layoutLoggedIn.setVisibility(View.GONE);
        // Every non-text view under the map view gets a touch listener that hides the keyboard.
        setupUI(findViewById(R.id.mapView), mSearchText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a successful onCreate mMap is already set and this does nothing; if it is still
        // null, the activity relaunches itself again.
        initializeMap();
        // Found only by tag, and stays null while the fragment manager holds no fragment under
        // that tag.
        if (mUserFragment == null) {
            mUserFragment = (UserFragment) getSupportFragmentManager().findFragmentByTag("UserFragment");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog currently held in pDialog is dismissed; a NoteSave dialog is separate
        // and stays.
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once: finish runs only on Yes, and No just closes the dialog.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exit Application")
                .setMessage("Are you sure you want to quit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ActivityMap.this.finish();
                    }

                }).setNegativeButton("No", null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("BILLING", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.i("BILLING", "onActivityResult handled by IABUtil.");
        }
    }

    public void recreateIfNecessary() {
        // When the premium status differs from the one read in onCreate, this starts a new
        // instance with the same intent and finishes the current one.
        if (App.isPremium() != mIsPremium) {
            finish();
            startActivity(getIntent());
        }
    }

    // Initiate the map
    private void initializeMap() {
        // Queries the fragment only while mMap is null, so repeated calls after success cost
        // nothing.
        if (mMap == null) {
            // getMap can return null when the map is not available; the check below handles that.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

            // Relaunches the same intent with animations suppressed, through the no-animation flag
            // and overridePendingTransition(0, 0) after both finish and startActivity. onCreate
            // returns early in this case.
            if (mMap == null) {
                Toast.makeText(getApplicationContext(), "There was a problem the internetz!", Toast.LENGTH_SHORT).show();
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Both menus attach to the same activity, and their open and close listeners hold each other
     * in check: while one menu is open the other cannot be swiped in from the edge, and closing it
     * restores margin swipes.
     */
    private void setupSlidingMenu(Activity activity) {
        mLeftMenu = new SlidingMenu(this);
        mLeftMenu.setMode(SlidingMenu.LEFT);
        mLeftMenu.setShadowWidthRes(R.dimen.shadow_width);
        mLeftMenu.setShadowDrawable(R.drawable.menu_shadow);
        mLeftMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mLeftMenu.setFadeDegree(0.35f);
        mLeftMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

        mLeftMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                // mUserMenu is created right after this method in onCreate; these listeners fire
                // only on user action, after both menus exist.
                mUserMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            }
        });
        mLeftMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                mUserMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            }
        });

        mLeftMenu.setMenu(R.layout.fragment_menu);
    }

    /**
     * Mirror of setupSlidingMenu on the right side; its listeners reach mLeftMenu, which onCreate
     * creates just before.
     */
    private void setupUserProfile(Activity activity) {
        mUserMenu = new SlidingMenu(this);
        mUserMenu.setMode(SlidingMenu.RIGHT);
        mUserMenu.setShadowWidthRes(R.dimen.shadow_width);
        mUserMenu.setShadowDrawable(R.drawable.menu_shadow_right);
        mUserMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mUserMenu.setFadeDegree(0.35f);
        mUserMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

        mUserMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            }
        });
        mUserMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                mLeftMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            }
        });

        mUserMenu.setMenu(R.layout.fragment_user);
    }

    public void toggleMenu(View v) {
        mLeftMenu.toggle();
    }

    public void toggleUserMenu(View v) {
        mUserMenu.toggle();
    }

    public Model getModel() {
        return mModel;
    }

    /**
     * Walks the view tree depth first from view; text boxes get no listener, so touching them does
     * not hide the keyboard.
     */
    private void setupUI(View view, final EditText textView) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(ActivityMap.this, textView);
                    // Returning false leaves the touch unconsumed, so the map and buttons still
                    // react to it.
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView, textView);
            }
        }
    }

    /**
     * Reads activeMapID, already updated by mapButtonListener, and shows the matching overlay. The
     * atlas needs no tile check; the other three show only when TileDownloadManager reports their
     * tiles, otherwise the download prompt appears and the visible overlay stays as it was.
     * DownloadHandler calls this again later, so the same activeMapID is retried.
     */
    private void switchMaps() {
        switch (activeMapID) {
            case R.id.button_atlas:
                overlayAtlas.setVisible(true);
                overlaySat.setVisible(false);
                overlayRoad.setVisible(false);
                overlayUV.setVisible(false);
                break;
            case R.id.button_sat:
                if (TileDownloadManager.tilesExist("Satellite")) {
                    overlayAtlas.setVisible(false);
                    overlaySat.setVisible(true);
                    overlayRoad.setVisible(false);
                    overlayUV.setVisible(false);
                } else {
                    downloadDialog("Satellite");
                }
                break;
            case R.id.button_road:
                // Tapping Road without Road tiles: activeMapID is already the road button,
                // tilesExist returns false, the prompt opens and the atlas stays on screen.
                if (TileDownloadManager.tilesExist("Road")) {
                    overlayAtlas.setVisible(false);
                    overlaySat.setVisible(false);
                    overlayRoad.setVisible(true);
                    overlayUV.setVisible(false);
                } else {
                    downloadDialog("Road");
                }
                break;
            case R.id.button_uv:
                if (TileDownloadManager.tilesExist("UV")) {
                    overlayAtlas.setVisible(false);
                    overlaySat.setVisible(false);
                    overlayRoad.setVisible(false);
                    overlayUV.setVisible(true);
                } else {
                    downloadDialog("UV");
                }
                break;
        }
        // Change the look of the selected map button.
        for (int i = 0; i < mapButtonIDs.length; i++) {
            if (activeMapID == mapButtonIDs[i]) {
                mapButtons[i].setBackgroundResource(R.drawable.button_background_on);
            } else {
                mapButtons[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // Sets the empty base map again so only the overlays are drawn.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
    }

    private void downloadDialog(final String type) {
        // The size in the prompt is fixed text: "75MB" for Satellite, "25MB" for Road and UV.
        String fileSize = type.equals("Satellite") ? "75MB" : "25MB";
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Download " + type + " tiles")
                .setMessage("Would you like to download the " + type + " tiles to your SD Card? Filesize: " + fileSize)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        downloadTiles(type);
                    }
                }).setNegativeButton("No", null).show();
    }

    private void downloadTiles(String type) {
        // Hands over whatever dialog pDialog holds at the moment; the manager was built with
        // downloadHandler, whose messages rerun switchMaps.
        dm.downloadTiles(pDialog, type);
    }

    // Add a marker on the map and store it in our map data
    private void addMarker(MarkerOptions options, Location location) {
        // The key is the marker id with its first character dropped, parsed as an int; an id "m12"
        // gives 12. The info-window handler rebuilds the same key to find the location.
        Marker marker = mMap.addMarker(options);
        location.setMarker(marker);
        Data.MARKER_MAP.put(Integer.parseInt(marker.getId().substring(1)), location);
    }

    // Adds a note to the map and onto our data - make sure to ONLY call this once per note.
    private void addNote(Note note) {
        // Same key scheme as addMarker but stored in NOTE_MAP, so the info-window handler finds no
        // location for this marker and treats it as a note.
        MarkerOptions options = new MarkerOptions().position(new LatLng(note.lat, note.lng)).title(note.name);
        options.icon(BitmapDescriptorFactory.fromResource(Note.ICON));
        Marker marker = mMap.addMarker(options);
        // Draggable so the user can move the note; the edit dialog reads the marker's current
        // position when saving.
        marker.setDraggable(true);
        note.setMarker(marker);
        marker.setVisible(true);
        marker.setSnippet(note.getDetails());
        Data.NOTE_MAP.put(Integer.parseInt(marker.getId().substring(1)), note);
    }

    private void addSearchMarkers(List<Location> locations) {
        // Earlier search data is cleared first; result i takes icon i from Data.SEARCH_ICONS, the
        // same index the results dialog uses, so a result list needs no more entries than that
        // array holds.
        mModel.clearSearchData();
        int[] searchMarkers = Data.SEARCH_ICONS;
        int numLocations = locations.size();
        for (int i = 0; i < numLocations; i++) {
            Location l = locations.get(i);
            MarkerOptions options = new MarkerOptions().position(new LatLng(l.lat, l.lng)).title(l.name);
            options.icon(BitmapDescriptorFactory.fromResource(searchMarkers[i]));
            Marker marker = mMap.addMarker(options);
            marker.setSnippet(l.getDetails());
            l.setMarker(marker);
            // Search markers join MARKER_MAP, so their info windows offer the same favourite and
            // completion actions as regular locations.
            Data.MARKER_MAP.put(Integer.parseInt(marker.getId().substring(1)), l);
        }
    }

    private void openLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = getLayoutInflater().inflate(R.layout.layout_login, null);
        builder.setTitle(R.string.login_title);
        builder.setView(view);
        final EditText username = (EditText) view.findViewById(R.id.username);
        final EditText password = (EditText) view.findViewById(R.id.password);

        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Sign-in starts LoginOrRegister with the "login" tag and isFirstLogin true; the
                // negative button only closes the dialog.
                new LoginOrRegister(true).execute("login", username.getText().toString(), password.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.register, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void onLogin(String username, String password, boolean isFirstLogin) {
        // The details are stored so GetAllLocations can log in again automatically on a later
        // start.
        mSettings.storeLoginDetails(username, password);
        buttonUser.setVisibility(View.GONE);
        layoutLoggedIn.setVisibility(View.VISIBLE);
        mModel.setLocationsComplete();
        if (mUserFragment == null) {
            // Looked up by tag when onResume did not find it; onLogin below expects it to be
            // present.
            mUserFragment = (UserFragment) getSupportFragmentManager().findFragmentByTag("UserFragment");
        }
        mUserFragment.onLogin();
        // Long-press note creation is enabled only here, so notes can be placed only after a
        // login.
        mMap.setOnMapLongClickListener(mapLongClickListener);

        // Each note in the user's list gets its marker here; addNote must not run twice for the
        // same note.
        List<Note> notes = mModel.getUser().getNotes();
        for (int i = 0; i < notes.size(); i++) {
            addNote(notes.get(i));
        }
    }

    /**
     * Shows a non-cancelable dialog, replacing the shared pDialog, and asks
     * mBillingHelper.checkForPremium off the main thread.
     */
    public class InitializeApp extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActivityMap.this);
            pDialog.setMessage("Loading Settings...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            return mBillingHelper.checkForPremium();
        }
    }

    /**
     * Builds marker options off the main thread and adds the markers on it, since map objects must
     * be used from the main thread. The location data itself loads once per process, guarded by
     * App.locationsDownloaded.
     */
    public class GetAllLocations extends AsyncTask<String, Integer, HashMap<MarkerOptions, Location>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActivityMap.this);
            pDialog.setMessage("Loading locations... 0%");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected HashMap<MarkerOptions, Location> doInBackground(String... args) {
            if (!App.locationsDownloaded) {
                // The task passes itself so the loader can call updateProgress, which routes
                // percentages through publishProgress to onProgressUpdate on the main thread.
                mModel.loadLocationData(this);
            }

            // Sized at 2500 up front; a larger count only makes the map grow.
            HashMap<MarkerOptions, Location> markerInfo = new HashMap<>(2500);
            ArrayList<LocationCategory> locCats = Data.LOCATION_CATS;
            int numCategories = locCats.size();
            for (int i = 0; i < numCategories; i++) {
                List<Location> locations = locCats.get(i).locations;
                for (int j = 0; j < locations.size(); j++) {
                    // Every location of every category in Data.LOCATION_CATS gets one entry, its
                    // marker options mapped to the location.
                    markerInfo.put(locations.get(j).createMarkerOptions(), locations.get(j));
                }
            }
            return markerInfo;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pDialog.setMessage("Loading locations... " + progress[0] + "%");
        }

        @Override
        protected void onPostExecute(HashMap<MarkerOptions, Location> markerInfo) {
            for (Map.Entry<MarkerOptions, Location> item : markerInfo.entrySet()) {
                // Markers are added here on the main thread; addMarker also records each one in
                // MARKER_MAP.
                addMarker(item.getKey(), item.getValue());
            }
            pDialog.dismiss();
            String[] details = mSettings.getLoginDetails();
            // An empty array means no stored login; otherwise the first two entries are the
            // username and password saved by onLogin. The automatic login passes isFirstLogin
            // false.
            if (details.length != 0) {
                new LoginOrRegister(false).execute("login", details[0], details[1]);
            }
            // Set only after the markers exist, so a later instance in the same process skips
            // loading but still places markers from Data.LOCATION_CATS.
            App.locationsDownloaded = true;
        }

        /**
         * Public bridge to publishProgress, which is protected in AsyncTask, so the loader that
         * receives this task can report a percent for the dialog.
         */
        public void updateProgress(int percent) {
            publishProgress(percent);
        }
    }

    public class LoginOrRegister extends AsyncTask<String, Integer, String> {

        private String username;
        private String password;
        private boolean isFirstLogin;

        public LoginOrRegister(boolean isFirstLogin) {
            this.isFirstLogin = isFirstLogin;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActivityMap.this);
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            String result;
            // The first argument selects the action; only "login" reaches mModel.login, and any
            // other gives "Failed to login".
            if (args[0].equals("login")) {
                // Kept for onPostExecute, which hands them to onLogin for storage.
                username = args[1];
                password = args[2];
                result = mModel.login(args[1], args[2]);
            } else {
                result = "Failed to login";
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(String results) {
            pDialog.dismiss();
            // Any result containing "Failed" counts as failure and shows a toast; every other
            // string is taken as success.
            if (results.contains("Failed")) {
                Toast.makeText(ActivityMap.this, "Couldn't log in - Please check your username, password, and internet connection", Toast.LENGTH_LONG).show();
            } else {
                onLogin(username, password, isFirstLogin);
            }
        }
    }

    /**
     * Its own pDialog field hides the activity's, so saving a note neither replaces the shared
     * dialog nor is dismissed by onPause.
     */
    private class NoteSave extends AsyncTask<String, Integer, String> {
        private Note n;
        private Marker m;
        private ProgressDialog pDialog;

        public NoteSave(Note note, Marker m) {
            this.n = note;
            this.m = m;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActivityMap.this);
            pDialog.setMessage("Saving note...");
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // The note id goes as a string; a note from a long press has id 0, sent as "0".
            return mModel.saveNote(ActivityMap.this, n.noteID + "", n.name, n.getDetails(), String.valueOf(n.lat), String.valueOf(n.lng));
        }

        @Override
        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // A numeric reply is a note id, and "0" keeps the current id: note 42 saved with reply
            // "0" stays 42, while a new note with reply "57" becomes note 57. A non-numeric reply
            // is shown as the error text.
            if (isNumeric(result)) {
                int noteID = Integer.parseInt(result);
                if (noteID == 0) {
                    noteID = n.noteID;
                }
                // addOrUpdateNote returns the note object that is then placed on the map.
                Note note = mModel.getUser().addOrUpdateNote(noteID, n.name, n.getDetails(), n.lat, n.lng);
                Toast.makeText(ActivityMap.this, "Note saved!", Toast.LENGTH_LONG).show();
                // The note's old marker, or the long-press placeholder, gives way to the new marker
                // that addNote places.
                m.remove();
                // Drops the old marker's NOTE_MAP entry; a long-press placeholder has none, so
                // nothing is removed for it.
                Data.NOTE_MAP.remove(Integer.parseInt(m.getId().substring(1)));
                addNote(note);
            } else {
                Toast.makeText(ActivityMap.this, result, Toast.LENGTH_LONG).show();
            }
            mModel.getUser().printNotes();
        }

        /**
         * Only a non-empty run of digits passes this check. An empty reply, or one with a sign, a
         * space or a decimal point, is treated as an error text and shown as a toast.
         */
        private boolean isNumeric(String str) {
            for (char c : str.toCharArray()) {
                if (!Character.isDigit(c)) {
                    return false;
                }
            }
            return !str.isEmpty();
        }
    }

    public AlertDialog.Builder createDialog(String title, String message) {
        // The message is parsed as HTML, so markup in it shows as formatted text.
        return new AlertDialog.Builder(this).setTitle(title).setMessage(Html.fromHtml(message));
    }

    /**
     * Static, so it keeps no hidden reference to the activity beyond the context given.
     */
    static class SearchResultsAdapter extends ArrayAdapter<Location> {

        private LayoutInflater inflater;
        /**
         * Row i uses icon i, the same icon addSearchMarkers gave result i's marker, so list rows
         * and map markers match.
         */
        private int[] searchMarkers = Data.SEARCH_ICONS;

        public SearchResultsAdapter(Context context, List<Location> objects) {
            super(context, R.layout.layout_searchrow, objects);
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Make sure we have a view to work with (may have been given null)
            View rowView = convertView;
            if (rowView == null) {
                // A recycled row is reused when given; otherwise a new one is inflated without
                // attaching it to the parent.
                rowView = inflater.inflate(R.layout.layout_searchrow, parent, false);
            }

            // Lookup view for data population
            TextView textView = (TextView) rowView.findViewById(R.id.searchText);
            textView.setText(getItem(position).name);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.searchIcon);
            imageView.setImageResource(searchMarkers[position]);

            // Return the completed view to render on screen
            return rowView;
        }
    }

    /**
     * The query is the single argument; onPostExecute places markers for the returned list after
     * dismissing the shared dialog.
     */
    public class LocationSearch extends AsyncTask<String, Integer, List<Location>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ActivityMap.this);
            pDialog.setMessage("Loading locations... 0%");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected List<Location> doInBackground(String... args) {
            return mModel.requestSearch(args[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pDialog.setMessage("Loading locations... " + progress[0] + "%");
        }

        @Override
        protected void onPostExecute(List<Location> locations) {
            pDialog.dismiss();
            addSearchMarkers(locations);
        }

    }

    /**
     * getInfoWindow returns null so the map keeps its default window frame and asks
     * getInfoContents for the inside.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker m) {
            return null;
        }

        @Override
        public View getInfoContents(Marker m) {
            View v = getLayoutInflater().inflate(R.layout.layout_infowindow, null);
            TextViewFonted titleView = (TextViewFonted) v.findViewById(R.id.infoTitle);
            titleView.setText(m.getTitle());
            TextViewFonted descView = (TextViewFonted) v.findViewById(R.id.infoDescription);
            try {
                // The snippet is treated as Markdown, converted to HTML and then to styled text;
                // on an IOException the raw snippet is shown instead.
                String html = new Markdown4jProcessor().process(m.getSnippet());
                descView.setText(Html.fromHtml(html));
            } catch (IOException e) {
                e.printStackTrace();
                descView.setText(m.getSnippet());
            }
            return v;
        }
    }

    private GoogleMap.OnMapLongClickListener mapLongClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng point) {
            // Drops a draggable placeholder marker and hands it to the user model. It goes into
            // neither MARKER_MAP nor NOTE_MAP until saved, so its info window opens the note
            // editor with empty fields and note id 0.
            Marker m = mMap.addMarker(new MarkerOptions()
                    .position(point)
                    .draggable(true)
                    .title("New Note")
                    .snippet("Note details go here!")
                    .icon(BitmapDescriptorFactory.fromResource(Note.ICON)));
            mModel.getUser().setCurrentNoteMarker(m);
        }
    };

    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            // Zoom above 7 is pulled back: a pinch to 8.5 animates the camera to 7, and each later
            // change past 7 does the same.
            float maxZoom = 7;
            if (position.zoom > maxZoom) {
                mMap.animateCamera(CameraUpdateFactory.zoomTo(maxZoom));
            }
        }
    };

    /**
     * Opens a dialog with the marker's rendered snippet and, depending on what the marker belongs
     * to, location actions or a note editor.
     */
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(final Marker m) {
            // A WebView shows the full HTML from the Markdown, unlike the info window's text view;
            // the raw snippet is loaded if conversion fails.
            WebView webView = new WebView(ActivityMap.this);
            try {
                webView.loadDataWithBaseURL(null, new Markdown4jProcessor().process(m.getSnippet()), "text/html", "UTF-8", null);
            } catch (IOException e) {
                webView.loadDataWithBaseURL(null, m.getSnippet(), "text/html", "UTF-8", null);
                e.printStackTrace();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this);
            builder.setTitle(m.getTitle());
            builder.setView(webView);
            // Same key as addMarker; null means the marker is not a location, so it is a note or a
            // new placeholder.
            final Location l = Data.MARKER_MAP.get(Integer.parseInt(m.getId().substring(1)));

            final User user = mModel.getUser();
            // Location actions need an active user; a logged-out user sees only the text for a
            // location, and a marker without a location falls through to note editing whatever the
            // user state.
            if (user.isActive() && l != null) {
                if (user.isFavourited(l.locID)) {
                    builder.setIcon(R.drawable.ic_action_important);
                } else {
                    builder.setIcon(R.drawable.ic_action_not_important);
                }
                String buttonText = "Favorite";
                // Icon and label show the favourite state when the dialog is built; the click
                // checks it again, so it toggles from the state at click time.
                if (user.isFavourited(l.locID)) {
                    buttonText = "Unfavorite";
                }
                builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (user.isFavourited(l.locID)) {
                            user.removeFavourite(l.locID);
                        } else {
                            user.addFavourite(l.locID);
                        }
                        // Marks settings unsaved and, when the user fragment exists, asks it to
                        // save; the fragment is looked up fresh each time.
                        mSettings.setUnsavedChanges();
                        mUserFragment = (UserFragment) getSupportFragmentManager().findFragmentByTag("UserFragment");
                        if (mUserFragment != null) {
                            mUserFragment.setShouldSave();
                        }
                    }
                });

                // Completion is offered only for tracked categories; the label tells which way the
                // click will toggle.
                if (user.isCategoryTracked(l.category)) {
                    buttonText = "Mark Complete";
                    if (user.getLocationsForCategory(l.category).contains(l.locID)) {
                        buttonText = "Mark Incomplete";
                    }
                    builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (user.getLocationsForCategory(l.category).contains(l.locID)) {
                                mModel.uncheckLocation(l.locID, l.category);
                            } else {
                                mModel.checkLocation(l.locID, l.category);
                            }
                            mSettings.setUnsavedChanges();
                            // Unlike the favourite path, this one expects the fragment: it is
                            // reused when already held, looked up otherwise, then refreshed and
                            // told to save.
                            if (mUserFragment == null) {
                                mUserFragment = (UserFragment) getSupportFragmentManager().findFragmentByTag("UserFragment");
                            }
                            mUserFragment.refreshList();
                            mUserFragment.setShouldSave();
                        }
                    });
                }
            } else if (l == null) { // Markers without a location are notes, which can be edited
                // n is null for a long-press placeholder, which leaves the editor empty and makes
                // the save use note id 0.
                final Note n = Data.NOTE_MAP.get(Integer.parseInt(m.getId().substring(1)));

                builder.setPositiveButton(getResources().getString(R.string.note_edit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMap.this);
                        final View view = getLayoutInflater().inflate(R.layout.layout_note_edit, null);
                        builder.setTitle(R.string.note_edit);
                        builder.setView(view);
                        final EditText title = (EditText) view.findViewById(R.id.noteTitle);
                        final EditText details = (EditText) view.findViewById(R.id.noteDetails);

                        if (n != null) {
                            title.setText(n.name);
                            details.setText(n.getDetails());
                        }

                        builder.setPositiveButton(R.string.note_save, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                int noteID = 0;
                                if (n != null) {
                                    noteID = n.noteID;
                                }
                                // The saved position is the marker's current one, so a dragged
                                // marker is saved where it now sits.
                                LatLng pos = m.getPosition();
                                new NoteSave(new Note(noteID, title.getText().toString(), details.getText().toString(), pos.latitude,
                                        pos.longitude), m).execute();
                            }
                        });
                        builder.setNegativeButton(R.string.register, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        // The info dialog is closed before the editor opens.
                        dialog.cancel();
                        builder.show();
                    }
                });
            }
            builder.show();
        }
    };

    /**
     * Paired by index with mapButtons; activeMapID starts on the atlas, the overlay visible at
     * start.
     */
    private int[] mapButtonIDs = {R.id.button_atlas, R.id.button_sat, R.id.button_road, R.id.button_uv};
    private int activeMapID = R.id.button_atlas;
    private View.OnClickListener mapButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the already-active button does nothing; otherwise the id is recorded before
            // switchMaps reads it.
            if (v.getId() != activeMapID) {
                activeMapID = v.getId();
                switchMaps();
            }
        }
    };

    /**
     * Holds the activity through a WeakReference, so messages still queued for it do not keep a
     * finished activity in memory.
     */
    static class DownloadHandler extends Handler {
        WeakReference<ActivityMap> mActivity;

        DownloadHandler(ActivityMap activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message reruns switchMaps for the current activeMapID, whatever the message
            // holds. An activity that is already collected has no map to switch.
            ActivityMap activity = mActivity.get();
            if (activity != null) {
                activity.switchMaps();
            }
        }
    }
}
