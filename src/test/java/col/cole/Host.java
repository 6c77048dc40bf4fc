package col.cole;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves undone: serves the app's URLs from ContentServer,
 * runs the services that the app starts or binds, and idles the loopers.
 */
public final class Host {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static ContentServer server;
    private static int startId;

    private Host() { }

    /** For each test: forgets the last one's services and static state; lets AudioCacheService be bound. */
    public static void setUp() throws Exception {
        services.clear();
        Audio587562_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        for (Field field : new Field[]{AudioCacheService.class.getDeclaredField("cacheMaps"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        if (server == null) {
            server = new ContentServer(new File("stubs/content"));
            server.useAsProxy();
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Starts the service as Android would, and waits for an IntentService to handle the intent. */
    public static void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = service(type.asSubclass(Service.class));
        services.get(type).withIntent(intent).startCommand(0, ++startId);
        if (service instanceof IntentService) {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
        }
    }

    /** Runs the started services and idles the main looper until none is left. */
    public static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a bind as a start too; the bind was answered in setUp
            if (!intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records the local broadcasts prefix + name, each as its name. */
    public static List<String> record(String prefix, String... names) {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        return broadcasts;
    }

    /** Answers the app's URLs from the pages given as path, body, path, body... while it runs. */
    public static void withPages(String[] pages, Callable<?> run) throws Exception {
        File root = Files.createTempDirectory("content").toFile();
        for (int i = 0; i < pages.length; i += 2) {
            File page = new File(root, pages[i]);
            page.getParentFile().mkdirs();
            Files.write(page.toPath(), pages[i + 1].getBytes("UTF-8"));
        }
        try (ContentServer pageServer = new ContentServer(root)) {
            pageServer.useAsProxy();
            run.call();
        } finally {
            server.useAsProxy();
        }
    }

    /** The texts that the views under root show, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) {
            texts.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    /** Runs as run() does until the condition holds, while background work goes on. */
    public static void runUntil(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
