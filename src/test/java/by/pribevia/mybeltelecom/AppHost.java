package by.pribevia.mybeltelecom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.Server;

/** What the phone does for the app here: starts the server stand-in, launches activities, runs the main looper. */
public final class AppHost {
    private static Server server;

    private AppHost() {
    }

    /** Starts the stand-in once and points the app at it through the settings rest.NetworkConstants reads. */
    public static synchronized Server server() {
        if (server == null) {
            server = Server.start(0, 0);
            System.setProperty("mbt.baseUrl", "http://127.0.0.1:" + server.httpPort() + "/");
            System.setProperty("mbt.socketHost", "127.0.0.1");
            System.setProperty("mbt.socketPort", String.valueOf(server.socketPort()));
        }
        return server;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitFor(expected.getSimpleName() + " started", () -> peek(from) != null
                && expected.getName().equals(peek(from).getComponent().getClassName()));
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static Intent peek(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }

    /** The texts that the screen shows, in order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Prints the screen's texts and saves its picture as target/screens/NAME.png. */
    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ": " + texts(activity));
    }
}
