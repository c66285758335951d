// Plays the user and the device for the app's tests and runs: starts the local server, opens the app from its
// launcher, lets time pass, reads what the screen shows, taps menu items and saves the screen as a PNG; the device
// answers: permissions, location fixes, notification taps, the results of other apps (camera, gallery).
package com.quavaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.service.media.MediaBrowserService;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.audio.MpegAudioUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.quavaren.media.service.MediaService;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.IntroActivity;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    /** The main thread's clock moves on with the time that passes (delayed posts, animations, batched images). */
    private static final Duration TICK = Duration.ofMillis(20);
    public final LocalServer server;
    public ActivityController<MainActivity> main;
    private final Map<String, ServiceController<? extends Service>> _services = new HashMap<>();
    /** Every service start the app made, in order, as the service received it. */
    public final List<Intent> serviceStarts = new ArrayList<>();
    private int _startId;
    private long _clock = System.currentTimeMillis();

    private AppDriver(LocalServer server) {
        this.server = server;
        online(RuntimeEnvironment.getApplication());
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

    /** A media browser client (Android Auto) connects to the app's media browser service. */
    public MediaBrowserCompat connectMediaBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, WallabyMediaBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected, 5000);
        return browser;
    }

    /** The items that the media browser service lists under that id, as the client receives them. */
    public List<MediaBrowserCompat.MediaItem> browse(MediaBrowserCompat browser, String parentId) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        boolean[] loaded = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.addAll(items);
                loaded[0] = true;
            }
        });
        waitFor(() -> loaded[0], 10000);
        browser.unsubscribe(parentId);
        return children;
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
                serviceStarts.add(intent);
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

    /**
     * The local server on the given data folder (null: the sample data), not yet the app. The app's
     * process-wide state from an earlier test is dropped first, as a new process starts without it.
     */
    public static AppDriver serve(Path data) throws Exception {
        QuavaRenVolley._diskCache = null;
        QuavaRenVolley._imageCache = null;
        DeviceHttps.install();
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
        Activity intro = Robolectric.buildActivity(IntroActivity.class, launchIntent).setup().get();
        return start(shadowOf(intro).getNextStartedActivity());
    }

    /** Opens a link that Android hands to the app's main activity (its VIEW intent filter). */
    public MainActivity openLink(String link) {
        return start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)));
    }

    private MainActivity start(Intent mainIntent) {
        Application app = RuntimeEnvironment.getApplication();
        decodesAudio();
        bindable(MediaService.class, new Intent(app, MediaService.class));
        bindable(DownloadService.class, new Intent(app, DownloadService.class));
        bindable(WallabyMediaBrowserService.class, new Intent(MediaBrowserService.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, WallabyMediaBrowserService.class)));
        // The device: alarms go off as its clock runs on, its shared storage is mounted, it has a camera.
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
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
            step();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the device's clock run on: the delayed work of the main thread and the alarms that come due run in turn. */
    public void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle(50);
    }

    /** The device's next alarm goes off: its time has come. */
    public void fireNextAlarm() {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(100);
    }

    /** The user has given the app these permissions. */
    public void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The device's location provider reports a fix. */
    public void location(double latitude, double longitude) {
        Location location = new Location(LocationManager.FUSED_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries only a time, with no accuracy and no elapsed-realtime stamp, though a
        // device's fused fixes have both.
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        idle(100);
    }

    /** The user taps the app's notification with that id, or (action >= 0) one of its buttons. */
    public void tapNotification(int id, int action) throws PendingIntent.CanceledException {
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
        (action < 0 ? notification.contentIntent : notification.actions[action].actionIntent).send();
        idle(100);
    }

    /** The app that the main activity started for a result answers; returns what it was asked. */
    public Intent answer(int resultCode, Intent data) {
        ShadowActivity activity = shadowOf(main.get());
        Intent request = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(request, resultCode, data);
        idle(100);
        return request;
    }

    /** The camera app that the app asked for a picture takes it into the URI it was handed, then answers. */
    public Intent camera(Path picture) throws IOException {
        Intent request = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        Intent capture = request.hasExtra(Intent.EXTRA_INTENT) ? request.getParcelableExtra(Intent.EXTRA_INTENT) : request;
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver()
                .openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(picture, out);
        }
        return answer(Activity.RESULT_OK, null);
    }

    /** A picture or video in the device's gallery (the media store), as a content URI that the gallery hands out. */
    public Uri gallery(Path file, String type) {
        Uri uri = Uri.parse("content://media/external/" + type.substring(0, type.indexOf('/')) + "/media/" + file.getFileName());
        ContentProvider mediaStore = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri u) { return u.equals(uri) ? type : null; }
            // Queries answer null here, while a device's media store answers with a cursor of the
            // item's columns, such as its display name and size.
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ShadowContentResolver.registerProviderInternal(uri.getAuthority(), mediaStore);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** The fragment of that class that the main activity shows, at any depth. */
    public <T extends Fragment> T fragment(Class<T> type) {
        return find(main.get().getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
            sleep();
        }
        return false;
    }

    /**
     * The device's clock keeps pace with the real one (Robolectric's stands still unless told), and the main
     * thread runs what is due: the players' own threads, timed by that clock, go on. A view that polls by
     * posting itself again (a ticker's scroller) gets a bounded number of turns, not an endless loop.
     */
    private void step() {
        long now = System.currentTimeMillis();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, now - _clock)));
        _clock = now;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
        deliverServiceCalls();
    }

    /**
     * The device's audio decoders (Robolectric has none): MP3 and AAC frames in, PCM of their length out (silence),
     * so that ExoPlayer plays streams and files through MediaCodec and AudioTrack as on a phone.
     */
    public static void decodesAudio() {
        for (String mime : new String[] {MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_AAC}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            String name = "device.decoder." + mime;
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build()).build());
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(8192, 1152 * 2 * 2, new ShadowMediaCodec.CodecConfig.Codec() {
                int channels = 2;

                @Override
                public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                    channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
                }

                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    int samples = in.remaining() < 4 ? 0 : mime.equals(MimeTypes.AUDIO_MPEG)
                            ? MpegAudioUtil.parseMpegAudioFrameSampleCount(in.duplicate().order(ByteOrder.BIG_ENDIAN).getInt()) : 1024;
                    in.position(in.limit());
                    out.put(new byte[Math.max(0, samples) * channels * 2]);
                }
            }));
        }
    }

    /**
     * Lets the device's clock run ahead: delayed posts fall due, and the screen is drawn once (views that
     * scroll by drawing, as a ticker does, move on), then the main thread runs.
     */
    public void advanceClock(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        View root = main.get().getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        idle(0);
    }

    /** Play services makes the maps the screen waits for (see MapHost); the host of the last one made. */
    public MapHost readyMaps() throws ReflectiveOperationException {
        MapHost host = MapHost.answer(main.get().getSupportFragmentManager());
        idle(0);
        return host;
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
        // The click listener is called directly, so the list skips its checked state and click
        // sound, which a tap through performItemClick would set and play.
        listener.onItemClick(menu, menu.getAdapter().getView(position, null, menu), position, menu.getAdapter().getItemId(position));
        idle(500);
    }

    /** Taps the visible text, where the screen handles it: its list row, its button or the text itself. */
    public void tap(String text) {
        View view = find(main.get().getWindow().getDecorView(), text);
        if (view == null) throw new IllegalArgumentException("no " + text + " in " + texts());
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                break;
            }
        }
        idle(500);
    }

    /** A new listener signs up by e-mail on the sample's sign-in page (My Account), and is then signed in. */
    public void signUp(String email) {
        openFromMenu("My Account");
        for (int button : new int[] {com.quavaren.registration.R.id.logInEmailButton, com.quavaren.registration.R.id.registerEmailButton}) {
            main.get().findViewById(button).performClick();
            idle(300);
        }
        int[] fields = {com.quavaren.registration.R.id.registerEmailEditText, com.quavaren.registration.R.id.registerPasswordEditText,
                com.quavaren.registration.R.id.confirmPasswordEditText, com.quavaren.registration.R.id.firstNameEditText,
                com.quavaren.registration.R.id.lastNameEditText};
        String[] values = {email, "listen1", "listen1", "Sam", "Lee"};
        for (int i = 0; i < fields.length; i++) ((TextView) main.get().findViewById(fields[i])).setText(values[i]);
        main.get().findViewById(com.quavaren.registration.R.id.completeButton).performClick();
        if (!waitFor(() -> main.get().getRegistrationClient().isLoggedIn(), 5000)) throw new IllegalStateException("not signed in: " + texts());
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The screen as a PNG, laid out at the device's display size. */
    public void savePng(Path file) throws IOException {
        View root = main.get().getWindow().getDecorView();
        DisplayMetrics display = main.get().getResources().getDisplayMetrics();
        int width = display.widthPixels, height = display.heightPixels;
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
        // the app's process ends: its services go, and their players and threads with them
        for (ServiceController<? extends Service> service : _services.values()) service.get().onDestroy();
        server.stop();
    }

    private static void sleep() {
        try {
            Thread.sleep(TICK.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
