/*
 * Static wrappers that pass straight through to SphericalUtil, plus a helper that builds the
 * smallest bounds holding two points.
 */
package com.quavaren.wallaby.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

/**
 * Great-circle geometry on a spherical earth (android-maps-utils' SphericalUtil). Distances are in
 * meters, headings in degrees clockwise from north.
 */
public final class MapUtil {
    /**
     * Mean earth radius in meters.
     */
    public static final double EARTH_RADIUS = 6371009;

    private MapUtil() {
    }

    public static double computeDistanceBetween(LatLng from, LatLng to) {
        return SphericalUtil.computeDistanceBetween(from, to);
    }

    /**
     * Initial heading of the great circle from one point to the other, in [-180, 180).
     */
    public static double computeHeading(LatLng from, LatLng to) {
        return SphericalUtil.computeHeading(from, to);
    }

    /**
     * The point from which travelling distance along heading ends at to, or null when no such
     * point exists.
     */
    public static LatLng computeOffsetOrigin(LatLng to, double distance, double heading) {
        // Example: if to lies 1000 m north of the origin, then distance 1000 and heading 0 return
        // the point 1000 m south of to.
        return SphericalUtil.computeOffsetOrigin(to, distance, heading);
    }

    public static LatLngBounds createLatLngBounds(LatLng a, LatLng b) {
        // The argument order does not matter: the builder grows the box to include both points, so
        // a and b may be any two opposite corners.
        return new LatLngBounds.Builder().include(a).include(b).build();
    }
}
