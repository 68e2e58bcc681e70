// Stand-in for Google Maps Android API v2 (not served): the fragment that hosts the map view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private FrameLayout mView;
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new FrameLayout(inflater.getContext());
        if (mMap != null) {
            mMap.attach(mView);
        }
        return mView;
    }

    /**
     * This never returns null, while the real getMap can give null before the map is ready.
     */
    public GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
            if (mView != null) {
                mMap.attach(mView);
            }
        }
        return mMap;
    }
}
