package col.cole;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

import java.io.*;

/**
 * The start: opens each launcher screen, or the one that -Dscreen names, as the launcher does,
 * does the host's part, prints what the screen lists and writes target/screens/NAME.png.
 * Run by the README's start command; left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        String screen = System.getProperty("screen", "");
        Class<?>[] types = {Audio587562.class, SoundboardActivity.class, YouTubeActivity.class};
        String[] names = {"audio587562", "soundboard", "youtube"};
        for (int i = 0; i < types.length; i++) {
            if (screen.isEmpty() || screen.equals(names[i])) {
                show(names[i], types[i].asSubclass(Activity.class));
            }
        }
    }

    private static void show(String name, Class<? extends Activity> type) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), type);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View decor = activity.getWindow().getDecorView();
        Host.runUntil(() -> list(decor) != null && list(decor).getChildCount() > 0);
        System.out.println(name + ": " + String.join(" | ", Host.texts(list(decor))));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The screen's list: its first ListView or RecyclerView. */
    private static ViewGroup list(View view) {
        if (view instanceof ListView || view instanceof RecyclerView) {
            return (ViewGroup) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
