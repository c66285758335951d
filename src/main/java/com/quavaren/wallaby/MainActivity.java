/*
 * Main screen that hands incoming intents to the Jacapush push library when the application uses
 * that provider, and opens the links carried by push messages.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.quavaren.push.Jacapush;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.FeatureColors;

public class MainActivity extends MainCommonActivity implements Jacapush.PushLinkHandler {

    @Override
    public final void onCheckIntent(Intent intent) {
        if (getApplication() instanceof PushManagerInterface) {
            PushProvider provider = ((PushManagerInterface) getApplication()).getPushMessagingProvider();
            if (provider == PushProvider.JACAPUSH) {
                Jacapush jacapush = Jacapush.getInstance();
                jacapush.handleIntent(intent, this);
            }
        }
    }

    @Override
    public void openPushLink(String link) {
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        if (scheme != null && scheme.startsWith("jav4-")) {
            String host = uri.getHost();
            showFeatureFromLink(host);
        } else if (_appConfig != null) {
            FeatureColors colors = _appConfig.getHomeFeature().getColors();
            showWebsite(link, colors.getForeground(), colors.getBackground());
        } else {
            showWebsite(link, Color.BLACK, Color.WHITE);
        }
    }
}
