// Stand-in for Google Maps Android API v2 (not served): a tile overlay; keeps provider and visibility, renders nothing.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    final TileProvider provider;
    private boolean mVisible = true;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileProvider provider) {
        this.provider = provider;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
