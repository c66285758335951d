/*
 * Loads the device's advertising ID info on a background thread through Play services, and
 * delivers null instead of throwing when the lookup fails.
 */
package com.quavaren.loader;

import android.content.Context;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * AsyncTaskLoader which fetches the device's Google Advertising ID Information.
 */
public class AdvertisingIdLoader extends CompleteAsyncTaskLoader<AdvertisingIdClient.Info> {

    public AdvertisingIdLoader(Context context) {
        super(context);
    }

    /**
     * The three checked failures (I/O, and Play services missing or needing repair) are logged and
     * turned into a null result, so callers must handle null.
     */
    @WorkerThread
    @Override
    public AdvertisingIdClient.Info loadInBackground() {
        AdvertisingIdClient.Info info;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            Log.w("AdvertisingIdLoader", "Unable to get Google Advertising ID Info: " + e.getMessage());
            info = null;
        }
        return info;
    }
}
