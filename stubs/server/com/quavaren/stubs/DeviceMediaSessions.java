// Plays the system's media session service for the app's tests and runs (installed by
// src/test/resources/robolectric.properties). Robolectric leaves a media session and its controllers unconnected: the
// session's state never reaches a controller, a controller's commands never reach the session. Here, as in the system,
// each session gets a record: the session writes its state into it, its controllers read the state from it and hear of
// each change, and their commands go to the session's callback.
package com.quavaren.stubs;

import android.app.PendingIntent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceMediaSessions {
    private DeviceMediaSessions() {
    }

    @Implements(MediaSessionManager.class)
    public static class SessionManager extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(@org.robolectric.annotation.ClassName("android.media.session.MediaSession$CallbackStub") Object callback,
                                         String tag, Bundle sessionInfo) {
            // The sessionInfo bundle is dropped here, so a controller's getSessionInfo later gives
            // an empty Bundle, where the system returns the bundle the session was created with.
            return new Record((ISessionCallback) callback, tag).session;
        }
    }

    /** The platform's own MediaController, which reads the session's record (Robolectric's shadow keeps a state of its own). */
    @Implements(MediaController.class)
    public static class Controller {
    }

    // controller commands whose session callback is not "on" + the command's name
    private static final Map<String, String> CALLBACKS = Map.of("sendCommand", "onCommand", "skipToQueueItem", "onSkipToTrack",
            "sendCustomAction", "onCustomAction", "setVolumeTo", "onSetVolumeTo", "adjustVolume", "onAdjustVolume");

    private static final class Record implements InvocationHandler {
        final ISessionCallback callback;
        final String tag;
        final ISession session = proxy(ISession.class);
        final ISessionController controller = proxy(ISessionController.class);
        final Binder sessionBinder = new Binder(), controllerBinder = new Binder();
        final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        PlaybackState state;
        MediaMetadata metadata;
        ParceledListSlice<MediaSession.QueueItem> queue;
        CharSequence queueTitle;
        Bundle extras;
        PendingIntent launchIntent;
        long flags;
        int ratingType;

        Record(ISessionCallback callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        private <T> T proxy(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "media session " + tag;
                case "asBinder": return proxy == session ? sessionBinder : controllerBinder;
            }
            if (proxy == session) {
                switch (name) {
                    case "getController": return controller;
                    // Controllers hear each change at once on the session's calling thread, where
                    // the system service delivers it to them asynchronously.
                    case "setPlaybackState": tell("onPlaybackStateChanged", state = (PlaybackState) args[0]); break;
                    case "setMetadata": tell("onMetadataChanged", metadata = (MediaMetadata) args[0]); break;
                    case "resetQueue": tell("onQueueChanged", queue = null); break;
                    case "getBinderForSetQueue":
                        return new ParcelableListBinder<>(MediaSession.QueueItem.class,
                                items -> tell("onQueueChanged", queue = new ParceledListSlice<>(new ArrayList<>(items))));
                    case "setQueueTitle": tell("onQueueTitleChanged", queueTitle = (CharSequence) args[0]); break;
                    case "setExtras": tell("onExtrasChanged", extras = (Bundle) args[0]); break;
                    case "sendEvent": tell("onEvent", args[0], args[1]); break;
                    case "setLaunchPendingIntent": launchIntent = (PendingIntent) args[0]; break;
                    case "setFlags": flags = (Integer) args[0]; break;
                    case "setRatingType": ratingType = (Integer) args[0]; break;
                    case "destroySession": tell("onSessionDestroyed"); listeners.clear(); break;
                }
                // Every other session call, setActive among them, is accepted and does nothing
                // here, where the system acts on it, for example to route media buttons to active
                // sessions.
                return defaultValue(method.getReturnType());
            }
            switch (name) {
                case "registerCallback": listeners.add((ISessionControllerCallback) args[1]); return null;
                case "unregisterCallback": listeners.remove(args[0]); return null;
                case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
                case "getTag": return tag;
                case "getSessionInfo": return new Bundle();
                case "getPlaybackState": return state;
                case "getMetadata": return metadata;
                case "getQueue": return queue;
                case "getQueueTitle": return queueTitle;
                case "getExtras": return extras;
                case "getLaunchPendingIntent": return launchIntent;
                case "getFlags": return flags;
                case "getRatingType": return ratingType;
                // The controller gets null volume attributes and a false media button result with
                // nothing dispatched, where the system returns the session's playback info and
                // hands the key event to the session.
                case "getVolumeAttributes": case "sendMediaButton": return defaultValue(method.getReturnType());
            }
            // a command for the session: play(package) reaches onPlay(package, pid, uid)
            String target = CALLBACKS.getOrDefault(name, "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            Object[] callArgs = new Object[args.length + 2];
            callArgs[0] = args[0];
            callArgs[1] = Process.myPid();
            callArgs[2] = Process.myUid();
            System.arraycopy(args, 1, callArgs, 3, args.length - 1);
            // Runs the session's callback synchronously on the controller's thread, where the
            // system passes commands to the session asynchronously.
            for (Method m : ISessionCallback.class.getMethods()) {
                if (m.getName().equals(target) && m.getParameterCount() == callArgs.length) m.invoke(callback, callArgs);
            }
            return defaultValue(method.getReturnType());
        }

        private void tell(String event, Object... args) {
            for (Method m : ISessionControllerCallback.class.getMethods()) {
                if (!m.getName().equals(event)) continue;
                for (ISessionControllerCallback listener : listeners) {
                    try {
                        m.invoke(listener, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        private static Object defaultValue(Class<?> type) {
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            return null;
        }
    }
}
