/*
 * Runs the app's home-screen widget providers, their list services, configure screens, messaging
 * service and broadcast receivers under Robolectric, with the test acting as both launcher and
 * push channel. Widgets are created through ShadowAppWidgetManager, and list factories are found
 * by reading the RemoteViews a widget last set. Balance pushes go through pushBalance, which first
 * changes the contract on the server that AppHost holds and then delivers the matching message.
 * Background work is let run by idling the main looper, often inside AppHost.waitFor checks, and
 * sticky EventBus events show when a fetch has landed.
 */
package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.fcm.MBTFirebaseInstanceIdService;
import by.pribevia.mybeltelecom.fcm.MBTMessagingService;
import by.pribevia.mybeltelecom.rest.models.NewsItem;
import by.pribevia.mybeltelecom.rest.models.response.UpdateBalanceModel;
import by.pribevia.mybeltelecom.widgets.contracts.ContractRemoteViewsService;
import by.pribevia.mybeltelecom.widgets.contracts.ContractsAppWidget;
import by.pribevia.mybeltelecom.widgets.contracts.UpdateContractsEvent;
import by.pribevia.mybeltelecom.widgets.examole.ExAppWidget;
import by.pribevia.mybeltelecom.widgets.examole.ExAppWidgetConfigureActivity;
import by.pribevia.mybeltelecom.widgets.news.NewsAppWidget;
import by.pribevia.mybeltelecom.widgets.news.NewsRemoteViewsService;
import by.pribevia.mybeltelecom.widgets.news.UpdateNewsEvent;
import by.pribevia.mybeltelecom.widgets.single_contract.SingleAppWidget;
import by.pribevia.mybeltelecom.widgets.single_contract.SingleAppWidgetConfigureActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import standin.Server;

/** Home-screen widgets, push messages and receivers, driven by the calls their host makes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsPushJobsTest {
    @Rule
    public final AppHost.Process process = new AppHost.Process();

    /**
     * Application context used for system services and for the app-wide AppWidgetManager in every
     * test but the configure-screen one.
     */
    private final Context context = App.instance;

    @Test
    public void contractsWidgetListsTheUsersContractsWithBalances() throws Exception {
        // Called before the widget exists, because creating it on the next lines is what starts
        // the contract fetch.
        AppHost.storeToken("375291234567", "secret1");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Robolectric's createWidget binds a new id to the provider and calls its onUpdate, which
        // is what triggers the fetch.
        int id = shadowOf(manager).createWidget(ContractsAppWidget.class, R.layout.widget_contracts_app);
        // getStickyEvent stays null until an UpdateContractsEvent has been posted sticky, so this
        // marks the fetch as done.
        AppHost.waitFor("contracts fetched", () -> EventBus.getDefault().getStickyEvent(UpdateContractsEvent.class) != null);

        RemoteViewsService.RemoteViewsFactory factory = bindList(manager, id, ContractRemoteViewsService.class);
        // Five contracts are expected, and row 0 must show "Домашний 50" with 12 as the integer
        // part of its balance.
        assertEquals(5, factory.getCount());
        View row = factory.getViewAt(0).apply(context, new FrameLayout(context));
        assertEquals("Домашний 50", ((TextView) row.findViewById(R.id.subTitleWidget)).getText().toString());
        assertEquals("12", ((TextView) row.findViewById(R.id.balanceIntWidget)).getText().toString());

        // a balance pushed for the contract reaches its row
        pushBalance("1001", "-4.25");
        // One second of main-looper time lets work posted by the push run before the factory
        // reloads; without onDataSetChanged the factory would keep its old rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        factory.onDataSetChanged();
        View pushed = factory.getViewAt(0).apply(context, new FrameLayout(context));
        // The pushed "-4.25" is split across two views: "-4" in the integer view and "25" in the
        // fraction view.
        assertEquals("-4", ((TextView) pushed.findViewById(R.id.balanceIntWidget)).getText().toString());
        assertEquals("25", ((TextView) pushed.findViewById(R.id.balanceDoubleWidget)).getText().toString());
    }

    @Test
    public void newsWidgetListsTheNewsOfTheChosenTypes() throws Exception {
        // The THEMES set is edited in place, leaving only "news_filter_byfly", and no save call
        // follows, so the change reaches the widget only through this same set object.
        Set<String> themes = UserStorage.getInstance(context).getNewsFilter().get(UserStorage.THEMES);
        themes.clear();
        themes.add("news_filter_byfly");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(NewsAppWidget.class, R.layout.widget_news_app);
        // the widget fills its list five seconds after the news arrive
        AppHost.waitFor("news fetched", () -> {
            // Each check moves the main looper's clock on 500 ms, so a post delayed five seconds
            // runs after about ten checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return EventBus.getDefault().getStickyEvent(UpdateNewsEvent.class) != null;
        });
        RemoteViewsService.RemoteViewsFactory factory = bindList(manager, id, NewsRemoteViewsService.class);
        assertEquals("the stand-in's internet news", 4, factory.getCount());
        View row = factory.getViewAt(0).apply(context, new FrameLayout(context));
        // Only checks that the first row got a label, not its text.
        assertFalse(((TextView) row.findViewById(R.id.labelWidget)).getText().toString().isEmpty());
    }

    @Test
    public void singleWidgetShowsTheChosenContractAndItsSkinAndUpdatesItself() throws Exception {
        AppHost.storeToken("375291234567", "secret1");
        // Robolectric gives each context its own AppWidgetManager: the widget is placed through the configure screen's
        Intent configureIntent = new Intent();
        ActivityController<SingleAppWidgetConfigureActivity> controller =
                Robolectric.buildActivity(SingleAppWidgetConfigureActivity.class, configureIntent);
        // The manager comes from the activity's context, so the widget created here is the one the
        // configure screen can see.
        AppWidgetManager manager = AppWidgetManager.getInstance(controller.get());
        int id = shadowOf(manager).createWidget(SingleAppWidget.class, R.layout.widget_single_balance_app);
        // createWidget delivers only an update, so ENABLED is sent to the provider by hand; this
        // is the step that schedules the alarm checked next.
        shadowOf(manager).getAppWidgetProviderFor(id).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertNotNull("auto-update alarm", shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // The widget id is added only now that it exists, and before setup() starts the screen.
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        SingleAppWidgetConfigureActivity configure = controller.setup().get();
        RecyclerView contracts = configure.findViewById(R.id.rvContracts);
        // The list must hold six items before row 1 can be clicked.
        AppHost.waitFor("contracts listed", () -> contracts.getAdapter() != null && contracts.getAdapter().getItemCount() == 6);
        click(contracts, 1);
        // scrolled on and back, two rows shown: only the chosen contract is marked, and another choice moves the mark
        int rows = 2 * contracts.getChildAt(0).getHeight();
        for (int position : new int[] {5, 0}) {
            contracts.scrollToPosition(position);
            contracts.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rows, View.MeasureSpec.EXACTLY));
            contracts.layout(0, 0, 1000, rows);
        }
        // After the rebind only row 1, the one clicked, may show a checked radio button.
        assertEquals(List.of(false, true), List.of(checked(contracts, 0), checked(contracts, 1)));
        contracts.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(List.of(true, false), List.of(checked(contracts, 0), checked(contracts, 1)));
        // The final choice is contract row 1 with skin row 2, confirmed by the add button.
        click(contracts, 1);
        click(configure.findViewById(R.id.rvWidgetSkin), 2);
        configure.findViewById(R.id.bt_add_widget).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        controller.pause().stop().destroy(); // finished, as the system closes it: the app is in the background again

        // Each check idles 200 ms and reads the view the provider last set for this id.
        AppHost.waitFor("balance shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            TextView balance = shadowOf(manager).getViewFor(id).findViewById(R.id.txtWidgetBalanceSingle);
            return balance.getText().toString().startsWith("3");
        });

        // a balance pushed for the chosen contract is shown at once: the widget keeps the balance it shows. The push
        // updates through the application's manager: the same widget, bound there too
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, SingleAppWidget.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app counts as in the background a moment after its screen closed
        pushBalance("1002", "-4.25");
        AppHost.waitFor("pushed balance shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Reads the model the configure screen saved for this id; the balance must come back
            // as the same string "-4.25" that was pushed.
            return "-4.25".equals(SingleAppWidgetConfigureActivity.loadWidgetModelData(context, id).getBalanceContract());
        });
    }

    @Test
    public void exampleWidgetShowsTheTextItsConfigurationSaved() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(ExAppWidget.class, R.layout.ex_app_widget);
        ExAppWidgetConfigureActivity configure = Robolectric.buildActivity(ExAppWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((EditText) configure.findViewById(R.id.appwidget_text)).setText("Баланс");
        // Only this click lies between setting the text and reading it back from the widget's last
        // RemoteViews.
        configure.findViewById(R.id.add_button).performClick();
        assertEquals("Баланс", ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString());
    }

    @Test
    public void pushMessagesBecomeNotificationsOrEventsAndTheTokenReachesTheServer() throws Exception {
        // setupService creates the service and runs onCreate, so its notification channel exists
        // before the first message.
        MBTMessagingService service = Robolectric.setupService(MBTMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "news").addData("id", "301").build());
        // 234 is the notification id the news push is expected to be posted under.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(234);
        assertEquals("the channel the service creates", "my_channel_01", notification.getChannelId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The news id travels inside a NewsItem under the NEWS_SCREEN extra, so MainActivity can
        // open that item.
        assertEquals("301", ((NewsItem) open.getSerializableExtra("NEWS_SCREEN")).getId());

        // in the background a balance push is kept for the screens that show it
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "UpdateBalance")
                .addData("contract", "{\"id\":\"1001\",\"balance\":20.5}").build());
        // The balance must stay as a sticky event; 20.5 from the JSON is compared as a float with
        // a 0.001 tolerance.
        assertEquals(20.5f, EventBus.getDefault().getStickyEvent(UpdateBalanceModel.class).getBalance(), 0.001f);

        Server server = AppHost.server();
        // With no one signed in the token is registered for a guest, whose owner the server
        // records as "".
        MBTFirebaseInstanceIdService.setTokenToServer("fcm-token-guest", context);
        AppHost.waitFor("guest's token stored", () -> "".equals(server.deviceOwner("fcm-token-guest")));
        AppHost.storeToken("375291234567", "secret1");
        MBTFirebaseInstanceIdService.setTokenToServer("fcm-token-user", context);
        // Read after storeToken, so the id belongs to the signed-in user the second token must be
        // tied to.
        String userId = UserStorage.getInstance(context).getUserData().getId();
        AppHost.waitFor("user's token stored", () -> userId.equals(server.deviceOwner("fcm-token-user")));
    }

    @Test
    public void receiversRefreshTheWidgets() {
        ShadowApplication app = shadowOf((Application) context);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        context.sendBroadcast(new Intent("AUTO_UPDATE"));
        // Idling runs the receivers for both broadcasts before the sent intents are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> updated = new ArrayList<>();
        for (Intent sent : app.getBroadcastIntents()) {
            // getBroadcastIntents also returns the two broadcasts sent above; only widget update
            // intents are kept, by their class name relative to the package.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) updated.add(sent.getComponent().getShortClassName());
        }
        // containsAll lets extra or repeated updates pass; each of the three providers must be
        // updated at least once.
        assertTrue(updated.toString(), updated.containsAll(List.of(".widgets.contracts.ContractsAppWidget",
                ".widgets.news.NewsAppWidget", ".widgets.single_contract.SingleAppWidget")));
    }

    /** The contract's balance changes at the stand-in, which pushes it: the push as Firebase hands it to the app's messaging service. */
    private static void pushBalance(String contractId, String balance) throws Exception {
        // The lock on AppHost.standinState() is held while the contract changes, so other code
        // locking the same object sees the change whole.
        synchronized (AppHost.standinState()) {
            // A balance that is not a number fails here with NumberFormatException before any push
            // is sent.
            AppHost.standinContract(contractId).addProperty("balance", Double.parseDouble(balance));
        }
        // The balance goes into the JSON unquoted. For example, "1001" and "-4.25" give
        // {"id":"1001","balance":-4.25}, matching what the server now holds.
        Robolectric.setupService(MBTMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app").addData("type", "UpdateBalance")
                .addData("contract", "{\"id\":\"" + contractId + "\",\"balance\":" + balance + "}").build());
    }

    private static boolean checked(RecyclerView list, int position) {
        // The row must already be laid out; otherwise findViewHolderForAdapterPosition returns
        // null.
        return ((RadioButton) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.radioBt)).isChecked();
    }

    /** What the launcher does for a widget's list: binds its RemoteViewsService with the adapter intent the widget set. */
    private static void click(RecyclerView list, int position) {
        // A 1000 by 4000 pixel layout binds rows so the holder at position can be found and
        // clicked; before any layout the lookup gives null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private RemoteViewsService.RemoteViewsFactory bindList(AppWidgetManager manager, int id,
                                                           Class<? extends RemoteViewsService> service) throws Exception {
        // Reads ShadowAppWidgetManager's private map of widget info by id and, next, the
        // RemoteViews the provider last set.
        Object info = ((Map<?, ?>) field(ShadowAppWidgetManager.class, "widgetInfos").get(Shadow.extract(manager))).get(id);
        RemoteViews views = (RemoteViews) field(info.getClass(), "lastRemoteViews").get(info);
        // Each RemoteViews action is scanned for an Intent field whose component names the
        // service, such as the adapter intent a widget sets for its list.
        for (Object action : (List<?>) field(RemoteViews.class, "mActions").get(views)) {
            for (Field f : action.getClass().getDeclaredFields()) {
                if (f.getType() != Intent.class) continue;
                f.setAccessible(true);
                Intent intent = (Intent) f.get(action);
                if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                    RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(intent);
                    // onCreate then onDataSetChanged are called in this order before any getCount
                    // or getViewAt, as a host does.
                    factory.onCreate();
                    factory.onDataSetChanged();
                    return factory;
                }
            }
        }
        // Reached when no action held an intent for the service.
        throw new AssertionError("the widget set no list adapter");
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // getDeclaredField looks only at this class, not its superclasses, and setAccessible lets
        // private fields be read.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
