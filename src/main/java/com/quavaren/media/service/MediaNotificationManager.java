/*
 * Builds the single media-playback notification for a MediaService, keeps it in step with the
 * session, and moves the service into and out of the foreground as playback changes.
 * startNotification reads the current metadata and playback state from the controller and builds
 * the notification with createNotification. It then registers the controller callback and this
 * receiver for the button broadcasts, and starts the foreground. Later state and metadata changes
 * arrive through the callback and repost the notification under the same id, while button taps
 * come back as broadcasts to onReceive and become transport-control calls. The flags _started,
 * _didStop and _forcedForeground carry state between start and stop calls, and stopNotification
 * undoes the registrations.
 */
package com.quavaren.media.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.quavaren.media.R;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.volley.QuavaRenVolley;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * The instance is its own broadcast receiver; unregistering it while it is not registered throws
 * IllegalArgumentException, which stopNotification catches.
 */
class MediaNotificationManager extends BroadcastReceiver {

    private static final String TAG = "MediaNotificationManager";

    /**
     * Every post, cancel and startForeground call uses this one id, so each update replaces the
     * same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * The three button PendingIntents share this request code but stay distinct, because intent
     * matching also compares the action string.
     */
    private static final int REQUEST_CODE = 112;

    public final String _channelId;
    public final MediaService _mediaService;
    /**
     * The token, controller and transport controls are replaced together by updateSessionToken
     * when the service hands out a different token.
     */
    public MediaSessionCompat.Token _sessionToken;
    public MediaServiceController _mediaController;
    public MediaServiceController.TransportControls _transportControls;

    public final int _notificationColor;
    public final NotificationManagerCompat _notificationManager;

    /**
     * setPackage limits delivery of these broadcasts to this app's package, and FLAG_IMMUTABLE
     * stops the holder from filling in the intent.
     */
    public final PendingIntent _pauseIntent;
    public final PendingIntent _playIntent;
    public final PendingIntent _stopIntent;
    public final int _smallIconResource;

    /**
     * _started is set once a foreground notification is posted, _didStop makes the next
     * startNotification a no-op, and _forcedForeground marks a placeholder start that a later
     * start may redo.
     */
    public boolean _started = false;
    public boolean _didStop = false;
    public boolean _forcedForeground = false;

    public final Picasso _picasso;

    /**
     * Pending artwork download; the field keeps the target strongly reachable, since Picasso holds
     * targets only weakly, and lets a newer build cancel it.
     */
    public Target _picassoTarget;
    /**
     * createNotification returns null until both this and _playbackState are set.
     */
    public MediaMetadataCompat _mediaMetadata;
    public PlaybackStateCompat _playbackState;

    public final MediaControllerCompat.Callback _mediaControllerCallback =
            new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            MediaNotificationManager.this._playbackState = state;
            // A null state counts as STATE_NONE, so it takes the non-foreground path.
            final int playbackState = state != null
                    ? state.getState()
                    : PlaybackStateCompat.STATE_NONE;
            final boolean isForegroundState = isForegroundState(playbackState);
            // stopForeground(false) drops foreground status but leaves the notification showing,
            // so a paused track can still be resumed from it.
            if (!isForegroundState) {
                Log.d(TAG, "STOP FOREGROUND ***************************");
                _mediaService.stopForeground(false);
            }
            // When metadata is still missing this is null and nothing is posted, although
            // foreground status may already have been dropped above.
            Notification notification = createNotification();
            if (notification != null) {
                if (isForegroundState) {
                    Log.d(TAG, "START FOREGROUND ***************************");
                    // startForeground with the same id also replaces the shown notification, so no
                    // separate notify is needed here.
                    tryStartForeground(notification);
                } else {
                    try {
                        // A SecurityException from posting is logged and passed to the service's
                        // logger when one is set, instead of escaping the callback.
                        _notificationManager.notify(NOTIFICATION_ID, notification);
                    } catch (SecurityException e) {
                        Log.w(TAG, "Failed to show media notification.", e);
                        MediaFeatureProvider.MediaLogger logger = _mediaService._mediaLogger;
                        if (logger != null) {
                            logger.onHandledException(new Exception("Failed to show media notification.", e));
                        }
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Metadata changes only repost the notification; they never change foreground status.
            MediaNotificationManager.this._mediaMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                try {
                    _notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (SecurityException e) {
                    Log.w(TAG, "Failed to show media notification.", e);
                    MediaFeatureProvider.MediaLogger logger = _mediaService._mediaLogger;
                    if (logger != null) {
                        logger.onHandledException(new Exception("Failed to show media notification.", e));
                    }
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            // If the service now returns a different token, the controller is rebuilt and the
            // callback moved to it.
            updateSessionToken();
        }
    };

    /**
     * _mediaService must be assigned before updateSessionToken, which reads the token from it;
     * _started is still false, so no callback is registered yet.
     */
    public MediaNotificationManager(MediaService service, Picasso picasso) {
        _mediaService = service;
        _picasso = picasso;
        _channelId = service.getString(R.string.lib_media_channel_id);

        updateSessionToken();

        _notificationColor = Color.DKGRAY;

        _notificationManager = NotificationManagerCompat.from(service);

        String pkg = service.getPackageName();
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so copies held by older
        // notifications stop working.
        _pauseIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent("com.quavaren.media.service.NOTIFICATION_PAUSE").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        _playIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent("com.quavaren.media.service.NOTIFICATION_PLAY").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        _stopIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent("com.quavaren.media.service.NOTIFICATION_STOP").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        _smallIconResource = R.drawable.lib_media_notification_icon;

        // cancelAll removes every notification this app has posted, including one left by an
        // earlier manager.
        _notificationManager.cancelAll();
    }

    /**
     * CONNECTING and BUFFERING keep the service in the foreground while playback starts; PAUSED,
     * STOPPED, NONE, ERROR and all other states return false.
     */
    private static boolean isForegroundState(int state) {
        return state == PlaybackStateCompat.STATE_PLAYING
                || state == PlaybackStateCompat.STATE_BUFFERING
                || state == PlaybackStateCompat.STATE_CONNECTING;
    }

    /**
     * Callers guard this with an API 26 check, since NotificationChannel does not exist below it;
     * recreating an existing id only updates its name and description. Low importance with no
     * sound keeps each state-change repost silent.
     */
    public final void createChannel() {
        Context context = _mediaService;
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel(_channelId,
                    context.getString(R.string.lib_media_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(context.getString(R.string.lib_media_channel_description));
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Besides building, this cancels any pending art download, may start a new one, and calls
     * stopForeground(true) when _started is false.
     */
    public final Notification createNotification() {
        if (_mediaMetadata == null || _playbackState == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        MediaService service = _mediaService;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, _channelId);

        // If playing or about to play, show pause button; otherwise show play
        // button.

        final int playPauseIcon;
        final String playPauseLabel;
        final PendingIntent playPauseIntent;

        // Example: PLAYING whose actions lack ACTION_PAUSE gets the stop icon and _stopIntent,
        // while PAUSED or CONNECTING always gets play.
        if (_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
            || _playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            if ((_playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0L) {
                // can pause, show pause button
                playPauseIcon = R.drawable.pause;
                playPauseLabel = service.getString(R.string.lib_media_label_pause);
                playPauseIntent = _pauseIntent;
            } else {
                // in this case, the player can't pause, lets just show a STOP
                // button
                playPauseIcon = R.drawable.stop;
                playPauseLabel = service.getString(R.string.lib_media_label_stop);
                playPauseIntent = _stopIntent;
            }
        } else {
            playPauseIcon = R.drawable.play;
            playPauseLabel = service.getString(R.string.lib_media_label_play);
            playPauseIntent = _playIntent;
        }

        // This is the only action added, so it sits at index 0, which the compact view shows.
        builder.addAction(playPauseIcon, playPauseLabel, playPauseIntent);

        MediaDescriptionCompat description = _mediaMetadata.getDescription();

        // Cancelling first stops a late download for a previous track from landing on this build.
        if (_picassoTarget != null) {
            _picasso.cancelRequest(_picassoTarget);
            _picassoTarget = null;
        }

        Bitmap art = null;
        String artUrl = null;
        if (description.getIconUri() != null) {
            Uri iconUri = description.getIconUri();
            // Only a numeric last path segment is read as a resource id; a segment such as "cover"
            // throws NumberFormatException, is logged, and falls back to the placeholder.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(iconUri.getScheme())
                    && iconUri.getLastPathSegment() != null) {
                try {
                    int resId = Integer.parseInt(iconUri.getLastPathSegment());
                    art = BitmapFactory.decodeResource(service.getResources(), resId);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "NumberFormatException with Android resource URI: " + iconUri, e);
                }
            } else {
                artUrl = iconUri.toString();
                // A cache hit needs the bitmap stored under this exact key: the URL, zero width
                // and height, and CENTER_INSIDE.
                art = QuavaRenVolley.getSharedImageCache().getBitmap(QuavaRenVolley.getCacheKey(
                        artUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE));
            }
            // Only a remote URI that missed the cache keeps artUrl set and triggers a download;
            // resource URIs never download.
            if (art == null) {
                // use a placeholder art while the remote art (if any) is being downloaded
                art = BitmapFactory.decodeResource(service.getResources(), R.drawable.lib_media_placeholder_art);
            } else {
                // art is already available, no download needed
                artUrl = null;
            }
        } else {
            // no art set, use a placeholder art
            art = BitmapFactory.decodeResource(service.getResources(), R.drawable.lib_media_placeholder_art);
        }

        MediaStyle mediaStyle = new MediaStyle()
                .setMediaSession(_sessionToken)
                .setShowActionsInCompactView(0); // show only play/pause in compact view

        builder.setStyle(mediaStyle)
                .setColor(_notificationColor)
                .setSmallIcon(_smallIconResource)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false);

        Intent launchIntent = service.getPackageManager()
                .getLaunchIntentForPackage(service.getPackageName());
        PendingIntent pi = null;
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pi = PendingIntent.getActivity(service.getApplicationContext(), REQUEST_CODE,
                    launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        builder.setContentIntent(pi)
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // Ongoing is set only while PLAYING or BUFFERING, so a paused notification can be swiped
        // away. When _started is false, as during the first build from startNotification, the
        // service leaves the foreground and its notification is removed before the caller posts
        // again.
        if (_playbackState != null && _started) {
            // This prevents the notification from being swiped away:
            builder.setOngoing(_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                    || _playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING);
        } else {
            Log.d(TAG, "STOP FOREGROUND ***************************");
            service.stopForeground(true);
        }

        // The placeholder built above is shown now; the downloaded art replaces it later through
        // the target.
        if (artUrl != null) {
            if (_picassoTarget != null) {
                _picasso.cancelRequest(_picassoTarget);
            }

            final String finalArtUrl = artUrl;

            // The target captures this builder, so on success it rebuilds the same notification
            // with only the large icon changed.
            _picassoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Clearing the field first stops a later createNotification from cancelling a
                    // request that has already finished.
                    _picassoTarget = null;
                    if (bitmap == null) {
                        return;
                    }
                    if (_mediaMetadata == null || _mediaMetadata.getDescription() == null) {
                        return;
                    }
                    // Only apply the bitmap if it still matches the current icon uri
                    if (finalArtUrl.equals(_mediaMetadata.getDescription().getIconUri().toString())) {
                        builder.setLargeIcon(bitmap);
                        try {
                            _notificationManager.notify(NOTIFICATION_ID, builder.build());
                        } catch (SecurityException e) {
                            Log.w(TAG, "Failed to show media notification.", e);
                            MediaFeatureProvider.MediaLogger logger = _mediaService._mediaLogger;
                            if (logger != null) {
                                logger.onHandledException(new Exception("Failed to show media notification.", e));
                            }
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    _picassoTarget = null;
                    Log.w(TAG, "Error loading image bitmap for " + finalArtUrl);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // Picasso loads asynchronously and calls the target back on the main thread.
            _picasso.load(artUrl).into(_picassoTarget);
        }
        return builder.build();
    }

    @Override // from BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Actions not listed are ignored; _transportControls comes from the latest
        // updateSessionToken.
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.quavaren.media.service.NOTIFICATION_PAUSE":
                    _transportControls.pause();
                    break;
                case "com.quavaren.media.service.NOTIFICATION_PLAY":
                    _transportControls.play();
                    break;
                case "com.quavaren.media.service.NOTIFICATION_STOP":
                    _transportControls.stop();
                    break;
                // Only CLOSE both stops playback and tears down the notification and its
                // registrations.
                case "com.quavaren.media.service.NOTIFICATION_CLOSE":
                    _transportControls.stop();
                    stopNotification();
                    break;
                case "com.quavaren.media.service.NOTIFICATION_NEXT":
                    _transportControls.skipToNext();
                    break;
                case "com.quavaren.media.service.NOTIFICATION_PREVIOUS":
                    _transportControls.skipToPrevious();
                    break;
            }
        }
    }

    /**
     * Runs if nothing is started yet, or only a placeholder was shown, and _didStop is false.
     * Example: after stopNotification the first start is skipped and _didStop resets; the next
     * start proceeds.
     */
    public void startNotification() {
        Notification notification = null;

        // Skip a start request that follows an intentional stop
        if ((!_started || _forcedForeground) && !_didStop) {
            _mediaMetadata = _mediaController.getMetadata();
            _playbackState = _mediaController.getPlaybackState();

            notification = createNotification();
            MediaService service = _mediaService;

            if (notification != null) {
                // The callback and receiver are registered only on this path, so a placeholder
                // start never gets state-change updates or button broadcasts.
                _mediaController.registerCallback(_mediaControllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.quavaren.media.service.NOTIFICATION_PAUSE");
                filter.addAction("com.quavaren.media.service.NOTIFICATION_PLAY");
                filter.addAction("com.quavaren.media.service.NOTIFICATION_STOP");
                filter.addAction("com.quavaren.media.service.NOTIFICATION_CLOSE");
                filter.addAction("com.quavaren.media.service.NOTIFICATION_NEXT");
                filter.addAction("com.quavaren.media.service.NOTIFICATION_PREVIOUS");

                // ContextCompat needs an explicit export flag for runtime-registered receivers;
                // exported lets the system deliver the notification's PendingIntent broadcasts.
                ContextCompat.registerReceiver(service, this, filter, ContextCompat.RECEIVER_EXPORTED);

                Log.d(TAG, "START FOREGROUND ***************************");
                tryStartForeground(notification);
                _started = true;
            } else {
                // With no metadata yet, a bare notification titled with the app label and with no
                // actions still lets the service enter the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createChannel();
                }

                String label = service.getPackageManager().getApplicationLabel(
                        service.getApplicationInfo()).toString();

                NotificationCompat.Builder builder = new NotificationCompat.Builder(service,
                        _channelId)
                        .setStyle(new MediaStyle()
                                .setMediaSession(_sessionToken))
                        .setColor(_notificationColor)
                        .setSmallIcon(_smallIconResource)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setUsesChronometer(false)
                        .setShowWhen(false);

                Intent launchIntent = service.getPackageManager()
                        .getLaunchIntentForPackage(service.getPackageName());
                PendingIntent pi = null;
                if (launchIntent != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pi = PendingIntent.getActivity(service.getApplicationContext(), REQUEST_CODE,
                            launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }

                notification = builder.setContentIntent(pi)
                        .setContentTitle(label)
                        .build();
                Log.d(TAG, "START FOREGROUND NOT PLAYING *************");
                tryStartForeground(notification);
                _started = true;
                // _started is true here, but _forcedForeground lets a later call pass the check
                // and replace this placeholder with a full notification.
                _forcedForeground = true;
            }
        }
        // Reset unconditionally, so _didStop suppresses exactly one start request.
        _didStop = false;
    }

    /**
     * Acts only when started, so repeated calls are harmless. The callback is removed before the
     * notification is cancelled.
     */
    public void stopNotification() {
        MediaService service = _mediaService;
        Log.d(TAG, "stopNotification started = " + _started);
        if (_started) {
            _started = false;
            _didStop = true;
            _mediaController.unregisterCallback(_mediaControllerCallback);
            // After a placeholder start the receiver was never registered; unregisterReceiver then
            // throws, and the catch swallows it after cancel has already run.
            try {
                _notificationManager.cancel(NOTIFICATION_ID);
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
                // ignore if the receiver is not registered.
            }
            // stopForeground(true) also removes the foreground notification.
            service.stopForeground(true);
        }
    }

    /**
     * From API 31 a start from the background may be refused; the exception is logged and
     * reported, and the service stays out of the foreground. The media-playback type is passed
     * only on that branch.
     */
    public final void tryStartForeground(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                _mediaService.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } catch (ForegroundServiceStartNotAllowedException e) {
                Log.d(TAG, "Failed to start media service from background.", e);
                MediaFeatureProvider.MediaLogger logger = _mediaService._mediaLogger;
                if (logger != null) {
                    logger.onHandledException(new Exception("Failed to start MediaService from background.", e));
                }
            }
        } else {
            _mediaService.startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Rebuilds the controller only when the token is new, moving the callback from the old
     * controller. It re-registers only if the notification is started, matching registration in
     * startNotification.
     */
    public final void updateSessionToken() {
        MediaService service = _mediaService;
        MediaSessionCompat.Token freshToken = service.getMediaToken();
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                _mediaController.unregisterCallback(_mediaControllerCallback);
            }
            _sessionToken = freshToken;
            try {
                _mediaController = new MediaServiceController(service, freshToken);
                _transportControls = _mediaController.getTransportControls();
                if (_started) {
                    _mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Exception getting media controller: " + e.getMessage(), e);
            }
        }
    }

}
