// Stand-in for Google Maps Android API v2 (not served): source of tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
