package com.quavaren.wallaby.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/**
 * Great-circle geometry on a spherical earth. Distances are in meters, headings in degrees
 * clockwise from north.
 */
public final class MapUtil {
    public static final double EARTH_RADIUS = 6371009;

    private MapUtil() {
    }

    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = toRadians(from.latitude), lat2 = toRadians(to.latitude);
        double sinLat = sin((lat2 - lat1) / 2), sinLng = sin(toRadians(to.longitude - from.longitude) / 2);
        return 2 * EARTH_RADIUS * asin(sqrt(sinLat * sinLat + cos(lat1) * cos(lat2) * sinLng * sinLng));
    }

    /**
     * Initial heading of the great circle from one point to the other, in [-180, 180).
     */
    public static double computeHeading(LatLng from, LatLng to) {
        double lat1 = toRadians(from.latitude), lat2 = toRadians(to.latitude);
        double dLng = toRadians(to.longitude - from.longitude);
        double heading = toDegrees(atan2(sin(dLng) * cos(lat2),
                cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)));
        return heading >= 180 ? heading - 360 : heading;
    }

    /**
     * The point from which travelling distance along heading ends at to, or null when no such
     * point exists.
     */
    public static LatLng computeOffsetOrigin(LatLng to, double distance, double heading) {
        heading = toRadians(heading);
        distance /= EARTH_RADIUS;
        // Solves sin(toLat) = b*cos(d) + a*sin(d)*cos(h) for the origin's latitude, with
        // a = cos(fromLat) and b = sin(fromLat).
        double n1 = cos(distance), n2 = sin(distance) * cos(heading), n3 = sin(distance) * sin(heading);
        double n4 = sin(toRadians(to.latitude));
        double n12 = n1 * n1;
        double discriminant = n2 * n2 * n12 + n12 * n12 - n12 * n4 * n4;
        if (discriminant < 0) return null;
        double b = (n2 * n4 + sqrt(discriminant)) / (n1 * n1 + n2 * n2);
        double a = (n4 - n2 * b) / n1;
        double fromLat = atan2(a, b);
        if (fromLat < -PI / 2 || fromLat > PI / 2) {
            b = (n2 * n4 - sqrt(discriminant)) / (n1 * n1 + n2 * n2);
            fromLat = atan2(a, b);
        }
        if (fromLat < -PI / 2 || fromLat > PI / 2) return null;
        double fromLng = toRadians(to.longitude) - atan2(n3, n1 * cos(fromLat) - n2 * sin(fromLat));
        return new LatLng(toDegrees(fromLat), toDegrees(fromLng));
    }

    public static LatLngBounds createLatLngBounds(LatLng a, LatLng b) {
        return new LatLngBounds.Builder().include(a).include(b).build();
    }
}
