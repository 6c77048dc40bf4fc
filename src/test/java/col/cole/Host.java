package col.cole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

    /**
     * For each test (Robolectric gives each a new application): forgets the last one's services
     * and static state, serves content, and lets AudioCacheService be bound.
     */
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
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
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
