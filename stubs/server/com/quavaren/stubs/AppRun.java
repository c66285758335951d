// The start command (README): the local server and the app under Robolectric, opened from its launcher as a
// user does. Prints what the first screen shows and saves it as target/screens/home.png; with -Dapp.feature
// it then opens that menu entry and does the same for it. -Dapp.data serves another folder than stubs/data.
// -Dapp.auto=true: Android Auto then connects to the app's media browser service and the run prints what it lists.
package com.quavaren.stubs;

import android.support.v4.media.MediaBrowserCompat;

import com.quavaren.wallaby.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        String data = System.getProperty("app.data", "");
        AppDriver app = AppDriver.serve(data.isEmpty() ? null : Paths.get(data));
        try {
            MainActivity activity = app.launch();
            System.out.println("== " + (activity.getSupportActionBar() != null ? activity.getSupportActionBar().getTitle() : ""));
            System.out.println("header: " + app.texts(activity.findViewById(com.quavaren.wallaby.R.id.toolbar)));
            System.out.println("menu: " + app.menuItems());
            show(app, "home");
            String feature = System.getProperty("app.feature", "");
            if (!feature.isEmpty()) {
                app.openFromMenu(feature);
                show(app, feature);
            }
            if (Boolean.getBoolean("app.auto")) {
                MediaBrowserCompat browser = app.connectMediaBrowser();
                System.out.println("auto: " + browser.getRoot());
                printTree(app, browser, browser.getRoot(), "  ");
            }
        } finally {
            app.stop();
        }
    }

    private static void printTree(AppDriver app, MediaBrowserCompat browser, String id, String indent) {
        for (MediaBrowserCompat.MediaItem item : app.browse(browser, id)) {
            System.out.println(indent + item.getDescription().getTitle() + " [" + item.getMediaId() + "]");
            if (item.isBrowsable()) printTree(app, browser, item.getMediaId(), indent + "  ");
        }
    }

    /** Once the screen has settled (its maps made, its images arrived), prints and saves it. */
    private static void show(AppDriver app, String name) throws Exception {
        app.readyMaps();
        app.idle(3000);
        Path png = Paths.get("target/screens", name.replaceAll("\\W+", "_") + ".png");
        System.out.println("screen " + name + ": " + app.texts());
        app.savePng(png);
        System.out.println("saved " + png.toAbsolutePath());
    }
}
