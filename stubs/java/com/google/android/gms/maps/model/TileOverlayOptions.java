// Stand-in for Google Maps Android API v2 (not served): tile overlay settings builder.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider mProvider;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        mProvider = provider;
        return this;
    }

    public TileProvider getTileProvider() {
        return mProvider;
    }
}
