/*
 * Fills the view fields of an ActivityMap from its inflated layout and clears them again. bind
 * looks up each view by resource id through the ButterKnife Finder and casts it to the field's
 * declared type, and unbind sets the same fields back to null. Both methods cover the same set of
 * fields, so a field added to one belongs in the other.
 */
package com.bridavel.gta5.map;

import android.view.View;

import butterknife.ButterKnife;

import com.bridavel.gta5.gta5map.R;

public class ActivityMap$$ViewBinder<T extends com.bridavel.gta5.map.ActivityMap> implements ButterKnife.ViewBinder<T> {
  /**
   * Each required lookup fails with a message naming the field when source lacks that id, so
   * binding stops at that field and fields assigned before it stay set. The description string is
   * used only in that failure message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.layout_signed_in, "field 'layoutLoggedIn'");
    target.layoutLoggedIn = finder.castView(view, R.id.layout_signed_in, "field 'layoutLoggedIn'");
    view = finder.findRequiredView(source, R.id.advert, "field 'mAdView'");
    target.mAdView = finder.castView(view, R.id.advert, "field 'mAdView'");
    view = finder.findRequiredView(source, R.id.button_atlas, "field 'buttonAtlas'");
    target.buttonAtlas = finder.castView(view, R.id.button_atlas, "field 'buttonAtlas'");
    view = finder.findRequiredView(source, R.id.button_sat, "field 'buttonSat'");
    target.buttonSat = finder.castView(view, R.id.button_sat, "field 'buttonSat'");
    view = finder.findRequiredView(source, R.id.button_road, "field 'buttonRoad'");
    target.buttonRoad = finder.castView(view, R.id.button_road, "field 'buttonRoad'");
    view = finder.findRequiredView(source, R.id.button_uv, "field 'buttonUV'");
    target.buttonUV = finder.castView(view, R.id.button_uv, "field 'buttonUV'");
    view = finder.findRequiredView(source, R.id.button_user, "field 'buttonUser'");
    target.buttonUser = finder.castView(view, R.id.button_user, "field 'buttonUser'");
    view = finder.findRequiredView(source, R.id.button_streets, "field 'buttonStreets'");
    target.buttonStreets = finder.castView(view, R.id.button_streets, "field 'buttonStreets'");
    view = finder.findRequiredView(source, R.id.button_rotate, "field 'buttonRotate'");
    target.buttonRotate = finder.castView(view, R.id.button_rotate, "field 'buttonRotate'");
    view = finder.findRequiredView(source, R.id.searchText, "field 'mSearchText'");
    target.mSearchText = finder.castView(view, R.id.searchText, "field 'mSearchText'");
    view = finder.findRequiredView(source, R.id.searchClear, "field 'mButtonSearchClear'");
    target.mButtonSearchClear = finder.castView(view, R.id.searchClear, "field 'mButtonSearchClear'");
    // The upgrade button is the one optional view: findOptionalView yields null when the layout
    // lacks it, and ActivityMap checks the field for null before attaching its click listener.
    view = finder.findOptionalView(source, R.id.button_upgrade, null);
    target.buttonUpgrade = finder.castView(view, R.id.button_upgrade, "field 'buttonUpgrade'");
  }

  /**
   * Once unbound the fields are null, so the activity may use them again only after a new bind.
   */
  @Override public void unbind(T target) {
    target.layoutLoggedIn = null;
    target.mAdView = null;
    target.buttonAtlas = null;
    target.buttonSat = null;
    target.buttonRoad = null;
    target.buttonUV = null;
    target.buttonUser = null;
    target.buttonStreets = null;
    target.buttonRotate = null;
    target.mSearchText = null;
    target.mButtonSearchClear = null;
    target.buttonUpgrade = null;
  }
}
