// Stand-in for Google Maps Android API v2 (not served): map UI switches, kept as plain values.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mZoomControls = true;
    private boolean mMapToolbar = true;
    private boolean mMyLocationButton = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }
}
