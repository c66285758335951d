package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Context;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.view.DefaultAdmanView;
import com.quavaren.wallaby.data.PelrorioSettings;

/**
 * The app's bridge to the pelrorio audio ad SDK. Each playAd ends in one onPelrorioComplete.
 */
public class PelrorioUtil implements AdmanEvent.Listener {

    public interface PelrorioListener {
        void onPelrorioComplete(boolean success);
    }

    public final Context _context;
    // Only an activity can show the ad's banner; a service plays the audio alone.
    public final boolean _showBanner;
    public final PelrorioListener _listener;
    public PelrorioSettings _settings;
    public Adman _adman;

    public PelrorioUtil(Context context, boolean showBanner, PelrorioListener listener) {
        _context = context;
        _showBanner = showBanner;
        _listener = listener;
    }

    /**
     * The SDK client is rebuilt only when the settings change.
     */
    public void setSettings(PelrorioSettings settings) {
        if (settings.equals(_settings)) {
            return;
        }
        onDestroy();
        _settings = settings;
        _adman = new Adman(_context, new AdmanRequest.Builder()
                .setSiteId(settings.siteId)
                .setPlayerId(settings.playerId)
                .setRegion(settings.region)
                .setType(settings.adType)
                .build());
        if (_showBanner && _context instanceof Activity) {
            _adman.bindModule(new DefaultAdmanView((Activity) _context));
        }
        _adman.addListener(this);
    }

    public void playAd() {
        if (_adman == null) {
            _listener.onPelrorioComplete(false);
        } else {
            _adman.start();
        }
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        switch (event.getType()) {
            case COMPLETED:
            case SKIPPED:
                _listener.onPelrorioComplete(true);
                break;
            case NONE:
            case FAILED:
                _listener.onPelrorioComplete(false);
                break;
        }
    }

    public void onDestroy() {
        if (_adman != null) {
            _adman.removeListener(this);
            _adman.reset();
            _adman = null;
        }
        _settings = null;
    }
}
