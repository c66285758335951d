/*
 * Launches the app against the local sample server through AppDriver and checks three start-up
 * paths. A normal launch should show the home feature and the menu. A jav4-intown link should open
 * a web feature. With the server stopped and no cached config, the launch should be left without a
 * config and show the load-error alert. Each test makes its own driver, and the field holds it
 * only so the cleanup after the test can stop it.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AppStartTest {
    /**
     * Set by each test, and still null if serve threw before returning.
     */
    private AppDriver _app;

    @After
    public void stop() {
        // A test that failed before serve returned leaves _app null, and calling stop on it would
        // hide the real failure behind a NullPointerException.
        if (_app != null) _app.stop();
    }

    /**
     * The feature on screen is the fragment in the main full-screen slot, so every check here
     * reads that slot.
     */
    private Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fullscreen_content);
    }

    @Test
    public void startShowsTheHomeFeatureAndTheMenu() throws Exception {
        _app = AppDriver.serve(null);
        MainActivity activity = _app.launch();
        assertEquals("Home", activity._appConfig.getHomeFeature().getName());
        assertTrue(content(activity) instanceof ScrollingContainerFragment);
        assertTrue(_app.menuItems().containsAll(java.util.Arrays.asList("HOME", "STATION WEBSITE")));
    }

    @Test
    public void jav4LinkOpensTheFeatureWithThatDeepLink() throws Exception {
        _app = AppDriver.serve(null);
        // The number after the scheme picks the feature to open; the shown fragment is then read
        // from the activity the driver holds, since no launch result exists here.
        _app.openLink("jav4-intown://2");
        Fragment shown = content(_app.main.get());
        // The fragment's string is the failure message, so a wrong screen reports which fragment
        // appeared.
        assertTrue(String.valueOf(shown), shown instanceof WebLinkFragment);
        WebView web = shown.requireView().findViewById(R.id.web_link_web_view);
        // the sign-in tags its domain's pages with a signed-out listener's free plays left
        assertEquals("http://127.0.0.1:8765/web/index.html?app_user_type=c", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void serverDownWithoutCachedConfigShowsTheLoadError() throws Exception {
        _app = AppDriver.serve(null);
        // Stopping the server before the launch makes the config request fail, and with no cached
        // copy _appConfig stays null.
        _app.stop();
        MainActivity activity = _app.launch();
        assertNull(activity._appConfig);
        AlertDialogFragment alert = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
        assertNotNull(alert);
        // The message is compared with the string resource, so the check holds whatever text the
        // resource carries.
        assertTrue(AppDriver.texts(alert.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.error_loading_content)));
    }
}
