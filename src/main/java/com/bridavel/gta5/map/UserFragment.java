package com.bridavel.gta5.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.model.Data;
import com.bridavel.gta5.map.model.LocationCategory;
import com.bridavel.gta5.map.model.Model;
import com.bridavel.gta5.map.model.User;
import com.bridavel.gta5.map.utils.AnimUtils;
import com.bridavel.gta5.map.utils.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Retained fragment for the user's progress panel. After login, onLogin() fills the list with the
 * tracked location categories, each row showing completed/total and a progress bar. It also wires
 * four option rows: save, help, favourites and note visibility. Tapping progress rows builds a
 * selection set, and then each category in Model is shown only if it is selected. setShouldSave()
 * marks changes as pending in a static flag and brings up the save row. Saving runs Model.saveData
 * in the background behind a progress dialog and clears the flag when the result reports success.
 */
public class UserFragment extends BaseFragment {

    @Bind(R.id.help) LinearLayout mHelpView;
    @Bind(R.id.note_show) LinearLayout mNoteShow;
    @Bind(R.id.favourites) LinearLayout mFavouritesView;
    @Bind(R.id.save) LinearLayout mSaveView;
    /**
     * Static, so the pending-save state outlives any one fragment instance; setShouldSave sets it,
     * and only a result containing "success" clears it.
     */
    private static boolean SHOULD_SAVE = false;

    private User mUser;
    private ProgressItemAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so mUser, mAdapter and its selection set survive
        // when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_user, container, false);
    }

    /**
     * Must run once the option views are bound, since it sets their listeners. Each call builds a
     * fresh adapter, which drops any earlier selection.
     */
    public void onLogin() {
        mUser = Model.get().getUser();

        int[] locs = Data.TRACKED_LOCATIONS;
        List<LocationCategory> locationCats = Data.LOCATION_CATS;

        mAdapter = new ProgressItemAdapter(getActivity());
        // Rows follow TRACKED_LOCATIONS order, and getView relies on this: position i shows
        // category TRACKED_LOCATIONS[i].
        for (int i = 0; i < locs.length; i++) {
            mAdapter.add(locationCats.get(locs[i]));
        }

        setListAdapter(mAdapter);


        /*
        BUTTONS
         */

        mSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While nothing is pending, a tap does nothing, even though the faded row still
                // takes clicks. Settings changes are saved before the background save starts;
                // DataSave never reads the string argument.
                if (SHOULD_SAVE) {
                    Settings.get().saveChanges();
                    new DataSave().execute("");
                }
            }
        });

        mHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.progress_help_title);
                builder.setMessage(Html.fromHtml(getResources().getString(R.string.help_text)));
                // The empty listener just lets the button close the dialog.
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });

        mFavouritesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Display favourites
                Set<Integer> favourites = mUser.getFavourites();

                int numLocations = Model.get().getNumLocations();
                for (int i = 0; i < numLocations; i++)
                    Model.get().getLocationCategory(i).showFavourites(favourites);

                ((ActivityMap) getActivity()).toggleUserMenu(null);
            }
        });

        mNoteShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag that toggleNotes returns picks the fade direction for this row.
                boolean visible = mUser.toggleNotes();
                if (visible)
                    fadeInItem(v);
                else
                    fadeOutItem(v);
            }
        });

        /*
        SHOW OR HIDE OPTIONS DEPENDING ON CURRENT SETTINGS
         */
        if (!SHOULD_SAVE)
            fadeOutItem(mSaveView);

        fadeOutItem(mHelpView);
    }

    /**
     * The save views must already be bound; the flag stays set until a save reports success.
     */
    public void setShouldSave() {
        SHOULD_SAVE = true;
        fadeInItem(mSaveView);
    }

    public boolean toggleLocationCategory(int catNumber, Boolean showMarkers) {
        return Model.get().getLocationCategory(catNumber).toggleCat(showMarkers);
    }

    /**
     * Valid only after onLogin has created mAdapter.
     */
    public void refreshList() {
        mAdapter.notifyDataSetChanged();
    }

    public class ProgressItemAdapter extends SimpleAdapter<LocationCategory> {

        /**
         * Categories picked by tapping rows; all rows share this set, and it lasts as long as this
         * adapter.
         */
        Set<LocationCategory> mSelectedItems = new HashSet<>();

        public ProgressItemAdapter(Context ctx) {
            super(ctx, new ArrayList<LocationCategory>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = mInflater.inflate(R.layout.layout_fragment_user_row, null);

            ImageView iconView = (ImageView) convertView.findViewById(R.id.row_icon);
            TextView titleView = (TextView) convertView.findViewById(R.id.row_title);
            ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);

            iconView.setImageResource(getItem(position).icon);

            Drawable draw = getResources().getDrawable(R.drawable.progress_bar);
            progress.setProgressDrawable(draw);

            // Position indexes TRACKED_LOCATIONS in the same order onLogin added the items, so
            // catID and getItem(position) name the same category.
            int catID = Data.TRACKED_LOCATIONS[position];
            LocationCategory category = Model.get().getLocationCategory(catID);
            boolean isActive = mSelectedItems.contains(category);

            // A duration of 0 applies the selection's opacity at once, so a recycled view never
            // shows another row's state.
            toggleLocationMenuItem(convertView, isActive, 0);

            int complete = mUser.getNumCompleted(catID);
            int total = category.total;
            // The cast applies to complete * 100f, and the division by total is done on ints: 7 of
            // 20 gives 700 / 20 = 35. total must not be zero, since integer division by zero
            // throws.
            int percent = (int) (complete * 100f) / total;

            titleView.setText(getItem(position).name + " (" + complete + "/" + total + ")");
            progress.setProgress(percent);
            // The plain tag carries the category index for the click listener below.
            convertView.setTag(catID);

            // The listener reads the category from the view's tag rather than from position, so it
            // stays right when the row is recycled.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocationCategory cat = Model.get().getLocationCategory((Integer) v.getTag());

                    // A tap flips the row in or out of the selection and fades it over 200 ms.
                    if (mSelectedItems.contains(cat)) {
                        mSelectedItems.remove(cat);
                        mAdapter.toggleLocationMenuItem(v, false, 200);
                    } else {
                        mSelectedItems.add(cat);
                        mAdapter.toggleLocationMenuItem(v, true, 200);
                    }


                    Model model = Model.get();
                    int numLocations = model.getNumLocations();
                    // Then each category in Model is switched on only if it is selected; an empty
                    // selection switches every category off.
                    for (int i = 0; i < numLocations; i++) {
                        cat = model.getLocationCategory(i);

                        if (mSelectedItems.contains(cat))
                            cat.toggleCat(true);
                        else
                            cat.toggleCat(false);
                    }
                }
            });

            return convertView;
        }

        /**
         * duration is in milliseconds. setFillAfter keeps the final alpha on screen, because an
         * AlphaAnimation does not change the view's own alpha property.
         */
        public void toggleLocationMenuItem(View v, boolean turnOn, int duration) {

            // Fade items
            float fromAlpha;
            float toAlpha;

            if (turnOn) {
                fromAlpha = AnimUtils.FADE_ALPHA;
                toAlpha = 1f;
            } else {
                fromAlpha = 1f;
                toAlpha = AnimUtils.FADE_ALPHA;
            }

            AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
            alpha.setDuration(duration);
            alpha.setFillAfter(true); // Tell it to persist after the animation ends
            v.startAnimation(alpha);
        }
    }

    /**
     * Same 200 ms fade as the adapter's, for the option rows outside the list.
     */
    private static void fadeInItem(View v) {
        AlphaAnimation alpha = new AlphaAnimation(AnimUtils.FADE_ALPHA, 1f);
        alpha.setDuration(200);
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        v.startAnimation(alpha);
    }

    private static void fadeOutItem(View v) {
        AlphaAnimation alpha = new AlphaAnimation(1f, AnimUtils.FADE_ALPHA);
        alpha.setDuration(200);
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        v.startAnimation(alpha);
    }



    /*
    MISCELLANEOUS
     */
    private class DataSave extends AsyncTask<String, Integer, String> {

        private ProgressDialog pDialog;
        // The activity that started the save, which the save may outlive
        private Activity mActivity;

        /**
         * Runs on the UI thread before the save. It captures the activity while the fragment is
         * still attached and shows a dialog that cannot be cancelled, so the user waits until the
         * save ends.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mActivity = getActivity();
            pDialog = new ProgressDialog(mActivity);
            pDialog.setMessage("Saving progress...");
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Model model = Model.get();
            // Runs off the UI thread. saveData must return non-null, because onPostExecute calls
            // contains on the result and shows it as a toast.
            return model.saveData(mActivity);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog went with its activity if that was destroyed meanwhile.
            if (!mActivity.isDestroyed())
                pDialog.dismiss();

            // Check if saved successfully; the button is unbound while the fragment has no view
            if (result.contains("success")) {
                // Clears the pending state for every instance, since the flag is static.
                SHOULD_SAVE = false;
                if (mSaveView != null)
                    fadeOutItem(mSaveView);
            }

            // The application context keeps the toast from depending on the activity, which may
            // already be destroyed.
            Toast.makeText(mActivity.getApplicationContext(), result, Toast.LENGTH_LONG).show();
        }
    }
}
