/*
 * Robolectric tests that drive the real contract screens by taps, typed text, touch events and
 * popup menus, then check both the bound list rows and the server-side records AppHost holds.
 * Every test enters through startMain, which stores a token and follows the splash screen to
 * MainActivity until the first row is bound. Helpers then look up fragments, rows, dialogs and
 * popup items by id or tag, and most lookups return null rather than throwing, so the polling
 * conditions in AppHost.waitFor can call them repeatedly. The server state is one object shared by
 * the whole run: each read or write here takes its monitor, and saveStandin and restoreStandin
 * snapshot the user, the contracts and the feed before each test and write them back into the same
 * objects afterwards.
 */
package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import by.pribevia.mybeltelecom.activities.ContractDetailsActivity;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.adapters.ContractsAdapter;
import by.pribevia.mybeltelecom.fragments.contract.add.AddContractByLoginFragment;
import by.pribevia.mybeltelecom.fragments.contract.add.AddContractByPhoneFragment;
import by.pribevia.mybeltelecom.fragments.contract.add.AddContractFragmentIms;
import by.pribevia.mybeltelecom.fragments.contract.add.AddContractInputCodeFragment;
import by.pribevia.mybeltelecom.fragments.main.ContractsFragment;
import by.pribevia.mybeltelecom.rest.ApiClient;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.Contract;
import by.pribevia.mybeltelecom.rest.models.requests.AddAccountRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ReorderContractRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The contract list (pages, balances, refresh, forced balance over the push socket, two-factor offer,
 * survey prompt), adding a contract by login or by phone, and rename / reorder / delete / contract password.
 * User 375291234567 is the seeded owner of contracts 1001-1006; 1008 (login) and 1009 (phone) are free to add.
 * The stand-in lives for the whole test run, so each test puts back what it changed there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContractsJobsTest {
    /**
     * Used both to store the login token in startMain and to pick the user record in standinUser,
     * which fails with an AssertionError if no record has this phone.
     */
    private static final String PHONE = "375291234567";

    /**
     * JUnit 4 only applies a rule held in a public field, so this field must stay public.
     */
    @Rule
    public final AppHost.Process process = new AppHost.Process();

    /**
     * Maps each live JSON object to a deep copy of it. Identity keys are needed because JsonObject
     * equals and hashCode compare content: two equal contracts would share one key, and a test
     * that edits a key would leave it under a stale hash.
     */
    private final Map<JsonObject, JsonObject> saved = new IdentityHashMap<>();
    /**
     * Holds only references to the feed entries, so a restore puts back which entries exist and in
     * what order. JUnit creates a new instance for each test method, so this list and the map
     * above start empty every time.
     */
    private final List<JsonObject> savedFeed = new ArrayList<>();

    @Test
    public void listShowsBalancesPageByPageWithTheTwoFactorOfferAndTheSurvey() throws Exception {
        // the server has both to offer: two-factor not yet offered, survey 5 not yet answered
        synchronized (AppHost.standinState()) {
            // Both removals run under the monitor that every other access to the server state in
            // this class also takes, and restoreStandin puts the two keys back after the test.
            standinUser().remove("_2fa_offered");
            standinUser().remove("_surveys_done");
        }
        MainActivity main = startMain();
        ContractsFragment fragment = contracts(main);
        // Only the alert is waited for; the survey dialog is read right after with no wait of its
        // own, so it must already be added by the time the alert shows.
        AppHost.waitFor("two-factor offer", () -> shownAlert() != null);
        AppHost.show(main, "contracts-1-list");

        DialogFragment survey = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("InfoFragmentDialog");
        assertTrue(AppHost.texts(survey.getDialog().getWindow().getDecorView()).contains("Пройдите короткий опрос"));
        // shownAlert skips the loading ProgressDialog, which is itself an AlertDialog, so this is
        // the two-factor alert.
        AlertDialog twoFactor = shownAlert();
        assertEquals("Двухфакторная защита", shadowOf(twoFactor).getTitle().toString());
        assertEquals("Включите вход по коду для защиты аккаунта", shadowOf(twoFactor).getMessage().toString());

        // page 1: five of the six contracts with their balances
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005"), ids(fragment.list));
        // Balances are shown with a comma as the decimal separator and two decimals; row 2 is
        // checked by its iron_no_deb marker rather than a balance.
        assertEquals("12,40", row(main, 0, R.id.balance));
        assertEquals("3,10", row(main, 1, R.id.balance));
        assertEquals(View.VISIBLE, rowView(main, 2, R.id.iron_no_deb).getVisibility());
        assertEquals("-2,75", row(main, 3, R.id.balance));
        assertEquals("Есть блокировка", row(main, 3, R.id.tvHasBlocking));

        // scrolling to the last row brings page 2, asked once while the user scrolls on before it comes
        synchronized (AppHost.standinState()) {
            // Holding the monitor keeps any other code that synchronizes on the same object
            // waiting while the list is scrolled to the last row and then nudged up and down. Both
            // scroll events therefore fire before that code can move on.
            list(main).scrollToPosition(4);
            AppHost.layout(main);
            list(main).scrollBy(0, -1);
            list(main).scrollBy(0, 1);
        }
        // Waiting for exactly six rows, followed by the exact id list below, means a second
        // request for page 2 would show up as a repeated 1006.
        AppHost.waitFor("page 2", () -> fragment.list.size() == 6);
        // The exact list is compared only after pending answers are in, so a late duplicate page
        // would still be caught.
        AppHost.waitForAnswers();
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1006"), ids(fragment.list));
        list(main).scrollToPosition(5);
        // scrollToPosition takes effect at the next layout pass, so the holder for row 5 is polled
        // until it is bound.
        AppHost.waitFor("last row", () -> list(main).findViewHolderForAdapterPosition(5) != null);
        AppHost.show(main, "contracts-2-page2");
        assertEquals("Офис", row(main, 5, R.id.title));
        // Contract 1006 carries an error, and its row shows the error text where the others show a
        // balance.
        assertEquals("Пароль договора 1700123006 изменён. Введите новый пароль.", row(main, 5, R.id.tv_error));
    }

    @Test
    public void pullToRefreshAndTheForcedBalanceShowTheServersState() throws Exception {
        MainActivity main = startMain();
        ContractsFragment fragment = contracts(main);
        AppHost.waitSubscribed();

        // another device put the TV contract first; pulling the list down shows it
        client().updateOrderSequence(new ReorderContractRequest(new ArrayList<>(Arrays.asList(1002, 1001, 1003, 1004, 1005, 1006)))).execute();
        // pull calls the refresh listener directly; no swipe gesture is simulated.
        pull(main.findViewById(by.pribevia.my.R.id.swipeLayout));
        AppHost.waitFor("refreshed list", () -> "Телевидение".equals(row(main, 0, R.id.title)));
        // The first page still holds five contracts, so 1006 stays out after the reorder.
        assertEquals(Arrays.asList("1002", "1001", "1003", "1004", "1005"), ids(fragment.list));

        // three days on, the server charges the fee when asked to refresh the balance; the new one comes by push.
        // No view of item_contract sends FORCE_UPDATE, so the list's listener is called as the adapter would.
        synchronized (AppHost.standinState()) {
            // The charge time is set three days and one minute back, in the yyyy-MM-dd HH:mm:ss
            // form, so it lies just past three days when the balance is asked for.
            AppHost.standinContract("1001").addProperty("_charged_at", LocalDateTime.now().minusDays(3).minusMinutes(1)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        // After the reorder, row 1 is contract 1001, so this captures 1001's balance before any
        // charge.
        String before = row(main, 1, R.id.balance);
        fragment.onCellClick(fragment.list.get(1), rowView(main, 1, R.id.cell), ContractsAdapter.FORCE_UPDATE);
        // The wait is on any change rather than on a fixed value, because the charged amount is
        // computed by the server.
        AppHost.waitFor("pushed balance", () -> !before.equals(row(main, 1, R.id.balance)));
        AppHost.show(main, "contracts-3-forced-balance");
        String charged;
        synchronized (AppHost.standinState()) {
            // The expected text is built from the server's number: %.2f, then a dot replaced by a
            // comma, so 9.4 becomes "9.40" and then "9,40". If the default locale already prints a
            // comma, the replace changes nothing.
            charged = String.format("%.2f", AppHost.standinContract("1001").get("balance").getAsDouble()).replace(".", ",");
        }
        assertEquals(charged, row(main, 1, R.id.balance));
        // Confirms the row really held the pre-charge balance of 1001 before the push.
        assertEquals("12,40", before);
    }

    @Test
    public void addsContractByLoginAfterAWrongPassword() throws Exception {
        MainActivity main = startMain();
        AppHost.waitSubscribed();
        // This button id comes from the other module's R class, by.pribevia.my.R, like the
        // container, list and swipe layout ids used here.
        main.findViewById(by.pribevia.my.R.id.btAddService).performClick();
        AppHost.waitFor("add screen", () -> visible(main) instanceof AddContractByLoginFragment);
        AppHost.show(main, "contracts-4-add-by-login");

        // a wrong password: the server's refusal comes by push and is shown with its subject
        sendLogin(main, "1700323008", "wrong");
        AppHost.waitFor("refusal", () -> AppHost.texts(main).contains("Договор не добавлен\nНеверный логин или пароль договора."));
        assertFalse(standinIds().contains("1008"));
        AppHost.show(main, "contracts-5-add-refused");
        // Dismisses the refusal dialog; the wait below then checks that the same add screen is
        // back with its login field enabled.
        confirm(main);
        // the screen stays for another try, its fields open again
        AppHost.waitFor("fields open again", () -> visible(main) instanceof AddContractByLoginFragment
                && visible(main).getView().findViewById(R.id.login).isEnabled());
        // The same login with its right password.
        sendLogin(main, "1700323008", "acc1008");
        // the push of the added contract closes the add screen and the list reloads
        AppHost.waitFor("list with the new contract", () -> visible(main) instanceof ContractsFragment && contracts(main).list.size() == 5
                && standinIds().contains("1008"));
        // Closes the info dialog that is still open from sendLogin.
        confirm(main);
        // Unlike the IMS and phone flows, adding by login does not restart MainActivity.
        assertFalse("the list stays open", main.isFinishing());
        list(main).scrollToPosition(4);
        // Seven rows are six seeded contracts plus 1008, and the new one is last, at index 6.
        AppHost.waitFor("page 2", () -> contracts(main).list.size() == 7);
        assertEquals("1008", contracts(main).list.get(6).getId());
        assertEquals("1700323008", contracts(main).list.get(6).getLogin());
    }

    @Test
    public void imsScreenAddsContractByLoginAndPassword() throws Exception {
        MainActivity main = startMain();
        // nothing in the app opens this screen; it is put where the other add screens go
        main.replaceFragment(by.pribevia.my.R.id.container, AddContractFragmentIms.newInstance(), true);
        AppHost.waitFor("ims screen", () -> visible(main) instanceof AddContractFragmentIms);
        View screen = visible(main).getView();
        View next = screen.findViewById(by.pribevia.my.R.id.next);
        // The Next button stays disabled until both the login and the password hold text.
        assertFalse(next.isEnabled());
        ((EditText) screen.findViewById(R.id.login)).setText("1700323008");
        ((EditText) screen.findViewById(R.id.pwd)).setText("acc1008");
        assertTrue(next.isEnabled());
        // The server-side record is checked separately below, after the info dialog has appeared.
        next.performClick();
        AppHost.waitFor("info dialog", () -> dialogTexts(main, "InfoFragmentDialog").contains("Договор добавляется. Это займёт немного времени"));
        AppHost.waitFor("contract added", () -> standinIds().contains("1008"));
        confirm(main);
        // Confirming the info dialog here restarts MainActivity instead of returning to the list.
        assertMainStartedAgain(main);
    }

    @Test
    public void addsContractByPhoneWithTheVoiceCode() throws Exception {
        MainActivity main = startMain();
        AppHost.waitSubscribed();
        main.findViewById(by.pribevia.my.R.id.btAddService).performClick();
        AppHost.waitFor("add screen", () -> visible(main) instanceof AddContractByLoginFragment);
        visible(main).getView().findViewById(R.id.withoutLogin).performClick();
        AppHost.waitFor("by phone", () -> visible(main) instanceof AddContractByPhoneFragment);
        View screen = visible(main).getView();
        View send = screen.findViewById(R.id.icon);
        EditText phone = screen.findViewById(by.pribevia.my.R.id.phoneEditText);
        EditText lastName = screen.findViewById(R.id.userSecondName);

        // a number whose holder has another last name: nothing to add
        phone.setText("162201122");
        lastName.setText("Иванов");
        assertTrue(send.isEnabled());
        send.performClick();
        AppHost.waitFor("not found", () -> AppHost.texts(main).contains("Договор не найден"));
        // After "not found" the phone field is emptied, which is why the number is typed again
        // below.
        assertEquals("", phone.getText().toString());

        phone.setText("162201122");
        lastName.setText("Козлов");
        send.performClick();
        AppHost.waitFor("code screen", () -> visible(main) instanceof AddContractInputCodeFragment);
        AppHost.show(main, "contracts-6-voice-code");
        EditText code = visible(main).getView().findViewById(R.id.code);
        // The code is looked up by the number as the server received it, with "80" in front of the
        // nine digits typed.
        String spoken = AppHost.server().lastCode("80162201122");
        // The wrong code is picked so it surely differs from the spoken one: "1111" if the real
        // code is "0000", otherwise "0000". No button is pressed, so typing the code alone submits
        // it.
        code.setText(spoken.equals("0000") ? "1111" : "0000");
        AppHost.waitFor("wrong code", () -> AppHost.texts(main).contains("Неверный код"));
        assertFalse(standinIds().contains("1009"));

        code.setText(spoken);
        AppHost.waitFor("info dialog", () -> dialogTexts(main, "InfoFragmentDialog").contains("Договор добавляется. Это займёт немного времени"));
        // Checked without a wait, because the info dialog only appears after the server has added
        // the contract.
        assertTrue(standinIds().contains("1009"));
        confirm(main);
        assertMainStartedAgain(main);
    }

    @Test
    public void renamesContractFromItsDetails() throws Exception {
        MainActivity main = startMain();
        // A tap on the cell opens ContractDetailsActivity, and AppHost.follow returns the started
        // activity.
        rowView(main, 0, R.id.cell).performClick();
        ContractDetailsActivity details = AppHost.follow(main, ContractDetailsActivity.class);
        TextView title = details.findViewById(R.id.titleContract);
        AppHost.waitFor("details", () -> "Петров Иван Иванович".equals(title.getText().toString()));

        // The settings menu item opens a popup, and clickPopupItem picks the rename entry from it.
        shadowOf(details).clickMenuItem(R.id.menu_settings);
        clickPopupItem(R.id.item_rename);
        DialogFragment rename = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("RenameContractFragmentDialog");
        AppHost.waitFor("rename dialog", () -> rename.getDialog() != null && rename.getDialog().isShowing());
        EditText input = rename.getDialog().findViewById(R.id.input);
        assertEquals("Петров Иван Иванович", input.getText().toString());
        // an empty name is refused on the spot
        input.setText("");
        rename.getDialog().findViewById(R.id.ok).performClick();
        // The refusal shows as a toast and the dialog stays open, so nothing is sent for an empty
        // name.
        assertEquals("Введите корректные данные", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.getDialog().isShowing());

        input.setText("Дача");
        rename.getDialog().findViewById(R.id.ok).performClick();
        AppHost.waitFor("new title", () -> "Дача".equals(title.getText().toString()));
        synchronized (AppHost.standinState()) {
            // The new name is stored on the server under contract_name, and not only in the title.
            assertEquals("Дача", AppHost.standinContract("1001").get("contract_name").getAsString());
        }

        // back on the list the row has the new name
        details.onBackPressed();
        // Leaving the details screen sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Robolectric does not pass the result back by itself, so it is handed to MainActivity
        // here; that is what makes the list reload.
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        AppHost.waitFor("renamed row", () -> "Дача".equals(row(main, 0, R.id.title)));
    }

    @Test
    public void draggedOrderIsSentAndKept() throws Exception {
        MainActivity main = startMain();
        ContractsFragment fragment = contracts(main);
        // press and hold the first contract, move it down past the second, let go
        RecyclerView list = list(main);
        // A point 20 px below the top of the first cell and halfway across is where the press
        // starts.
        View cell = list.findViewHolderForAdapterPosition(0).itemView;
        float x = cell.getWidth() / 2f, y = cell.getTop() + 20;
        long t = SystemClock.uptimeMillis();
        // The sequence is down, long press, three moves and up. The moves reach 0.4, 0.8 and 1.1
        // cell heights, so the last one lies past the second cell. For a 100 px cell, the finger
        // ends 110 px lower.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cell.performLongClick();
        for (float step : new float[] {0.4f, 0.8f, 1.1f}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + step * cell.getHeight(), 0));
            // The main looper is idled after each move so work posted by the list runs before the
            // next event.
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 1.1f * cell.getHeight(), 0));
        // Order is read from the user's _contracts array on the server, which is where the sent
        // order is kept.
        AppHost.waitFor("order sent", () -> standinIds().get(0).equals("1002"));
        AppHost.show(main, "contracts-7-reordered");
        assertEquals(Arrays.asList("1002", "1001", "1003", "1004", "1005"), ids(fragment.list));
        assertEquals("Телевидение", row(main, 0, R.id.title));
        assertEquals("Петров Иван Иванович", row(main, 1, R.id.title));
        // the server keeps it: the list as it loads next time
        assertEquals(Arrays.asList("1002", "1001", "1003", "1004", "1005"), ids(client().getContracts(0).execute().body().getData()));
    }

    @Test
    public void deletesContractOnlyAfterConfirming() throws Exception {
        // a seventh contract, added earlier from another device
        AppHost.storeToken(PHONE, "secret1");
        client().addContracts(new AddAccountRequest("1700323008", "acc1008")).execute();
        AppHost.waitFor("added", () -> standinIds().contains("1008"));
        MainActivity main = startMain();
        AppHost.waitSubscribed();
        // Scrolling to row 4, the last of page 1, makes the list load page 2.
        list(main).scrollToPosition(4);
        AppHost.waitFor("page 2", () -> contracts(main).list.size() == 7);
        list(main).scrollToPosition(6);
        AppHost.waitFor("last row", () -> list(main).findViewHolderForAdapterPosition(6) != null);

        // cancelling the question keeps the contract
        rowView(main, 6, R.id.icSettings).performClick();
        clickPopupItem(R.id.item_delete);
        AppHost.waitFor("question", () -> dialogTexts(main, "InfoFragmentDialog").contains("Удалить договор из списка?"));
        assertTrue(dialogTexts(main, "InfoFragmentDialog").contains("Удаление договора"));
        DialogFragment question = dialog(main, "InfoFragmentDialog");
        // Cancel removes the dialog fragment, which the wait below checks through isAdded.
        question.getDialog().findViewById(R.id.cancel).performClick();
        AppHost.waitFor("question closed", () -> !question.isAdded());
        assertTrue(standinIds().contains("1008"));
        assertEquals("1008", contracts(main).list.get(6).getId());

        SystemClock.sleep(600); // the list takes no second tap within half a second
        rowView(main, 6, R.id.icSettings).performClick();
        clickPopupItem(R.id.item_delete);
        // confirm presses OK on the delete question, which sends the deletion.
        confirm(main);
        AppHost.waitFor("deleted", () -> AppHost.texts(main).contains("Договор удалён"));
        assertFalse(standinIds().contains("1008"));
        assertFalse(ids(contracts(main).list).contains("1008"));
    }

    @Test
    public void contractPasswordClearsTheContractsError() throws Exception {
        MainActivity main = startMain();
        AppHost.waitSubscribed();
        list(main).scrollToPosition(4);
        AppHost.waitFor("page 2", () -> contracts(main).list.size() == 6);
        list(main).scrollToPosition(5);
        AppHost.waitFor("last row", () -> list(main).findViewHolderForAdapterPosition(5) != null);
        // The seeded contract 1006 has an error, so its error layout is visible before any
        // password is sent.
        assertEquals(View.VISIBLE, rowView(main, 5, R.id.layoutError).getVisibility());

        // the contract's password was changed elsewhere: a tap asks for it instead of opening the contract
        rowView(main, 5, R.id.cell).performClick();
        AppHost.waitFor("password dialog", () -> dialog(main, "PasswordDialog") != null);
        // nothing is sent without a password
        dialogButton(main, "PasswordDialog", R.id.ok).performClick();
        assertTrue(dialog(main, "PasswordDialog").getDialog().isShowing());
        ((EditText) dialog(main, "PasswordDialog").getDialog().findViewById(R.id.input)).setText("wrong1");
        dialogButton(main, "PasswordDialog", R.id.ok).performClick();
        // The server's refusal is shown with its own English text.
        AppHost.waitFor("refused", () -> AppHost.texts(main).contains("Wrong contract password."));

        SystemClock.sleep(600); // the list takes no second tap within half a second
        rowView(main, 5, R.id.cell).performClick();
        AppHost.waitFor("password dialog", () -> dialog(main, "PasswordDialog") != null);
        ((EditText) dialog(main, "PasswordDialog").getDialog().findViewById(R.id.input)).setText("new1006");
        // With the right password the contract comes back by push without its error.
        dialogButton(main, "PasswordDialog", R.id.ok).performClick();
        // the pushed contract has no error any more: the row shows its balance again
        AppHost.waitFor("error cleared", () -> rowView(main, 5, R.id.layoutError).getVisibility() != View.VISIBLE);
        assertNull(contracts(main).list.get(5).getError());
        // 1006's balance replaces the error once the pushed contract has no error.
        assertEquals("50,00", row(main, 5, R.id.balance));
        AppHost.show(main, "contracts-8-password-sent");
    }

    // ---- the app ----

    private static MainActivity startMain() throws Exception {
        // Each start stores the same token, so a test never depends on whether an earlier step
        // left one.
        AppHost.storeToken(PHONE, "secret1");
        // setup() runs the splash screen through create, start and resume; follow then returns the
        // MainActivity it starts.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = AppHost.follow(splash, MainActivity.class);
        // The wait ends only when the fragment exists, holds contracts and has row 0 bound, so
        // callers can read rows at once.
        AppHost.waitFor("contracts listed", () -> contracts(main) != null && !contracts(main).list.isEmpty()
                && list(main).findViewHolderForAdapterPosition(0) != null);
        return main;
    }

    private static ApiClient client() {
        // The app's own client instance from RestFactory, so direct calls go through the same
        // setup as the app's requests.
        return RestFactory.getInstance().getClient();
    }

    private static ContractsFragment contracts(MainActivity main) {
        // All fragments are scanned rather than the container, so the list fragment is found even
        // while an add screen sits in the container; the result is null if none is added.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ContractsFragment) return (ContractsFragment) f;
        return null;
    }

    private static Fragment visible(MainActivity main) {
        // Whatever fragment currently fills the container, which is how the tests tell which add
        // screen is showing.
        return main.getSupportFragmentManager().findFragmentById(by.pribevia.my.R.id.container);
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(by.pribevia.my.R.id.recyclerView);
    }

    private static View rowView(MainActivity main, int position, int id) {
        RecyclerView.ViewHolder holder = list(main).findViewHolderForAdapterPosition(position);
        // Null when the row is not bound, so wait conditions can poll rows that are not yet laid
        // out.
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    private static String row(MainActivity main, int position, int id) {
        View view = rowView(main, position, id);
        // Null for an unbound row keeps conditions such as "Дача".equals(row(...)) false instead
        // of throwing.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static List<String> ids(List<Contract> list) {
        List<String> out = new ArrayList<>();
        for (Contract c : list) out.add(c.getId());
        return out;
    }

    private static void sendLogin(MainActivity main, String login, String password) {
        // The fields and the send icon are looked up in whichever add screen is in the container.
        View screen = visible(main).getView();
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.pwd)).setText(password);
        screen.findViewById(R.id.icon).performClick();
        // The info dialog only shows that the request went out; the server's answer comes later by
        // push.
        AppHost.waitFor("info dialog", () -> dialogTexts(main, "InfoFragmentDialog").contains("Договор добавляется. Это займёт немного времени"));
    }

    /** The user pulls the list down. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // mListener is a private field of SwipeRefreshLayout, read by reflection; onRefresh is
        // called without setting the refreshing state.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static DialogFragment dialog(MainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Null if the tag is missing, the fragment is not a DialogFragment, or its Dialog is not
        // created yet, so callers can poll it.
        return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null ? (DialogFragment) f : null;
    }

    private static List<String> dialogTexts(MainActivity main, String tag) {
        DialogFragment d = dialog(main, tag);
        // An empty list when the dialog is absent, so contains checks in waits are simply false.
        return d == null ? new ArrayList<>() : AppHost.texts(d.getDialog().getWindow().getDecorView());
    }

    private static View dialogButton(MainActivity main, String tag, int id) {
        // Assumes the dialog is present; callers wait for it first.
        return dialog(main, tag).getDialog().findViewById(id);
    }

    /** OK in the app's info dialog. */
    private static void confirm(MainActivity main) {
        DialogFragment info = dialog(main, "InfoFragmentDialog");
        info.getDialog().findViewById(R.id.ok).performClick();
        // The wait also ends when the activity is finishing, because in the IMS and phone flows OK
        // restarts MainActivity and the fragment may stay added.
        AppHost.waitFor("dialog closed", () -> !info.isAdded() || main.isFinishing());
    }

    /** The main screen was started anew in place of this one. */
    private static void assertMainStartedAgain(MainActivity main) {
        // Relies on confirm having let the OK click finish this activity.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The alert on the screen, beside the loading dialog (also an AlertDialog). */
    private static AlertDialog shownAlert() {
        // Returns the first dialog that is an AlertDialog, is not a ProgressDialog and is showing;
        // null if none matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        return null;
    }

    /** Taps the item of the popup menu on screen. */
    private static void clickPopupItem(int itemId) {
        // Only the most recent popup window is searched, so the popup must have been opened just
        // before.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = find(content, ListView.class);
        // Menu items are matched by id through the adapter; each adapter item is a MenuItem.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // The row view is built through the adapter so the click carries a real view,
                // position and id; the looper is then idled so the click's work runs before
                // returning.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item in the popup has the wanted id.
        throw new AssertionError("no such popup item");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking the view itself before its children, and returning the first match
        // or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    // ---- the stand-in's state (shared by all test classes of the run) ----

    @Before
    public void saveStandin() throws Exception {
        // Taken under the monitor so no other access that takes it sees or changes the state
        // mid-copy.
        synchronized (AppHost.standinState()) {
            // Keys are the live objects the server keeps, and values are deep copies that later
            // edits cannot reach.
            saved.put(standinUser(), standinUser().deepCopy());
            for (JsonObject c : standinList("contracts")) saved.put(c, c.deepCopy());
            // Only references are copied, so this records the feed's members and their order.
            savedFeed.addAll(standinList("feed"));
        }
    }

    @After
    public void restoreStandin() throws Exception {
        synchronized (AppHost.standinState()) {
            // Each live object is emptied and refilled from its copy, so every reference the
            // server holds to it stays valid.
            for (Entry<JsonObject, JsonObject> e : saved.entrySet()) {
                // The keys are copied into a list first, because removing while iterating the live
                // key set would break the iteration.
                for (String key : new ArrayList<>(e.getKey().keySet())) e.getKey().remove(key);
                // Keys a test added are gone after the clear above, and every saved key is added
                // back.
                for (Entry<String, JsonElement> kv : e.getValue().entrySet()) e.getKey().add(kv.getKey(), kv.getValue());
            }
            // The feed list itself is kept and only its contents are replaced by the saved
            // entries.
            standinList("feed").clear();
            standinList("feed").addAll(savedFeed);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<JsonObject> standinList(String name) throws Exception {
        // The lists are private fields of the state object, read by reflection; getDeclaredField
        // sees only fields declared on that exact class.
        Object st = AppHost.standinState();
        Field f = st.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (List<JsonObject>) f.get(st);
    }

    private static JsonObject standinUser() throws Exception {
        // Matched on the string form of each user's phone field.
        for (JsonObject u : standinList("users")) if (PHONE.equals(u.get("phone").getAsString())) return u;
        throw new AssertionError("no user " + PHONE);
    }

    /** The user's contract ids in the stand-in, in the user's order. */
    private static List<String> standinIds() {
        // Checked exceptions from reflection are wrapped in AssertionError, so this helper can be
        // called in wait conditions and assertions without throws clauses.
        try {
            synchronized (AppHost.standinState()) {
                List<String> out = new ArrayList<>();
                // The order of the _contracts array is the user's order, which is what the drag
                // and reorder checks rely on.
                for (JsonElement e : (JsonArray) standinUser().get("_contracts")) out.add(e.getAsString());
                return out;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
