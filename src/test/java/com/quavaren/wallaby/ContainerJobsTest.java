/*
 * Drives the sample config's containers, web pages, images and contact features through the
 * running MainActivity. Each test serves the sample data, launches, and opens a feature from the
 * menu or by a tap. It then inspects the fragment in the main content slot, the intents the
 * activity started, or the text of a tagged dialog. Started intents come from the Robolectric
 * shadow's queue, so each started() call takes the next one and a test must read them in the order
 * its taps produced them. app and main are shared by setup, teardown and the helpers, so a test
 * that relaunches must reassign main.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The containers, web pages, static images, contact features, quit, menu/home buttons and voice entry of the sample config. */
@RunWith(AppTestRunner.class)
public class ContainerJobsTest {
    /**
     * The page every sample web feature points at, before the app adds its query.
     */
    private static final String PAGE = "http://127.0.0.1:8765/web/index.html";
    // as the app opens it: the sign-in tags its domain's pages with a signed-out listener's free plays left (2: 'c')
    private static final String SHOWN = PAGE + "?app_user_type=c";
    private AppDriver app;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        app = AppDriver.serve(null);
        main = app.launch();
    }

    @After
    public void stop() {
        app.stop();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fullscreen_content);
    }

    /**
     * Each call removes the oldest started intent from the shadow's queue and returns null once it
     * is empty, so consecutive calls walk the intents in start order.
     */
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Finds the dialog by its fragment tag and lists every text in its window, so a check can look
     * for a string anywhere in the dialog.
     */
    private List<String> dialogTexts(String tag) {
        return AppDriver.texts(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView());
    }

    @Test
    public void homeScrollingContainerPlacesChildrenByDisplayType() {
        ScrollingContainerFragment home = (ScrollingContainerFragment) content();
        View scroller = home.binding.scrollingContainerScrollContainer;
        // Feed items arrive after the first layout, so the test waits up to 5 s for the last
        // bottom item before it compares the full order.
        assertTrue(app.waitFor(() -> AppDriver.texts(scroller).contains("Request Line"), 5000));
        // top content, the repeating feature once after the first item, the feed's items newest first, inline by position,
        // bottom content
        assertEquals(Arrays.asList("Email the Station", "Text the DJ", "Morning Show Moves", "Jun 2", "Summer Concert Dates", "Jun 1",
                "Traffic Tip Line", "Request Line"),
                AppDriver.texts(scroller));
        // the top banner heads the page, above the scroller
        assertTrue(home.getChildFragmentManager().findFragmentById(home._mainContents.getChildAt(0).getId()) instanceof StaticImageFragment);
    }

    @Test
    public void scheduleInTheHomeScrollerShowsItsRows() throws Exception {
        // The default server is stopped so a new one can serve the sample data plus an extra
        // config file, and main is relaunched against it.
        app.stop();
        // the schedule as top content of the home container, after Email the Station
        app = AppDriver.serve(AppDriver.dataWith("config/30-home-schedule.json", "{\"features\": [{\"feature_id\": 106, \"name\": \"Today\", "
                + "\"feature_type\": 9, \"display_type\": 5, \"display_order\": 106, \"detail_display_type\": 1, \"parent_id\": 1, "
                + "\"settings\": {\"feed\": \"http://127.0.0.1:8765/feeds/schedule.xml\", \"repeat\": \"daily\", \"item_name\": \"show\", "
                + "\"title\": {\"node_name\": \"title\", \"include_listview\": true}, \"subtitle\": {\"node_name\": \"host\", \"include_listview\": true}, "
                + "\"start\": {\"node_name\": \"start\", \"format_in\": \"HH:mm\", \"format_out\": \"h:mm a\"}}}]}"));
        main = app.launch();
        View scroller = ((ScrollingContainerFragment) content()).binding.scrollingContainerScrollContainer;
        // Two shows from the schedule feed prove that its rows were loaded and drawn inside the
        // home scroller.
        assertTrue(app.waitFor(() -> AppDriver.texts(scroller).containsAll(List.of("Overnight Mix", "Evening Countdown")), 5000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buttonContainerOpensEachButtonsFeature() {
        app.openFromMenu("Contact Us");
        // This button opens its web feature in the content slot, and back returns to the button
        // container.
        app.tap("Our Website");
        assertEquals(SHOWN, shadowOf(((WebLinkFragment) content()).binding.webLinkWebView).getLastLoadedUrl());
        main.onBackPressed();
        // Gives the back-stack change time to finish before the container is read again.
        app.idle(300);
        ButtonContainerFragment buttons = (ButtonContainerFragment) content();
        // The container starts in its list layout; the tile button shows the grid and hides the
        // list.
        assertEquals(View.INVISIBLE, buttons._gridView.getVisibility());
        buttons._tileButton.performClick();
        app.idle(300);
        assertEquals(View.VISIBLE, buttons._gridView.getVisibility());
        assertEquals(View.INVISIBLE, buttons._listView.getVisibility());
        // a text tile's placeholder, tinted with its title's colour, stays see-through under the title
        View image = ((View) AppDriver.find(buttons._gridView, "Our Website").getParent()).findViewById(R.id.image);
        // The image is drawn into a bitmap and its centre pixel read. An alpha under 128 out of
        // 255 means the placeholder is mostly transparent there.
        Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(drawn));
        assertTrue(Color.alpha(drawn.getPixel(image.getWidth() / 2, image.getHeight() / 2)) < 128);
        // This button opens the same tagged page outside the app, as an ACTION_VIEW intent.
        app.tap("Website in Browser");
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SHOWN, browser.getDataString());
    }

    @Test
    public void tabContainerSwitchesContentByTab() {
        app.openFromMenu("Studio Tabs");
        TabContainerFragment tabs = (TabContainerFragment) content();
        // The label is a text inside the tab view, so its parent is the view that carries the
        // selected state and the tint.
        View promo = (View) AppDriver.find(tabs.requireView(), "Promo").getParent();
        // subnav_select_start 2 picks the second tab, in subnav_select_color
        assertTrue(promo.isSelected());
        assertEquals(0xFF2B5C8A, promo.getBackgroundTintList().getDefaultColor());
        // The selected second tab shows a static image. Tapping Web moves the selection and puts a
        // web fragment into the same slot.
        assertTrue(tabs.getChildFragmentManager().findFragmentById(R.id.tab_container_fragment_view) instanceof StaticImageFragment);
        app.tap("Web");
        assertFalse(promo.isSelected());
        assertTrue(tabs.getChildFragmentManager().findFragmentById(R.id.tab_container_fragment_view) instanceof WebLinkFragment);
    }

    @Test
    public void webPageCommandsPauseAndResumeTheStream() throws Exception {
        app.openFromMenu("Station Website");
        WebLinkFragment web = (WebLinkFragment) content();
        WebView page = web.binding.webLinkWebView;
        assertEquals(SHOWN, shadowOf(page).getLastLoadedUrl());
        // a stream plays, started as the alarm starts one
        new MediaServiceController.PlayCommandBuilder(Uri.parse("http://127.0.0.1:8765/web/live.mp3"), "InTown Live").execute(main);
        // Waits on the fragment's own audio manager, then takes the service itself for the pause
        // and resume checks.
        assertTrue(app.waitFor(web.audioManager::isPlaying, 5000));
        MediaService service = app.service(MediaService.class);
        // A page issues a command by finishing a load whose URL fragment holds native_command.
        // Calling onPageFinished directly stands in for the page doing so.
        shadowOf(page).getWebViewClient().onPageFinished(page, PAGE + "#native_command=pause_stream");
        assertTrue(app.waitFor(() -> !service.isPlaying(), 3000));
        // stopped by the command, not at the end of the stream
        assertNull(service.mediaServiceError);
        // resume_stream restarts playback on the same service.
        shadowOf(page).getWebViewClient().onPageFinished(page, PAGE + "#native_command=resume_stream");
        assertTrue(app.waitFor(service::isPlaying, 3000));
    }

    @Test
    public void webPageLinksGoToOtherAppsAndItsBarNavigatesAndShares() {
        app.openFromMenu("Station Website");
        WebLinkFragment web = (WebLinkFragment) content();
        WebView page = web.binding.webLinkWebView;
        WebViewClient client = shadowOf(page).getWebViewClient();
        // true means the app took the link and started an intent instead of loading it; each
        // started() below takes that intent.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:5550100"));
        assertEquals(Uri.parse("tel:5550100"), started().getData());
        // The mailto address becomes EXTRA_EMAIL and its subject query becomes EXTRA_SUBJECT.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:studio@intown.example?subject=Hello"));
        Intent mail = started();
        assertArrayEquals(new String[] {"studio@intown.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // An intent: link is parsed into its own intent. Its scheme becomes the data, and the
        // component the link names is not kept on the started intent.
        assertTrue(client.shouldOverrideUrlLoading(page, "intent://scan/#Intent;scheme=zxing;component=other.app/.Scan;end"));
        Intent other = started();
        assertEquals("zxing://scan/", other.getDataString());
        assertNull(other.getComponent());
        // A page on the same server is not taken over and loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, PAGE + "?page=2"));

        // The shadow reports history, so the back button has a page to go back to and calls goBack
        // once.
        shadowOf(page).setCanGoBack(true);
        web.binding.webLinkBackButton.performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        web.binding.webLinkShareButton.performClick();
        // The share button's intent wraps the real share intent in EXTRA_INTENT, and the page URL
        // is in that one's text.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(PAGE));
    }

    @Test
    public void staticImageShowsItsImageAndRoutesItsLink() {
        ScrollingContainerFragment home = (ScrollingContainerFragment) content();
        Fragment promo = home.getChildFragmentManager().findFragmentById(home._mainContents.getChildAt(0).getId());
        NetworkImageView image = promo.requireView().findViewById(R.id.image);
        // The image loads over the network, so the test waits for a drawable before tapping it.
        assertTrue(app.waitFor(() -> image.getDrawable() != null, 5000));
        // an http link opens in the app, in the container
        image.performClick();
        app.idle(300);
        // Inside a scrolling container the linked page opens in the container's own scroller slot,
        // not in the main content slot.
        Fragment page = home.getChildFragmentManager().findFragmentById(R.id.scrolling_container_contents_scroller);
        assertEquals(SHOWN, shadowOf(((WebLinkFragment) page).binding.webLinkWebView).getLastLoadedUrl());
        // a tel: link dials
        app.openFromMenu("Studio Tabs");
        // The selected tab's fragment is the static image whose link is a tel: number, so tapping
        // it dials.
        Fragment tab = ((TabContainerFragment) content()).getChildFragmentManager().findFragmentById(R.id.tab_container_fragment_view);
        tab.requireView().findViewById(R.id.image).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
    }

    @Test
    public void contactFeaturesDialMailAndTextWithTheirSettings() {
        app.openFromMenu("Contact Us");
        app.tap("Call the Studio");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        app.tap("Email Us");
        // The email feature's intent is wrapped as well. The inner one is SENDTO with the subject
        // from its settings and no body extra.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:studio@intown.example", mail.getDataString());
        assertEquals("Hello InTown", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
        app.tap("Text Us");
        Intent sms = started();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5550101", sms.getDataString());
        // sms_body is the extra that messaging apps read for the message text.
        assertEquals("Play my song", sms.getStringExtra("sms_body"));
    }

    @Test
    public void withoutAnAppForTheIntentTheUserIsToldInstead() {
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device without a matching app. The test expects the dialog that shows the number
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            app.openFromMenu("Contact Us");
            app.tap("Call the Studio");
            assertTrue(dialogTexts("dialog feature").contains("5550100"));
        } finally {
            // Robolectric keeps this across tests
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void quitFinishesTheApp() {
        app.openFromMenu("Quit");
        assertTrue(main.isFinishing());
    }

    @Test
    public void bottomNavHomeAndMenuButtons() {
        app.openFromMenu("Contact Us");
        // Home in the bottom navigation reopens the home container.
        app.tap("Home");
        // home again, its feed now from memory: the repeating feature is placed among its items at once
        View scroller = ((ScrollingContainerFragment) content()).binding.scrollingContainerScrollContainer;
        assertTrue(app.waitFor(() -> AppDriver.texts(scroller).contains("Text the DJ"), 3000));
        // Records every drawer state change, so the check below sees exactly one, settling, as the
        // drawer starts to animate open.
        List<Integer> drawer = new ArrayList<>();
        main._drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawer.add(newState);
            }
        });
        app.tap("Menu");
        // the menu slides open
        assertEquals(Collections.singletonList(DrawerLayout.STATE_SETTLING), drawer);
    }

    @Test
    public void voiceMenuEntryListsWhatTheAssistantOpens() {
        List<String> menu = app.menuItems();
        // The voice entry is the last menu item, in the menu's upper-case form.
        assertEquals("ASK GOOGLE", menu.get(menu.size() - 1));
        app.openFromMenu("Ask Google");
        // The dialog lists the features the assistant can open, one name per line, in menu order.
        assertTrue(dialogTexts("actions").contains("Home\nStation Website\nContact Us"));
    }
}
