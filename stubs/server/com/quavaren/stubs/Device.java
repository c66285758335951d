// Stands in for the device's parts that Robolectric doesn't play itself: Google Play services (present, with a
// fused location provider that hands on the fixes of the platform's "fused" provider, which the run plays
// through ShadowLocationManager), the microphone (a recording leaves a file as long as it ran) and the media
// scanner (the app's own folders are not in the media store).
package com.quavaren.stubs;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// The shadows are named in src/test/resources/robolectric.properties, so every run has them.
public final class Device {
    private Device() {
    }

    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Always reports Play services present, where the real GoogleApiAvailability checks
            // the installed services and can report them missing or out of date.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(value = LocationServices.class, isInAndroidSdk = false)
    public static class FusedLocation {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            LocationManager manager = activity.getSystemService(LocationManager.class);
            Map<Object, LocationListener> listeners = new HashMap<>();
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "requestLocationUpdates":
                                LocationCallback callback = (LocationCallback) args[1];
                                LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                                listeners.put(callback, listener);
                                // Ignores the LocationRequest in args[0] and passes on every fix
                                // of the platform provider, where the real client follows the
                                // request's interval and priority.
                                manager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 0, 0, listener,
                                        args[2] != null ? (Looper) args[2] : Looper.myLooper());
                                break;
                            case "removeLocationUpdates":
                                if (listeners.containsKey(args[0])) manager.removeUpdates(listeners.remove(args[0]));
                                break;
                            default:
                                // Other client calls such as getLastLocation throw here, where the
                                // real client returns a Task for them.
                                throw new UnsupportedOperationException(method.toString());
                        }
                        return Tasks.forResult(null);
                    });
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            // Every settings call succeeds at once with a null result, where the real
            // checkLocationSettings yields a LocationSettingsResponse or fails when the device
            // settings don't meet the request.
            return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(), new Class<?>[] {SettingsClient.class},
                    (proxy, method, args) -> Tasks.forResult(null));
        }
    }

    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /** As from Android 10 on, files in the app's own folders get no media store URI. */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                if (callback != null) callback.onScanCompleted(path, null);
            }
        }
    }

    @Implements(android.media.MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long _startedAt;

        @Override
        @Implementation
        protected void start() {
            super.start();
            _startedAt = SystemClock.uptimeMillis();
        }

        /** The recording is a file that plays as long as the microphone listened. */
        @Override
        @Implementation
        protected void stop() {
            super.stop();
            File file = new File(getOutputPath());
            try {
                Files.write(file.toPath(), new byte[1024]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo((int) (SystemClock.uptimeMillis() - _startedAt), 0));
        }
    }
}
