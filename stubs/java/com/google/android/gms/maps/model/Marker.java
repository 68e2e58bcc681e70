// Stand-in for Google Maps Android API v2 (not served): a marker on the map; its info window shows in the map view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;
    private String mSnippet;
    private boolean mVisible;
    private boolean mDraggable;
    private float mAlpha;
    private boolean mRemoved;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions o) {
        mMap = map;
        mId = id;
        mPosition = o.position;
        mTitle = o.title;
        mSnippet = o.snippet;
        mIcon = o.icon;
        mVisible = o.visible;
        mDraggable = o.draggable;
        mAlpha = o.alpha;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public void showInfoWindow() {
        // This ignores visibility, while the real marker shows its window only while the marker is
        // visible.
        if (!mRemoved) {
            mMap.setInfoWindowMarker(this);
        }
    }

    public boolean isInfoWindowShown() {
        return mMap.getInfoWindowMarker() == this;
    }

    public void remove() {
        mRemoved = true;
        if (isInfoWindowShown()) {
            mMap.setInfoWindowMarker(null);
        }
    }
}
