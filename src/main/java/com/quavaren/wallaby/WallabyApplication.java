/*
 * Picks and starts the app's push service. initializePush returns JACAPUSH only when the
 * push_enabled flag is set and a string resource named settings_jacapush_app_key exists; it then
 * initializes Jacapush with that key and a package name, and applies the enabled flag. Otherwise
 * it returns NONE. setPushMessagingEnabled forwards later toggles to Jacapush only when that
 * provider was chosen.
 */
package com.quavaren.wallaby;

import android.util.Log;

import com.quavaren.push.Jacapush;

public class WallabyApplication extends WallabyCommonApplication {

    private static final String TAG = "WallabyApplication";

    @Override
    public final PushProvider initializePush(boolean isEnabled) {
        if (getResources().getBoolean(R.bool.push_enabled)) {
            String packageName = getPackageName();
            // Looked up by name, so a build can omit the key; getIdentifier returns 0 when the
            // resource is absent.
            int jacaPushKeyStringId = getResources().getIdentifier("settings_jacapush_app_key", "string", packageName);

            if (jacaPushKeyStringId != 0) {
                Log.d(TAG, "initializePush isEnabled = " + isEnabled);

                int alternatePackageNameStringId = getResources().getIdentifier("settings_alternate_package_name", "string", packageName);
                String alternatePackageName;
                // An optional resource can replace the package name passed to Jacapush, falling
                // back to the app's own.
                if (alternatePackageNameStringId != 0) {
                    alternatePackageName = getString(alternatePackageNameStringId);
                } else {
                    alternatePackageName = packageName;
                }

                Jacapush.Builder builder = new Jacapush.Builder(this, getString(jacaPushKeyStringId))
                        .packageName(alternatePackageName);

                Jacapush.initialize(builder);
                Jacapush.getInstance().setEnabled(isEnabled);
                return PushProvider.JACAPUSH;
            } else {
                Log.d(TAG, "initializePush: no app key");
            }
        }

        return PushProvider.NONE;
    }

    @Override
    public void setPushMessagingEnabled(boolean isEnabled) {
        super.setPushMessagingEnabled(isEnabled);

        if (getPushMessagingProvider() == PushProvider.JACAPUSH) {
            Jacapush.getInstance().setEnabled(isEnabled);
        }
    }
}
