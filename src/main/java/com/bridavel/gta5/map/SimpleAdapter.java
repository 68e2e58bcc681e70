package com.bridavel.gta5.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter whose subclasses inflate their own rows with mInflater.
 */
public abstract class SimpleAdapter<T> extends ArrayAdapter<T> {

    protected LayoutInflater mInflater;

    public SimpleAdapter(Context context, List<T> items) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }
}
