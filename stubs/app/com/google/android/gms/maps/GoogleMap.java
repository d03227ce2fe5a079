// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): keeps its markers and its
// camera (target and zoom, moved at once: an animation ends as soon as it starts). A tap on the
// map's view (MapFragment) goes to the marker click listener with the topmost marker whose icon
// lies under it.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    static final float MAX_ZOOM = 21;

    public interface OnMarkerClickListener {
        /** Returns true when the click is consumed. */
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener onMarkerClickListener;
    private boolean myLocationEnabled;
    private LatLng target = new LatLng(0, 0);
    private float zoom;
    /** The view showing the map, null until MapFragment creates it. */
    View view;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LatLng getCameraTarget() {
        return target;
    }

    public float getCameraZoom() {
        return zoom;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, size(true), size(false));
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds bounds = update.bounds;
            double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
            double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
            target = Projection.latLng((west + east) / 2, (north + south) / 2);
            double fit = Math.min(Math.max(1, size(true) - 2 * update.padding) / (east - west),
                    Math.max(1, size(false) - 2 * update.padding) / (south - north)) / Projection.TILE;
            zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2)));
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (update.zoom != null) {
                zoom = Math.max(0, Math.min(MAX_ZOOM, update.zoom));
            }
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** A tap at (x, y) of the map's view. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            int width = 0, height = 0;
            if (marker.getIcon() != null) {
                Drawable icon = view.getResources().getDrawable(marker.getIcon().getResourceId(), null);
                width = icon.getIntrinsicWidth();
                height = icon.getIntrinsicHeight();
            }
            float left = point.x - marker.getAnchorU() * width, top = point.y - marker.getAnchorV() * height;
            if (x >= left && x <= left + width && y >= top && y <= top + height) {
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }

    /** The view's width or height; before the view is laid out, the screen's. */
    private int size(boolean width) {
        if (view != null && view.getWidth() > 0) {
            return width ? view.getWidth() : view.getHeight();
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return width ? metrics.widthPixels : metrics.heightPixels;
    }
}
