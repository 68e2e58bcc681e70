/*
 * Fills the four option-row fields of UserFragment by resource id and sets them all back to null
 * on unbind. findRequiredView fails if any of the four views is missing from the layout. The
 * quoted field names are used only in that error message. For this to work, the annotated fields
 * must be non-private.
 */
package com.bridavel.gta5.map;

import android.view.View;

import butterknife.ButterKnife;

import com.bridavel.gta5.gta5map.R;

public class UserFragment$$ViewBinder<T extends UserFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;

        view = finder.findRequiredView(source, R.id.note_show, "field 'mNoteShow'");
        target.mNoteShow = finder.castView(view, R.id.note_show, "field 'mNoteShow'");
        view = finder.findRequiredView(source, R.id.save, "field 'mSaveView'");
        target.mSaveView = finder.castView(view, R.id.save, "field 'mSaveView'");
        view = finder.findRequiredView(source, R.id.help, "field 'mHelpView'");
        target.mHelpView = finder.castView(view, R.id.help, "field 'mHelpView'");
        view = finder.findRequiredView(source, R.id.favourites, "field 'mFavouritesView'");
        target.mFavouritesView = finder.castView(view, R.id.favourites, "field 'mFavouritesView'");
    }

    @Override
    public void unbind(T target) {

        target.mNoteShow = null;
        target.mSaveView = null;
        target.mHelpView = null;
        target.mFavouritesView = null;
    }
}
