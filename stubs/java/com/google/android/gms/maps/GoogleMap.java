// Stand-in for Google Maps Android API v2 (not served): map state, markers, camera and listeners; draws no tiles.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static int sMarkerCount;

    private final UiSettings mUiSettings = new UiSettings();
    private int mMapType = 1;
    private boolean mMyLocationEnabled;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraChangeListener mCameraListener;
    private OnInfoWindowClickListener mInfoClickListener;
    private InfoWindowAdapter mAdapter;
    private OnMapLongClickListener mLongClickListener;
    private FrameLayout mView;
    private Marker mInfoMarker;
    private View mInfoView;

    GoogleMap() {
    }

    void attach(FrameLayout view) {
        mView = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mLongClickListener != null) {
                    // The real map reports the point that was pressed, but this stub always passes
                    // the current camera target.
                    mLongClickListener.onMapLongClick(mCamera.target);
                }
                return true;
            }
        });
        setInfoWindowMarker(mInfoMarker);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay(options.getTileProvider());
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(this, "m" + (sMarkerCount++), options);
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : mCamera.target;
        float zoom = Float.isNaN(update.zoom) ? mCamera.zoom : update.zoom;
        mCamera = new CameraPosition(target, zoom);
        if (mCameraListener != null) {
            mCameraListener.onCameraChange(mCamera);
        }
    }

    /**
     * This moves the camera at once, while the real map animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mAdapter = adapter;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mLongClickListener = listener;
    }

    /** Stand-in internals for Marker: shows the marker's info window (null hides it). */
    public void setInfoWindowMarker(final Marker marker) {
        if (mInfoView != null) {
            ((ViewGroup) mInfoView.getParent()).removeView(mInfoView);
            mInfoView = null;
        }
        mInfoMarker = marker;
        if (marker == null || mView == null) {
            return;
        }
        View v = null;
        if (mAdapter != null) {
            v = mAdapter.getInfoWindow(marker);
            if (v == null) {
                v = mAdapter.getInfoContents(marker);
            }
        }
        if (v == null) {
            // This default window shows only the title, while the real default window also shows
            // the snippet.
            TextView t = new TextView(mView.getContext());
            t.setText(marker.getTitle());
            v = t;
        }
        // The real map draws the info window as a still image, but here it is a live view in the
        // map's layout.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInfoClickListener != null) {
                    mInfoClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mView.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mInfoView = v;
    }

    /** Stand-in internals for Marker: the marker whose info window is shown, or null. */
    public Marker getInfoWindowMarker() {
        return mInfoMarker;
    }
}
