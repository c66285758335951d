/*
 * Models a feature that displays a configured web address, either inside an in-app web fragment or
 * by handing it to another app. The constructor reads the URL, section colors, navigation-button
 * flag and row height once. Each display path first passes the URL through the registration client
 * when one exists, so any rewrite is applied fresh on every call. Inline placement, full-screen
 * placement and selection all build from these same fields but apply different rules for row
 * height and navigation buttons.
 */
package com.quavaren.wallaby.feature;

import com.quavaren.wallaby.R;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.WebLinkFragment;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class WebLink extends Feature {

    public final String _url;
    public final String _foregroundColor;
    public final String _backgroundColor;
    public final boolean _hideNavButtons;
    public final int _rowHeight;


    public WebLink(int id, String name, DisplayType displayType, String displayName, List<String> tags, String icon, int displayPosition, DetailDisplayType detailDisplayType, int detailDisplayPosition, JsonObject settings) {
        super(id, name, FeatureType.WEB_LINK, displayType, displayName, tags, icon, displayPosition, detailDisplayType, detailDisplayPosition, settings);

        // The Android-specific URL wins; the generic url setting is read only when url_android is
        // null or empty.
        String url = Feature.getSettingString("url_android", _settings);
        if (url == null || url.isEmpty()) {
            url = Feature.getSettingString("url", _settings);
        }
        _url = url;
        // Colors are kept as the raw setting strings and handed on unparsed. Note that newInstance
        // takes the background before the foreground.
        _foregroundColor = Feature.getSettingString("section_text", _settings);
        _backgroundColor = Feature.getSettingString("section_color", _settings);
        _hideNavButtons = getSettingBoolean("hide_nav_buttons");
        _rowHeight = Feature.getSettingInt("row_height", _settings);
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean inContainerView) {
        RegistrationClient registrationClient = featureSupport.getRegistrationClient();

        // Without a registration client the configured URL is used as is.
        String url = _url;
        if (registrationClient != null) {
            url = registrationClient.processWebLink(url);
        }

        // Make sure there's a default row height
        int rowHeight = _rowHeight;
        String foregroundColor = _foregroundColor;
        String backgroundColor = _backgroundColor;
        boolean hideNavButtons = _hideNavButtons;
        // Inline, a web view is shown only when navigation buttons are hidden; otherwise an
        // EmptyFeatureFragment takes the slot. The inline web view gets a default row height: a
        // configured 0 or -1 becomes 50, while a configured 120 stays 120.
        if (inContainerView) { // Don't allow nav buttons in inline feature
            if (hideNavButtons) {
                if (rowHeight <= 0) {
                    rowHeight = 50;
                }
                return WebLinkFragment.newInstance(url, backgroundColor, foregroundColor, true, rowHeight);
            } else {
                return EmptyFeatureFragment.newInstance(this);
            }
        } else { // Full feature view
            // The full view passes the configured row height and nav flag unchanged, so a row
            // height of 0 is not replaced here.
            return WebLinkFragment.newInstance(url, backgroundColor, foregroundColor, hideNavButtons, rowHeight);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        RegistrationClient registrationClient = featureSupport.getRegistrationClient();

        String url = _url;
        if (registrationClient != null) {
            url = registrationClient.processWebLink(url);
        }
        // External display opens the URL with an ACTION_VIEW intent. If no installed app can
        // handle it, an alert dialog is shown in place of the exception.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                featureSupport.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(R.string.alert_no_app_for_web_link, false));
            }
        } else {
            // In-app selection mirrors the full-view branch of fragmentForContainer, with no
            // row-height default.
            boolean hideNavButtons = _hideNavButtons;
            int rowHeight = _rowHeight;
            featureSupport.showFeatureFragment(this, WebLinkFragment.newInstance(url, _backgroundColor, _foregroundColor, hideNavButtons, rowHeight));
        }
    }
}
