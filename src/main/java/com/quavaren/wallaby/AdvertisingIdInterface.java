/*
 * The AdvertisingIdClient.Info passed to setAdvertisingIdInfo is what getAdvertisingId answers
 * from.
 */
package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Holds the device's advertising id once it has been looked up.
 */
public interface AdvertisingIdInterface {
    /**
     * @return the id, or null when it is not known yet or, with respectAppOptOut, the user
     * limits ad tracking.
     */
    String getAdvertisingId(boolean respectAppOptOut);

    void setAdvertisingIdInfo(AdvertisingIdClient.Info info);
}
