/*
 * Serves as the base class for a bound service that works alongside the media service. Binding
 * returns a binder whose getCompanionService hands back this service instance, which a client in
 * the same process can call directly; subclasses implement the two callbacks below.
 */
package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.service.MediaService;

public abstract class MediaCompanionService extends Service {

    public class MediaCompanionBinder extends Binder {
        public MediaCompanionService getCompanionService() {
            return MediaCompanionService.this;
        }
    }

    /**
     * The binder is created once per service instance, so every bind returns the same object.
     */
    public final MediaCompanionBinder _mediaCompanionBinder = new MediaCompanionBinder();

    @Override
    public final IBinder onBind(Intent intent) {
        return _mediaCompanionBinder;
    }

    // called when the service is bound to MediaService
    public abstract void onBoundToMediaService(MediaService mediaService);

    // called when MediaService has been destroyed
    public abstract void onMediaServiceDestroyed(MediaService mediaService);
}
