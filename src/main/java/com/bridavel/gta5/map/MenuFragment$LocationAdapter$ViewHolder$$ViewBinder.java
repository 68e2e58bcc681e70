/*
 * Fills a menu row ViewHolder's icon and title fields from the row view, looked up by resource id,
 * and clears both on unbind. findRequiredView fails if either view is missing from the row layout.
 * The quoted field names serve only that error message.
 */
package com.bridavel.gta5.map;

import android.view.View;

import butterknife.ButterKnife;

import com.bridavel.gta5.gta5map.R;

public class MenuFragment$LocationAdapter$ViewHolder$$ViewBinder<T extends MenuFragment.LocationAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;

        view = finder.findRequiredView(source, R.id.row_icon, "field 'iconView'");
        target.iconView = finder.castView(view, R.id.row_icon, "field 'iconView'");
        view = finder.findRequiredView(source, R.id.row_title, "field 'titleView'");
        target.titleView = finder.castView(view, R.id.row_title, "field 'titleView'");
    }

    @Override
    public void unbind(T target) {

        target.iconView = null;
        target.titleView = null;
    }
}
