// Stand-in for Google Maps' Projection (com.google.android.gms.maps): plain Web Mercator, a world
// of 256 << zoom pixels, with the camera target at the middle of the map's view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final double TILE = 256;

    private final double centerX, centerY, scale;
    private final int width, height;

    Projection(LatLng target, float zoom, int width, int height) {
        centerX = x(target.longitude);
        centerY = y(target.latitude);
        scale = TILE * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((x(location.longitude) - centerX) * scale + width / 2.0),
                (int) Math.round((y(location.latitude) - centerY) * scale + height / 2.0));
    }

    /** Longitude to the world's x, 0 to 1 from west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to the world's y, 0 to 1 from north to south. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
