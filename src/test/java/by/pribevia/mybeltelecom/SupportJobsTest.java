package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.data.LocalData;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.fcm.PusherSocket;
import by.pribevia.mybeltelecom.fragments.main.support.NewTicketFragment;
import by.pribevia.mybeltelecom.fragments.main.support.SupportChatFragment;
import by.pribevia.mybeltelecom.fragments.main.support.SupportFragment;

import com.pusher.client.channel.PrivateChannel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Support tickets and the ticket chat with answers pushed over the socket, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportJobsTest {
    @Rule
    public final AppHost.Process process = new AppHost.Process();

    /** The active and closed lists, a ticket's details, and a new ticket about one of the user's services. */
    @Test
    public void ticketListsDetailsAndNewTicket() throws Exception {
        MainActivity main = openSupport(launch("375291234567", "secret1").get());
        SupportFragment support = (SupportFragment) current(main);
        RecyclerView active = support.getPage1().requireView().findViewById(R.id.recyclerView);
        RecyclerView archive = support.getPage2().requireView().findViewById(R.id.recyclerView);
        View open = row(active, "Низкая скорость вечером");
        assertEquals("[Низкая скорость вечером, В работе, 1]", AppHost.texts(open).toString());
        assertEquals("[Перенос точки подключения, Закрыто]", AppHost.texts(row(archive, "Перенос точки подключения")).toString());
        AppHost.show(main, "support-1-lists");

        row(archive, "Перенос точки подключения").findViewById(R.id.cell).performClick();
        AppHost.waitFor("closed ticket's chat", () -> AppHost.texts(main).contains("Мастер выполнил перенос 12.11."));
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).containsAll(List.of("Перенос точки подключения", "12 ноября", "10 ноября")));
        main.onBackPressed();

        SupportFragment back = waitForSupport(main);
        tap(back.requireView().findViewById(R.id.bt_add_ticket));
        AppHost.waitFor("new ticket form", () -> current(main) instanceof NewTicketFragment);
        NewTicketFragment form = (NewTicketFragment) current(main);
        choose(form, "(170012300101)");
        ((EditText) form.requireView().findViewById(R.id.edt_title)).setText("Нет интернета");
        ((EditText) form.requireView().findViewById(R.id.edt_message)).setText("С утра не горит лампа PON.");
        AppHost.show(main, "support-2-new-ticket");
        waitSeconds(6); // the form drops a send that comes within 5 s of the one before (or of the phone's start)
        shadowOf(main).clickMenuItem(R.id.send);

        SupportFragment after = waitForSupport(main);
        RecyclerView list = after.getPage1().requireView().findViewById(R.id.recyclerView);
        View created = row(list, "Нет интернета");
        AppHost.show(main, "support-3-created");
        created.findViewById(R.id.cell).performClick();
        AppHost.waitFor("new ticket's chat", () -> AppHost.texts(main).contains("С утра не горит лампа PON."));
        // the ticket's first message carries the name of the service's tariff
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("Домашний 50"));
    }

    /** Empty fields are refused with the code's text; a ticket about a phone line without a service goes as "metal". */
    @Test
    public void emptyTicketIsRefusedAndMetalLineTicketIsSent() throws Exception {
        MainActivity main = openSupport(launch("375291234567", "secret1").get());
        tap(((SupportFragment) current(main)).requireView().findViewById(R.id.bt_add_ticket));
        AppHost.waitFor("new ticket form", () -> current(main) instanceof NewTicketFragment);
        NewTicketFragment form = (NewTicketFragment) current(main);
        waitSeconds(6);
        shadowOf(main).clickMenuItem(R.id.send);
        AppHost.waitFor("refusal", () -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals("Заполните все поля", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(current(main) instanceof NewTicketFragment);

        choose(form, "(80172223344)");
        ((EditText) form.requireView().findViewById(R.id.edt_title)).setText("Треск в трубке");
        ((EditText) form.requireView().findViewById(R.id.edt_message)).setText("На линии 80172223344 треск при разговоре.");
        waitSeconds(6);
        shadowOf(main).clickMenuItem(R.id.send);
        SupportFragment after = waitForSupport(main);
        row(after.getPage1().requireView().findViewById(R.id.recyclerView), "Треск в трубке");
    }

    /** On every third start of a user who has no contract, main offers to write to support by e-mail. */
    @Test
    public void writeUsDialogOpensTheMail() throws Exception {
        LocalData.INSTANCE.setCountSessionLaunch(3);
        MainActivity main = launch("375296660055", "secret5").get();
        waitSeconds(6);
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("write_us");
        assertNotNull("write-us dialog", dialog);
        dialog.requireView().findViewById(R.id.bt_write_us).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support@example.org?subject="));
        assertTrue(mail.getDataString(), mail.getDataString().contains("375296660055"));
        assertTrue(LocalData.INSTANCE.getNeverAskWriteUs());
    }

    /** A ticket's messages by day, the user's answer, and the support's reply pushed over the socket into the open chat. */
    @Test
    public void chatSendsAnswerAndShowsPushedReply() throws Exception {
        MainActivity main = openSupport(launch("375257770044", "secret4").get());
        RecyclerView active = ((SupportFragment) current(main)).getPage1().requireView().findViewById(R.id.recyclerView);
        row(active, "Обрывы соединения").findViewById(R.id.cell).performClick();
        SupportChatFragment chat = openChat(main, "Заменили порт на станции, проверьте, пожалуйста.");
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).containsAll(List.of("20 января", "Интернет пропадает каждые полчаса.", "09:30", "21 января", "11:15")));
        AppHost.show(main, "support-4-chat");

        send(main, chat, "Роутер перезагрузил, не помогло");
        AppHost.waitFor("support's reply", () -> AppHost.texts(main).stream().anyMatch(t -> t.contains("Здравствуйте, Алеся Петрова! Это Ирина Лазарь, обращение №503 «Обрывы соединения».")));
        List<String> shown = AppHost.texts(main);
        assertTrue(shown.toString(), shown.containsAll(List.of("Сегодня", "Роутер перезагрузил, не помогло")));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.endsWith("Сообщений в обращении: 3. Ответим подробнее в течение часа.")));
        AppHost.show(main, "support-5-reply");
        // the question of the same second stands above its answer
        assertTrue(top(main, "Роутер перезагрузил, не помогло") < top(main, "Сообщений в обращении: 3."));
    }

    /**
     * The socket is closed while the app is in the background and opened again when it comes back, so a
     * reply still reaches the open chat; a thank-you closes the ticket, which then moves to the closed list.
     */
    @Test
    public void socketReconnectsInForegroundAndThanksCloseTheTicket() throws Exception {
        ActivityController<MainActivity> controller = launch("375257770044", "secret4");
        MainActivity main = openSupport(controller.get());
        RecyclerView active = ((SupportFragment) current(main)).getPage1().requireView().findViewById(R.id.recyclerView);
        row(active, "Не приходит счёт").findViewById(R.id.cell).performClick();
        SupportChatFragment chat = openChat(main, "Отправили счёт повторно.");
        PrivateChannel before = userChannel();

        controller.pause().stop();
        waitSeconds(1); // the process counts as in the background a moment after its last activity stopped
        assertTrue(PusherSocket.INSTANCE.getInstance() == null);
        controller.start().resume();
        AppHost.waitFor("user channel subscribed again", () -> userChannel() != before && userChannel().isSubscribed());

        send(main, chat, "Спасибо, заработало");
        AppHost.waitFor("support's reply", () -> AppHost.texts(main).contains("Рады помочь! Закрываем обращение №504."));
        main.onBackPressed();
        SupportFragment support = waitForSupport(main);
        row(support.getPage2().requireView().findViewById(R.id.recyclerView), "Не приходит счёт");
        RecyclerView nowActive = support.getPage1().requireView().findViewById(R.id.recyclerView);
        row(nowActive, "Обрывы соединения");
        assertEquals(1, nowActive.getAdapter().getItemCount());
    }

    // ---- as the user goes ----

    /** The stored login's start (splash, then main) as the phone runs it: the splash finishes once main is up. */
    private static ActivityController<MainActivity> launch(String phone, String password) throws Exception {
        AppHost.storeToken(phone, password);
        UserStorage.getInstance(App.instance).setStockShowed(); // the promo was shown at an earlier start
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        AppHost.waitFor("main started", () -> shadowOf(splash.get()).peekNextStartedActivity() != null
                && MainActivity.class.getName().equals(shadowOf(splash.get()).peekNextStartedActivity().getComponent().getClassName()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        splash.pause().stop().destroy();
        return main;
    }

    private static MainActivity openSupport(MainActivity main) {
        main.getNavigationView().getMenu().performIdentifierAction(R.id.support, 0);
        waitForSupport(main);
        return main;
    }

    private static SupportFragment waitForSupport(MainActivity main) {
        AppHost.waitFor("support screen", () -> current(main) instanceof SupportFragment && current(main).getView() != null);
        return (SupportFragment) current(main);
    }

    private static SupportChatFragment openChat(MainActivity main, String message) {
        AppHost.waitFor("chat", () -> current(main) instanceof SupportChatFragment && AppHost.texts(main).contains(message));
        AppHost.waitFor("user channel subscribed", () -> userChannel() != null && userChannel().isSubscribed());
        return (SupportChatFragment) current(main);
    }

    private static void send(MainActivity main, SupportChatFragment chat, String message) {
        ((EditText) chat.requireView().findViewById(R.id.messageEdit)).setText(message);
        shadowOf(main).clickMenuItem(R.id.send);
        AppHost.waitFor("message sent", () -> AppHost.texts(main).contains(message));
    }

    /** Opens the form's service chooser and picks the row that shows the given text. */
    private static void choose(NewTicketFragment form, String text) {
        tap(form.requireView().findViewById(R.id.selectService));
        RecyclerView chooser = form.requireView().findViewById(R.id.recyclerView);
        row(chooser, text).performClick();
        AppHost.waitFor("form back", () -> chooser.getVisibility() != View.VISIBLE);
    }

    /** The list's row that shows the given text, scrolled to as the user would. */
    private static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        AppHost.waitFor("row " + text, () -> (found[0] = find(list, text)) != null);
        return found[0];
    }

    private static View find(RecyclerView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && AppHost.texts(holder.itemView).contains(text)) return holder.itemView;
        }
        return null;
    }

    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }


    /** Where on the screen the text that contains this one stands. */
    private static int top(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        found.get(0).getLocationInWindow(at);
        return at[1];
    }

    /** A tap a second after the last one: the app's safe-click buttons drop quicker ones (and the test's clock starts near 0). */
    private static void tap(View view) {
        waitSeconds(1);
        view.performClick();
    }

    private static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The private-user channel PusherSocket subscribed last. */
    private static PrivateChannel userChannel() {
        try {
            Field field = PusherSocket.class.getDeclaredField("channelUser");
            field.setAccessible(true);
            return (PrivateChannel) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
