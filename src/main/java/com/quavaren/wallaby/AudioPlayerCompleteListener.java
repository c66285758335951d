/*
 * Shared completion callback for two fragments. As a TaskCompleteListener it gets a
 * RecordMediaFragment and its item: on failure it restarts the loader, on success it deletes the
 * backing file when the item's uri belongs to the fragment's own content authority. As a Task
 * listener for AudioPlayerFragment, callbackType chains the location lookup: type 0 handles the
 * settings check and on success queries the last location with a type 1 listener. Type 1 uses a
 * fresh last location or falls back to requesting updates, and locationRequestActive is cleared
 * here whenever the chain stops without a fix or an updates request.
 */
package com.quavaren.wallaby;

import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

public final class AudioPlayerCompleteListener implements OnCompleteListener, RecordMediaFragment.TaskCompleteListener {
    public final int callbackType;
    public final Fragment fragment;
    public final Object argument;

    public AudioPlayerCompleteListener(Fragment fragment, Object obj, int i) {
        this.callbackType = i;
        this.fragment = fragment;
        this.argument = obj;
    }

    @Override
    public final void onTaskComplete(boolean z) {
        RecordMediaFragment recordMediaFragment = (RecordMediaFragment) this.fragment;
        RecordMediaFragment.RecordMediaItem recordMediaItem = (RecordMediaFragment.RecordMediaItem) this.argument;
        // A false result restarts loader 0 with the fragment as callbacks, and nothing is deleted.
        if (!z) {
            LoaderManager.getInstance(recordMediaFragment).restartLoader(0, null, recordMediaFragment);
            return;
        }
        Uri uri = recordMediaItem.uri;
        // Only uris under the fragment's own authority map to a file, by last path segment: a uri
        // ending in clip.m4a maps to filePath/clip.m4a; other uris are left alone.
        if (uri != null && recordMediaFragment._contentAuthority.equals(uri.getAuthority())) {
            File file;
            StringBuilder stringBuilder;
            String lastPathSegment = recordMediaItem.uri.getLastPathSegment();
            if (lastPathSegment != null) {
                file = new File(recordMediaFragment.filePath, lastPathSegment);
                stringBuilder = new StringBuilder("deleteItem: ");
                // Logs the delete() result, which is false when the file was not removed.
                stringBuilder.append(file.delete());
                stringBuilder.append(" ");
                stringBuilder.append(file.getPath());
                Log.d("RecordMediaFragment", stringBuilder.toString());
            }
        }
    }

    @Override
    public final void onComplete(Task task) {
        final AudioPlayerFragment audioPlayerFragment = (AudioPlayerFragment) this.fragment;
        final LocationRequest locationRequest = (LocationRequest) this.argument;
        // Any non-zero type means this is the getLastLocation result.
        if (this.callbackType != 0) {
            // A fragment that is no longer resumed requests nothing and just ends the lookup.
            if (audioPlayerFragment.isResumed()) {
                if (task.isSuccessful()) {
                    Location location = (Location) task.getResult();
                    StringBuilder stringBuilder = new StringBuilder("getLastLocation successful: ");
                    stringBuilder.append(location);
                    Log.d("AudioPlayerFragment", stringBuilder.toString());
                    // a last known location up to one hour old is used directly
                    if (location != null && location.getElapsedRealtimeNanos() + 3600000000000L >= SystemClock.elapsedRealtimeNanos()) {
                        audioPlayerFragment.onLocationReceived(location);
                        return;
                    }
                } else {
                    Log.d("AudioPlayerFragment", "getLastLocation failed", task.getException());
                }
                // Reached after a failed lookup, a null location or a stale one; updates arrive at
                // the fragment's locationCallback.
                Log.d("AudioPlayerFragment", "requesting location updates");
                audioPlayerFragment.fusedLocationProviderClient.requestLocationUpdates(locationRequest, audioPlayerFragment.locationCallback, null);
                return;
            }
            audioPlayerFragment.locationRequestActive = false;
        } else {
            try {
                ((Task<LocationSettingsResponse>) task).getResult(ApiException.class);
                // The listener is bound to the activity, so it is dropped if the activity stops
                // first.
                audioPlayerFragment.fusedLocationProviderClient.getLastLocation()
                        .addOnCompleteListener(audioPlayerFragment.requireActivity(),
                                new AudioPlayerCompleteListener(audioPlayerFragment, locationRequest, 1));
            } catch (final ApiException e) {
                Log.d("AudioPlayerFragment", "checkSettingsLocation failed", e);
                audioPlayerFragment.locationRequestActive = false;
                // A settings failure is treated like a denial, and playback goes ahead without
                // location using the saved preroll wish.
                audioPlayerFragment.wasPermissionDenied = true;
                audioPlayerFragment.playStream(audioPlayerFragment.locationCheckPreroll);
            }
        }
    }
}
