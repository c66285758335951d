// Plays Google Play services' map for the runs: the Maps SDK asks Play services (absent from Robolectric's
// device) to make the map, so its SupportMapFragments would wait for ever. A MapHost answers the callbacks
// waiting on a map fragment with a map that draws nothing but keeps its camera and markers, as the app reads
// them back. Camera updates and marker icons are made by the same host (the SDK's factories ask it).
package com.quavaren.stubs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the waiting map callbacks a GoogleMap whose delegate only tracks camera moves and markers.
 * Every other call does nothing and gives null, false or zero, so getters such as getMaxZoomLevel
 * give 0, unlike a real map.
 */
public final class MapHost {
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    /** The last camera update: its factory method's name and arguments. */
    public Object[] lastUpdate;
    public final List<MarkerOptions> markers = new ArrayList<>();

    /** Answers the map fragments under the fragment manager whose maps are awaited; the host of the last one. */
    public static MapHost answer(FragmentManager fm) throws ReflectiveOperationException {
        MapHost host = null;
        for (Fragment f : fm.getFragments()) {
            MapHost child = answer(f.getChildFragmentManager());
            if (child != null) host = child;
            if (!(f instanceof SupportMapFragment)) continue;
            List<OnMapReadyCallback> waiting = waiting(f);
            if (waiting.isEmpty()) continue;
            host = new MapHost();
            GoogleMapOptions options = f.getArguments() != null ? f.getArguments().getParcelable("MapOptions") : null;
            if (options != null && options.getCamera() != null) host.camera = options.getCamera();
            GoogleMap map = host.map();
            for (OnMapReadyCallback callback : new ArrayList<>(waiting)) callback.onMapReady(map);
            waiting.clear();
        }
        return host;
    }

    /** The callbacks a map fragment keeps until Play services has made its map. */
    @SuppressWarnings("unchecked")
    private static List<OnMapReadyCallback> waiting(Fragment fragment) throws ReflectiveOperationException {
        for (Field helper : SupportMapFragment.class.getDeclaredFields()) {
            helper.setAccessible(true);
            Object lifecycle = helper.get(fragment);
            for (Field f : lifecycle.getClass().getDeclaredFields()) {
                if (List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return (List<OnMapReadyCallback>) f.get(lifecycle);
                }
            }
        }
        throw new IllegalStateException("no pending map callbacks in " + fragment);
    }

    private GoogleMap map() throws ReflectiveOperationException {
        // The factories' delegates: each update or icon is its method's name and arguments.
        for (Class<?> factory : new Class<?>[] {CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
            for (Field f : factory.getDeclaredFields()) {
                if (f.getType().isInterface()) {
                    f.setAccessible(true);
                    f.set(null, proxy(f.getType(), (m, args) -> ObjectWrapper.wrap(call(m, args))));
                }
            }
        }
        IUiSettingsDelegate ui = proxy(IUiSettingsDelegate.class, (m, args) -> null);
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (m, args) -> {
            switch (m.getName()) {
                case "getCameraPosition": return camera;
                case "getUiSettings": return ui;
                case "clear": markers.clear(); return null;
                // Keeps the options only and returns no marker delegate, where a real map returns
                // one.
                case "addMarker": markers.add((MarkerOptions) args[0]); return null;
                // Moves the camera at once and never calls an animation callback's onFinish, which
                // a real map calls when the animation ends.
                case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
                    move(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                    return null;
                default: return null;
            }
        }));
    }

    private void move(Object[] update) {
        lastUpdate = update;
        LatLng target = camera.target;
        float zoom = camera.zoom;
        switch ((String) update[0]) {
            case "newCameraPosition": camera = (CameraPosition) update[1]; return;
            case "newLatLng": target = (LatLng) update[1]; break;
            case "newLatLngZoom": target = (LatLng) update[1]; zoom = (Float) update[2]; break;
            // Only centres on the bounds and keeps the zoom, where a real map also zooms to fit
            // them. zoomIn, zoomOut, zoomBy and scrollBy fall to default and leave the camera
            // where it is.
            case "newLatLngBounds": case "newLatLngBoundsWithSize": target = ((LatLngBounds) update[1]).getCenter(); break;
            case "zoomTo": zoom = (Float) update[1]; break;
            default: break;
        }
        camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
    }

    private static Object[] call(Method m, Object[] args) {
        Object[] call = new Object[1 + (args != null ? args.length : 0)];
        call[0] = m.getName();
        if (args != null) System.arraycopy(args, 0, call, 1, args.length);
        return call;
    }

    private interface Answer {
        Object answer(Method m, Object[] args) throws Exception;
    }

    /** The interface's methods answered by the given code; a primitive result it leaves out is its zero. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getName();
            }
            Object result = answer.answer(m, args);
            if (result != null || !m.getReturnType().isPrimitive() || m.getReturnType() == void.class) return result;
            return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == float.class ? (Object) 0f : (Object) 0;
        });
    }
}
