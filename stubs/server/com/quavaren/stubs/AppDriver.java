// Plays the user and the device for the app's tests and runs: starts the local server, opens the app from its
// launcher, lets time pass, reads what the screen shows, taps menu items and saves the screen as a PNG.
package com.quavaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.IntroActivity;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

public final class AppDriver {
    public final LocalServer server;
    public ActivityController<MainActivity> main;
    private final Map<String, ServiceController<? extends Service>> _services = new HashMap<>();
    private int _startId;

    private AppDriver(LocalServer server) {
        this.server = server;
    }

    /** The app's service of that class, created as Android creates it on its first start or bind. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) _services.computeIfAbsent(serviceClass.getName(), name -> Robolectric.buildService(serviceClass).create()).get();
    }

    /** Binding to the service hands out its binder, as Android does. */
    public void bindable(Class<? extends Service> serviceClass, Intent bindIntent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, serviceClass),
                service(serviceClass).onBind(bindIntent));
    }

    /** Delivers the services the app started and stopped since the last look. */
    @SuppressWarnings("unchecked")
    private void deliverServiceCalls() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(serviceClass);
                _services.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++_startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = _services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    /** The local server on the given data folder (null: the sample data), not yet the app. */
    public static AppDriver serve(Path data) throws Exception {
        return new AppDriver(new LocalServer((data != null ? data : LocalServer.SAMPLE_DATA).toAbsolutePath()).start());
    }

    /** A copy of the sample data with the given files (e.g. "config/14-registration.json") put in or replaced. */
    public static Path dataWith(String... fileAndContent) throws IOException {
        Path dir = Files.createTempDirectory("stubs-data");
        try (Stream<Path> files = Files.walk(LocalServer.SAMPLE_DATA)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve(LocalServer.SAMPLE_DATA.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
        for (int i = 0; i < fileAndContent.length; i += 2) {
            Files.writeString(dir.resolve(fileAndContent[i]), fileAndContent[i + 1]);
        }
        return dir;
    }

    /** Opens the app from its launcher, as a user does, and waits until its config is loaded or failed. */
    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public MainActivity launch(Intent launchIntent) {
        Application app = RuntimeEnvironment.getApplication();
        online(app);
        bindable(MediaService.class, new Intent(app, MediaService.class));
        bindable(DownloadService.class, new Intent(app, DownloadService.class));
        bindable(WallabyMediaBrowserService.class, new Intent(MediaBrowserService.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, WallabyMediaBrowserService.class)));
        Activity intro = Robolectric.buildActivity(IntroActivity.class, launchIntent).setup().get();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
        waitFor(() -> main.get()._appConfig != null || main.get().getSupportFragmentManager().findFragmentByTag("alert") != null, 10000);
        idle(300);
        return main.get();
    }

    /** The device is on a working Wi-Fi network, as a phone usually is. */
    private static void online(Application app) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main thread for a while, letting the background threads (network, players) answer. */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServiceCalls();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the device's clock run on by that much: the app's timers and delayed work that fall due run. */
    public void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle(50);
    }

    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServiceCalls();
            if (condition.getAsBoolean()) return true;
            sleep();
        }
        return false;
    }

    /** The texts the user sees on the activity's screen, top to bottom. */
    public List<String> texts() {
        return texts(main.get().getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The menu's entries, as its list shows them. */
    public List<String> menuItems() {
        ListView menu = main.get().findViewById(com.quavaren.wallaby.R.id.left_drawer);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            out.add(String.join(" ", texts(row)));
        }
        return out;
    }

    /** Taps the menu entry with that name. */
    public void openFromMenu(String name) {
        ListView menu = main.get().findViewById(com.quavaren.wallaby.R.id.left_drawer);
        List<String> items = menuItems();
        int position = -1;
        for (int i = 0; i < items.size() && position < 0; i++) {
            if (items.get(i).equalsIgnoreCase(name)) position = i;
        }
        if (position < 0) throw new IllegalArgumentException("no menu item " + name + " in " + items);
        AdapterView.OnItemClickListener listener = menu.getOnItemClickListener();
        listener.onItemClick(menu, menu.getAdapter().getView(position, null, menu), position, menu.getAdapter().getItemId(position));
        idle(500);
    }

    /** The screen as a PNG, laid out at a phone's size. */
    public void savePng(Path file) throws IOException {
        View root = main.get().getWindow().getDecorView();
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        server.stop();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
