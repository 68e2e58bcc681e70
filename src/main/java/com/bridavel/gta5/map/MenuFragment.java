/*
 * Shows the side menu as a list of location categories. Premium status picks the layout, and the
 * list is filled in Data.LOC_ORDER order. Tapping a row toggles one category, while a switch turns
 * all of them on or off. Each row view carries its category index in the TAG_POSITION tag, so a
 * click maps back to the right Model category whatever its place on screen. A row's opacity
 * follows whether its category is active.
 */
package com.bridavel.gta5.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bridavel.gta5.gta5map.R;
import com.bridavel.gta5.map.model.Data;
import com.bridavel.gta5.map.model.LocationCategory;
import com.bridavel.gta5.map.model.Model;
import com.bridavel.gta5.map.utils.AnimUtils;

import java.util.ArrayList;
import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;

public class MenuFragment extends BaseFragment {

    private LocationAdapter mLocationsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chosen each time the view is created, so a change in premium status shows only once the
        // view is built again.
        return App.isPremium() ? inflater.inflate(R.layout.layout_menu_pro, container, false) :
                inflater.inflate(R.layout.layout_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Transparent selector so list rows show no highlight
        getListView().setSelector(getResources().getDrawable(android.R.color.transparent));

        // LOC_ORDER maps list position to category index: if LOC_ORDER[0] were 5, row 0 would show
        // category 5.
        int[] ordering = Data.LOC_ORDER;
        List<LocationCategory> locationCats = Data.LOCATION_CATS;

        mLocationsAdapter = new LocationAdapter(getActivity());
        // The added items set the row count; getView looks up each row's category in Model through
        // LOC_ORDER rather than using these items.
        for (int i = 0; i < ordering.length; i++)
            mLocationsAdapter.add(locationCats.get(ordering[i]));

        setListAdapter(mLocationsAdapter);

        // Create switch listener
        Switch locSwitch = (Switch) getView().findViewById(R.id.location_switch);
        locSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Model model = Model.get();
                int numLocations = model.getNumLocations();
                // Sets every category in Model to the switch's state, then redraws the list so row
                // opacities follow.
                for (int i = 0; i < numLocations; i++)
                    model.getLocationCategory(i).toggleCat(isChecked);

                mLocationsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tag holds the category index that getView stored, not the list position.
        Integer catNumber = (Integer) v.getTag(R.id.TAG_POSITION);
        // The flag that toggleCat returns picks fade-in or fade-out for the tapped row.
        boolean active = Model.get().getLocationCategory(catNumber).toggleCat(null);

        if (active)
            AnimUtils.fadeIn(v);
        else
            AnimUtils.fadeOut(v);
    }

    /**
     * Adapter whose getView reads each category from Model by display position, through LOC_ORDER.
     */
    public static class LocationAdapter extends SimpleAdapter<LocationCategory> {

        public LocationAdapter(Context context) {
            // 60 is only the starting capacity of the backing list.
            super(context, new ArrayList<LocationCategory>(60));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated and gets a ViewHolder, which stores itself as the view's plain
            // tag; a recycled row reads it back. The keyed TAG_POSITION tag lives apart from that
            // plain tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_menu_row, parent, false);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LocationCategory category = Model.get().getLocationCategory(Data.LOC_ORDER[position]);

            holder.iconView.setImageResource(category.icon);
            holder.titleView.setText(category.name);
            convertView.setTag(R.id.TAG_POSITION, Data.LOC_ORDER[position]);

            // Opacity is set on every bind, so a recycled row never keeps the previous row's
            // alpha.
            if (category.isActive())
                convertView.setAlpha(1f);
            else
                convertView.setAlpha(AnimUtils.FADE_ALPHA);

            return convertView;
        }

        /**
         * Its fields are filled from the row view by ButterKnife.bind, using the ids in the
         * annotations.
         */
        static class ViewHolder {
            @Bind(R.id.row_title) TextView titleView;
            @Bind(R.id.row_icon) ImageView iconView;

            public ViewHolder(View view) {
                ButterKnife.bind(this, view);
                view.setTag(this);
            }
        }
    }
}
