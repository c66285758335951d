/*
 * createIntent puts a fragment class name and its argument bundle into extras. onCreate builds
 * that class through the fragment factory, gives it the bundle and adds it to the window's content
 * view, so the activity has no layout of its own. MainCommonActivity opens external feature
 * content and web pages this way, and ImageViewerFragment opens full-screen images.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.util.ShareUtil;

/**
 * Shows one fragment, rebuilt from its class name and arguments, over the whole screen. A fragment
 * that captures a redirect (WebLinkFragment) sets this activity's result and finishes it.
 */
public class FragmentContainerActivity extends AppCompatActivity implements ShareProvider {
    private static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "com.quavaren.wallaby.FRAGMENT_ARGUMENTS";

    public ShareUtil _shareUtil;

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull String fragmentClass, Bundle arguments) {
        return new Intent(context, FragmentContainerActivity.class)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass)
                .putExtra(EXTRA_FRAGMENT_ARGUMENTS, arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreate the fragment manager already holds the fragment.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS));
            // When the intent has no argument bundle, the fragment gets null arguments.
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void shareItem(@NonNull Shareable shareable) {
        // Created on the first share and reused after that.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(shareable);
    }

    @Override
    public String getStoreUrl() {
        // The config is read from the application, so this stays null until the home screen has
        // loaded one.
        AppConfig appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();
        return appConfig != null ? appConfig.getSettings().storeUrl : null;
    }
}
