/*
 * Wraps one Adman ad client, rebuilding it whenever the settings change, and forwards its
 * completion to a single PelrorioListener. playAd reports failure at once when no settings have
 * been applied; otherwise the result arrives later through onAdmanComplete. onDestroy releases the
 * client and forgets the settings.
 */
package com.quavaren.wallaby.util;

import android.content.Context;

import com.pelrorio.adman.Adman;
import com.quavaren.wallaby.data.PelrorioSettings;

/**
 * The app's bridge to the pelrorio audio ad SDK. Each playAd ends in one onPelrorioComplete.
 */
public class PelrorioUtil implements Adman.AdmanListener {

    public interface PelrorioListener {
        void onPelrorioComplete(boolean success);
    }

    public final Context _context;
    // Only a screen can show the visual part of an ad; a service plays its audio alone.
    public final boolean _hasUi;
    public final PelrorioListener _listener;
    public PelrorioSettings _settings;
    public Adman _adman;

    public PelrorioUtil(Context context, boolean hasUi, PelrorioListener listener) {
        _context = context;
        _hasUi = hasUi;
        _listener = listener;
    }

    /**
     * The SDK client is rebuilt only when the settings change.
     */
    public void setSettings(PelrorioSettings settings) {
        // settings must not be null. Equal settings leave the current client untouched, without
        // releasing it.
        if (settings.equals(_settings)) {
            return;
        }
        // The old client is released first, so two clients never report to this listener at once;
        // this also clears _settings, which is set again on the next line.
        onDestroy();
        _settings = settings;
        _adman = new Adman(_context, settings.siteId, settings.playerId, settings.region, settings.adType);
        _adman.setUiEnabled(_hasUi);
        _adman.setListener(this);
    }

    public void playAd() {
        if (_adman == null) {
            // This runs synchronously, so the listener may be called inside playAd before it
            // returns.
            _listener.onPelrorioComplete(false);
        } else {
            _adman.start();
        }
    }

    @Override
    public void onAdmanComplete(boolean played) {
        _listener.onPelrorioComplete(played);
    }

    public void onDestroy() {
        if (_adman != null) {
            _adman.release();
            _adman = null;
        }
        // Clearing the settings makes the next setSettings rebuild the client even when the values
        // are equal.
        _settings = null;
    }
}
