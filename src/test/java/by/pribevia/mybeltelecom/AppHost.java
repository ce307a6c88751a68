package by.pribevia.mybeltelecom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import by.pribevia.mybeltelecom.activities.ContractDetailsActivity;
import by.pribevia.mybeltelecom.data.LocalData;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.requests.LoginRequest;
import by.pribevia.mybeltelecom.widgets.single_contract.SingleAppWidget;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import by.pribevia.mybeltelecom.fcm.PusherSocket;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;

import com.pusher.client.channel.Channel;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import retrofit2.Retrofit;

import standin.Server;

/** What the phone does for the app here: starts the server stand-in, launches activities, runs the main looper. */
public final class AppHost {
    private static Server server;
    /** The activities that follow launched in this test, as the system keeps them until they are destroyed. */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the stand-in once and points the app at it through the settings rest.NetworkConstants reads. */
    public static synchronized Server server() throws Exception {
        if (server == null) {
            server = Server.start(0, 0);
            System.setProperty("mbt.baseUrl", "http://127.0.0.1:" + server.httpPort() + "/");
            System.setProperty("mbt.socketHost", "127.0.0.1");
            System.setProperty("mbt.socketPort", String.valueOf(server.socketPort()));
        }
        return server;
    }

    /**
     * One test is one run of the app's process: before it, the system's part of a process start (the
     * manifest's providers, which Robolectric doesn't create); after it, the process-wide state is dropped
     * as when the process dies, so the next test's App starts from nothing.
     */
    public static final class Process extends ExternalResource {
        @Override
        protected void before() throws Exception {
            server();
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
            Robolectric.setupContentProvider(FirebaseInitProvider.class);
        }

        @Override
        protected void after() {
            try {
                launched.clear();
                PusherSocket.INSTANCE.onDisconnect();
                reset(UserStorage.class, null, "instance", null);
                reset(App.class, null, "isVisible", false);
                reset(ContractDetailsActivity.ContractContainer.class, null, "instance", null);
                reset(EventBus.class, null, "defaultInstance", null);
                reset(SingleAppWidget.class, null, "eventSubscriber", null);
                reset(Class.forName("com.google.android.material.snackbar.SnackbarManager"), null, "snackbarManager", null);
                ((SharedPreferences) field(LocalData.class, "prefs").get(null)).edit().clear().commit();
                for (String cache : new String[] {"data", "layoutData", "authData", "cctv_service", "validationData"}) {
                    reset(LocalData.class, null, cache, null);
                }
                ((AtomicBoolean) field(Class.forName("androidx.lifecycle.LifecycleDispatcher"), "sInitialized").get(null)).set(false);
                Object owner = ProcessLifecycleOwner.get();
                reset(ProcessLifecycleOwner.class, owner, "mStartedCounter", 0);
                reset(ProcessLifecycleOwner.class, owner, "mResumedCounter", 0);
                reset(ProcessLifecycleOwner.class, owner, "mPauseSent", true);
                reset(ProcessLifecycleOwner.class, owner, "mStopSent", true);
                reset(ProcessLifecycleOwner.class, owner, "mRegistry", new LifecycleRegistry((LifecycleOwner) owner));
                FirebaseApp.clearInstancesForTest();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void reset(Class<?> owner, Object instance, String name, Object value) throws Exception {
        field(owner, name).set(instance, value);
    }

    /** Logs a seeded user in at the stand-in through the app's own client and stores the token, as LoginFragment does. */
    public static void storeToken(String phone, String password) throws Exception {
        String token = RestFactory.getInstance().getClient().login(new LoginRequest(phone, password, null)).execute().body().getAccess_token();
        UserStorage.getInstance(App.instance).setToken(token);
        // LoginFragment keeps the user too: PusherSocket names the private-user channel after its id
        UserStorage.getInstance(App.instance).saveUserData(RestFactory.getInstance().getClient().getSelfUserData().execute().body());
        LocalData.INSTANCE.firstLaunchLoaded();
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

    /**
     * Runs the main looper until the screen has settled: every request the app has sent is answered and its answer
     * handled, and so are the pushes that the stand-in sends a moment after an answer (and what they ask for).
     */
    public static void waitForAnswers() throws Exception {
        Dispatcher requests = requests();
        Object state = standinState();
        Method later = state.getClass().getDeclaredMethod("later", Runnable.class);
        later.setAccessible(true);
        do {
            waitFor("the app's requests answered", () -> requests.runningCallsCount() == 0 && requests.queuedCallsCount() == 0);
            CountDownLatch pushed = new CountDownLatch(1);
            later.invoke(state, (Runnable) pushed::countDown); // runs after the pushes already planned
            waitFor("the stand-in's pushes sent", () -> pushed.getCount() == 0);
            Thread.sleep(200); // their way over the socket
            shadowOf(Looper.getMainLooper()).idle();
        } while (requests.runningCallsCount() + requests.queuedCallsCount() > 0);
    }

    /** The app's requests under way (those its RestFactory sends). */
    public static Dispatcher requests() throws Exception {
        Object handler = Proxy.getInvocationHandler(RestFactory.getInstance().getClient());
        Field retrofit = handler.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        return ((OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory()).dispatcher();
    }

    /** The stand-in's data (its State), which tests read and change as the operator's side would; lock it while doing so. */
    public static Object standinState() throws Exception {
        return field(Server.class, "state").get(server());
    }

    /** The stand-in's record of the contract with this id. */
    public static JsonObject standinContract(String id) throws Exception {
        Object state = standinState();
        Method contract = state.getClass().getDeclaredMethod("contract", String.class);
        contract.setAccessible(true);
        return (JsonObject) contract.invoke(state, id);
    }

    /** Runs the main looper until the app's push channels (the token's and the user's) are subscribed at the stand-in. */
    public static void waitSubscribed() throws Exception {
        Field token = PusherSocket.class.getDeclaredField("channel"), user = PusherSocket.class.getDeclaredField("channelUser");
        token.setAccessible(true);
        user.setAccessible(true);
        waitFor("push channels subscribed", () -> {
            try {
                Channel a = (Channel) token.get(null), b = (Channel) user.get(null);
                return a != null && b != null && a.isSubscribed() && b.isSubscribed();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Launches the activity that the given one started last, as the system would: an activity launched here that has
     * finished meanwhile is paused, stopped and destroyed first, once the answers it waited for are in (its loading
     * dialog keeps a user on it until then).
     */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        waitFor(expected.getSimpleName() + " started", () -> peek(from) != null
                && expected.getName().equals(peek(from).getComponent().getClassName()));
        waitForAnswers();
        for (ActivityController<?> finished : new ArrayList<>(launched)) {
            if (finished.get().isFinishing()) {
                finished.pause().stop().destroy();
                launched.remove(finished);
            }
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** The controller that launched this activity, to take it through the lifecycle as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> launch : launched) if (launch.get() == activity) return (ActivityController<T>) launch;
        throw new AssertionError(activity + " was not launched through follow");
    }

    private static Intent peek(Activity from) {
        return shadowOf(from).peekNextStartedActivity();
    }

    /** The texts that the screen shows, in order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts that this view and the views in it show, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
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

    /** Lays the screen out at the display's size, as the phone does before it draws; returns its root. */
    public static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        return root;
    }

    /** Prints the screen's texts and saves its picture as target/screens/NAME.png. */
    public static void show(Activity activity, String name) throws Exception {
        View root = layout(activity);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ": " + texts(activity));
    }
}
