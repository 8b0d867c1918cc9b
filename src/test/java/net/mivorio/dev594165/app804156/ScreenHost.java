/*
 * Stands in for the device around the app in screen tests. The constructor points the temp dir at
 * the cache, mounts external storage, fakes the decoder, creates and binds every manifest service,
 * and starts a local HTTP server. Started service intents collect in Robolectric until deliver
 * hands each one to its service through a parcel and idles the main looper. await repeats that
 * until a condition holds, and launch builds a launcher screen and awaits its list and cache load.
 * Tests reach services through service, swap a bound-only one with renew, and must close the host
 * to free port 8080 and destroy the services.
 */
package net.mivorio.dev594165.app804156;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running the app under Robolectric, which a device does: one running instance
 * of each service the manifest declares, which gets the intents the app starts (through a parcel)
 * and answers its bindings; java.io.tmpdir at the app's cache directory; a decoder that knows
 * every data source as a track of TRACK_MILLIS, prepared at once; and on 127.0.0.1:8080, where
 * the arrays point, the remote files: any .m3u lists more.wav, any .wav is the bundled silence,
 * and /7.html is a stream's status.
 */
final class ScreenHost implements AutoCloseable {
    /**
     * 90 seconds, the length given to every data source.
     */
    static final int TRACK_MILLIS = 90000;
    /**
     * Served for every path that ends in neither .m3u nor .wav.
     */
    static final String STATUS_PAGE = "<html><body>3,1,7,100,2,128,Quiet song</body></html>";

    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    // What the decoder was given to play, in order
    final List<DataSource> dataSources = new ArrayList<>();
    /**
     * One controller per service the manifest declares, keyed by class name, the form in which an
     * intent's component names it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The binding intents: deliver skips them, and renew binds with them again.
     */
    private final List<Intent> binds = new ArrayList<>();
    /**
     * Counts up across all deliveries, so each startCommand gets a new start id, the first being
     * 1.
     */
    private int startId;

    ScreenHost() throws Exception {
        // Files the app creates through the temp dir land in its cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Called for each data source the decoder sees; recording it and answering with a 90 s
        // track means no track has to be registered beforehand.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            dataSources.add(source);
            return new MediaInfo(TRACK_MILLIS, 0);
        });
        // A file is known by where it starts, however often it is opened
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "file@" + offset);
        // GET_SERVICES fills the package info's services with the manifest's entries; each one is
        // created once here and lives until renew or close.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
            services.put(info.name, Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create());
        // Robolectric answers a binding by its intent: these are the ones the screens bind with
        binds.add(new Intent("net.mivorio.dev594165.app804156.audio.action.START", null, app, AudioService.class));
        binds.add(new Intent(app, AudioCacheService.class));
        binds.forEach(this::bind);
        server = serve();
        // Every path on the server is answered by answer.
        server.createContext("/", this::answer);
        server.start();
    }

    private void bind(Intent intent) {
        // The binder comes from the running instance, and registering it makes a later bindService
        // with an equal intent return that binder.
        IBinder binder = services.get(intent.getComponent().getClassName()).get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    // Other runs on this machine may hold the port for a moment
    private static HttpServer serve() throws Exception {
        // Tries up to 100 more times, 100 ms apart, about ten seconds in all, before passing the
        // BindException on.
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            } catch (BindException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith(".m3u")) {
            // The list names one relative entry, which resolves to another .wav on this server and
            // so is answered with the silence file too.
            body = "more.wav\n".getBytes("UTF-8");
        } else if (path.endsWith(".wav")) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Whatever .wav is requested, the bytes returned are those of the one bundled asset.
            try (InputStream in = app.getAssets().open("Audio322596/silence.wav")) {
                body = in.readAllBytes();
            }
        } else {
            body = STATUS_PAGE.getBytes("UTF-8");
        }
        // Every answer is a 200 with its exact length, so no path ever gets an error status.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The screens the manifest gives as launcher entries, in its order. */
    List<Class<? extends Activity>> launcherEntries() throws ClassNotFoundException {
        // setPackage keeps other apps' launcher entries out.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<Class<? extends Activity>> entries = new ArrayList<>();
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0))
            entries.add(Class.forName(entry.activityInfo.name).asSubclass(Activity.class));
        return entries;
    }

    /**
     * Starts the screen as the launcher does and waits until it shows its list and the cache has
     * loaded the screen's file, which replaces any record made before.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception {
        // setup takes the screen through create, start and resume, as a launch would.
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)).setup();
        // The cache file is named after the screen's class, so only the LOADED broadcast for that
        // screen's own file counts.
        String cacheFile = screen.getSimpleName() + "_cache.dat";
        await(() -> (rows(controller.get()).getAdapter() != null) && shadowOf(app).getBroadcastIntents().stream().anyMatch(
                intent -> "net.mivorio.dev594165.app804156.AudioCache.broadcast.LOADED".equals(intent.getAction())
                        && cacheFile.equals(intent.getStringExtra("net.mivorio.dev594165.app804156.extra.FILENAME"))));
        return controller;
    }

    static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The intent as a service receives it: written to a parcel and read back, as between processes. */
    static Intent throughParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy's extras are read with the test's class loader, which can load the app's own
        // parcelable classes.
        delivered.setExtrasClassLoader(ScreenHost.class.getClassLoader());
        return delivered;
    }

    /** Hands each started intent to its service, then runs what the main thread has queued. */
    void deliver() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once every start
        // made so far has been handed over, including any the services make meanwhile.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists a binding among the started intents too
            if (binds.stream().anyMatch(intent::filterEquals))
                continue;
            // startCommand calls onStartCommand with flags 0 and the next start id.
            services.get(intent.getComponent().getClassName()).withIntent(throughParcel(intent)).startCommand(0, ++startId);
        }
        // Idling afterwards runs whatever the started commands posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers until done holds, as the services' threads and the network take their time. */
    void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, 10 ms apart, which is about five seconds of sleeping on top of the
        // work itself.
        for (int i = 0; (i < 500) && !holds(done); i++) {
            deliver();
            Thread.sleep(10);
        }
        // A last delivery followed by the assertion makes a condition that never holds fail the
        // test instead of passing silently.
        deliver();
        assertTrue(holds(done));
    }

    /** A service's thread may broadcast while done reads Robolectric's list of broadcasts, so it reads again. */
    private static boolean holds(BooleanSupplier done) {
        while (true) {
            try {
                // A ConcurrentModificationException means a service thread broadcast during the
                // read; yielding gives that thread time to finish before the next read.
                return done.getAsBoolean();
            } catch (ConcurrentModificationException busy) {
                Thread.yield();
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // The cast is unchecked, and it holds because each map key is the name of the class built
        // under it.
        return (T) services.get(cls.getName()).get();
    }

    /**
     * A device's part for a service that is only bound: once no screen holds it, it is destroyed,
     * and the next binding gets a new instance.
     */
    <T extends Service> T renew(Class<T> cls) {
        // The old instance's onDestroy runs before the new one is created, as with an unbound
        // service on a device.
        services.get(cls.getName()).destroy();
        services.put(cls.getName(), Robolectric.buildService(cls).create());
        // Rebinding registers the new instance's binder for the same intents, so a screen that
        // binds again reaches it and not the destroyed instance.
        binds.stream().filter(intent -> intent.getComponent().getClassName().equals(cls.getName())).forEach(this::bind);
        return service(cls);
    }

    @Override
    public void close() {
        // stop(0) closes the server without waiting, freeing port 8080 for the next host.
        server.stop(0);
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }
}
