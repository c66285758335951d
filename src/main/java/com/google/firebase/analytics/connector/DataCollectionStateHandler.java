/*
 * Reacts to a data-collection default change event by calling zzc.zza(false) on the shared
 * AnalyticsConnectorImpl.zzb instance, holding the AnalyticsConnectorImpl class lock.
 */
package com.google.firebase.analytics.connector;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

public final class DataCollectionStateHandler implements EventHandler {
    @Override
    public final void handle(Event event) {
        ((DataCollectionDefaultChange) event.getPayload()).getClass();
        synchronized (AnalyticsConnectorImpl.class) {
            Preconditions.checkNotNull(AnalyticsConnectorImpl.zzb).zzc.zza(false);
        }
    }
}
