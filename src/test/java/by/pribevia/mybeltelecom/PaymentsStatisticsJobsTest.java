/*
 * Drives the payment-history, card-payment and statistics screens under Robolectric the way a user
 * would. Each test starts from SplashActivity with a stored token, then walks the drawer, lists,
 * dialogs and follow-up activities. Every step waits through AppHost.waitFor until the expected
 * fragment, rows or snackbar are there, so no assertion reads a view that is not laid out yet. The
 * helpers share one pattern: find the fragment in R.id.container, or by tag for dialogs, wait for
 * its view, then read its texts. Statistics and payment results arrive by push, so startMain
 * returns only after AppHost.waitSubscribed.
 */
package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import by.pribevia.my.R;
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.activities.PaymentCardDetailsActivity;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog;
import by.pribevia.mybeltelecom.fragments.contract.payment.TypesPaymentFragment;
import by.pribevia.mybeltelecom.fragments.main.ContractsFragment;
import by.pribevia.mybeltelecom.fragments.main.payments.PaymentContractsFragment;
import by.pribevia.mybeltelecom.fragments.main.payments.PaymentContractsTypeFragment;
import by.pribevia.mybeltelecom.fragments.main.payments.PaymentFragment;
import by.pribevia.mybeltelecom.fragments.main.statistics.StatisticsContractsFragment;
import by.pribevia.mybeltelecom.fragments.main.statistics.StatisticsFragment;
import by.pribevia.mybeltelecom.fragments.main.statistics.StatisticsPage1Fragment;
import by.pribevia.mybeltelecom.fragments.main.statistics.StatisticsPage2Fragment;
import by.pribevia.mybeltelecom.fragments.main.statistics.StatisticsPeriodFragment;
import by.pribevia.mybeltelecom.fragments.main.statistics.email.EmailInputFragment;
import by.pribevia.mybeltelecom.fragments.main.statistics.email.StatisticsEmailFragment;
import by.pribevia.mybeltelecom.rest.models.Contract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonArray;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.galterix.sdk.AssistResult;
import ru.galterix.sdk.storage.AssistTransaction;

/** Payments and statistics, reached from the main screen's drawer as the user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentsStatisticsJobsTest {
    /**
     * JUnit applies this rule around every test method of the class.
     */
    @Rule
    public final AppHost.Process process = new AppHost.Process();

    @Test
    public void paymentHistoryByContractAndPaymentType() throws Exception {
        MainActivity main = startMain(USER, PASSWORD);
        // performIdentifierAction runs the drawer item's action directly, so no drawer has to be
        // opened and tapped first.
        main.getNavigationView().getMenu().performIdentifierAction(R.id.payments, 0);
        PaymentFragment payments = shown(main, PaymentFragment.class);
        RecyclerView list = payments.getView().findViewById(R.id.recyclerView);
        // The first history holds exactly two payments. Waiting for both rows keeps getChildAt(0)
        // and getChildAt(1) from returning null.
        AppHost.waitFor("history", () -> list.getAdapter() != null && list.getChildCount() == 2);
        AppHost.show(main, "payments-1-history");
        // containsAll is used instead of equals because each row carries more texts than the ones
        // checked.
        assertTrue(AppHost.texts(list.getChildAt(0)).containsAll(List.of("Домашний 50", "170012300", "assist", "30.00 руб.")));
        assertTrue(AppHost.texts(list.getChildAt(1)).containsAll(List.of("erip", "25.00 руб.")));

        // the contract chooser: a contract without payments
        payments.getView().findViewById(R.id.cnstr_contract).performClick();
        // The chooser replaces PaymentFragment in the container. list() waits until its rows exist
        // so that row() has something to scan.
        RecyclerView rows = list(shown(main, PaymentContractsFragment.class), R.id.rv_contracts);
        // row() matches when one TextView of the row holds exactly this bracketed login, not just
        // a part of it.
        row(rows, "(iptv1002)").findViewById(R.id.cnstrItem).performClick();
        PaymentFragment one = shown(main, PaymentFragment.class);
        // A contract without payments shows emptyText instead of rows, so the wait watches its
        // visibility rather than a child count.
        AppHost.waitFor("history of 1002", () -> one.getView().findViewById(R.id.emptyText).getVisibility() == View.VISIBLE);
        assertEquals("Базовый (iptv1002)", text(one.getView(), R.id.txtNumber));

        // the payment type "all payments" asks for a contract again and loads that contract's payments
        one.getView().findViewById(R.id.lnr_type_payments).performClick();
        RecyclerView types = list(shown(main, PaymentContractsTypeFragment.class), R.id.rv_type_contracts);
        // Only the first text of each of the first two rows is compared, which fixes the order of
        // the two payment types.
        assertEquals(List.of("Мои платежи", "Все платежи"), List.of(AppHost.texts(types.getChildAt(0)).get(0), AppHost.texts(types.getChildAt(1)).get(0)));
        // Picking the second type goes through the contract chooser again before the history
        // reloads with that type.
        types.getChildAt(1).findViewById(R.id.cell).performClick();
        row(list(shown(main, PaymentContractsFragment.class), R.id.rv_contracts), "(170012300101)").findViewById(R.id.cnstrItem).performClick();
        PaymentFragment all = shown(main, PaymentFragment.class);
        RecyclerView allList = all.getView().findViewById(R.id.recyclerView);
        AppHost.waitFor("all payments of 1001", () -> allList.getAdapter() != null && allList.getChildCount() == 2);
        assertEquals("Все платежи", text(all.getView(), R.id.txtTypePayment));
        assertEquals("Петров Иван Иванович", text(all.getView(), R.id.txt_contract_name));

        // a payment of the history is repeated: the contract's payment screen opens with its sum
        allList.getChildAt(0).findViewById(R.id.cell).performClick();
        // A tap on a history row opens an InfoFragmentDialog, found under its simple class name as
        // tag. Its ok button then leads on to ContractDetailsActivity.
        InfoFragmentDialog repeat = dialog(main, InfoFragmentDialog.class);
        repeat.getView().findViewById(R.id.ok).performClick();
        ContractDetailsActivity details = AppHost.follow(main, ContractDetailsActivity.class);
        TypesPaymentFragment pay = paymentScreen(details);
        // The repeated payment's sum reaches the input as a plain decimal: the 30.00 of the list
        // becomes 30.0 here.
        assertEquals("30.0", text(pay.getView(), R.id.inputSum));
    }

    @Test
    public void cardPaymentEndsUnpaidAndTheHistoryOpensFromIt() throws Exception {
        // openCardPayment logs in afresh and opens the wallet tab, so the sum field holds the
        // contract's prefilled amount.
        TypesPaymentFragment pay = openCardPayment("1700123001");
        ContractDetailsActivity details = (ContractDetailsActivity) pay.getActivity();
        assertEquals("25.0", text(pay.getView(), R.id.inputSum));
        pay.getView().findViewById(R.id.btnPay).performClick();
        // Polling for any non-empty snackbar, rather than its exact wording, catches the payment's
        // end whatever message it carries.
        AppHost.waitFor("the payment's end", () -> !snackbar(details).isEmpty());
        AppHost.show(details, "payments-2-cancelled");
        assertEquals("Отменен", snackbar(details));
        // A null next activity shows that the ended payment opened nothing further, so the screen
        // stays on the contract details.
        assertEquals(null, shadowOf(details).getNextStartedActivity());

        pay.getView().findViewById(R.id.tvPaymentHistory).performClick();
        // The history link leaves ContractDetailsActivity for MainActivity, which opens
        // PaymentFragment already set to this contract.
        MainActivity main = AppHost.follow(details, MainActivity.class);
        PaymentFragment history = shown(main, PaymentFragment.class);
        RecyclerView list = history.getView().findViewById(R.id.recyclerView);
        AppHost.waitFor("history of 1001", () -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("Домашний 50 (170012300)", text(history.getView(), R.id.txtNumber));
    }

    @Test
    public void approvedCardPaymentShowsTheResultPushedToItsDetails() throws Exception {
        TypesPaymentFragment pay = openCardPayment("1700123001");
        ContractDetailsActivity details = (ContractDetailsActivity) pay.getActivity();
        ((EditText) pay.getView().findViewById(R.id.inputSum)).setText("12.5");
        pay.getView().findViewById(R.id.btnPay).performClick();
        AppHost.waitFor("the payment page's answer", () -> !snackbar(details).isEmpty());
        // the card service approves the order the stand-in placed: its answer, as the payment SDK hands it to the screen
        pay.onFinished(details, new AssistTransaction(lastOrderNumber("1001"), new AssistResult(AssistResult.OrderState.APPROVED)));
        // Handling the approval starts PaymentCardDetailsActivity from the contract details.
        PaymentCardDetailsActivity card = AppHost.follow(details, PaymentCardDetailsActivity.class);
        assertEquals("Оплачен", snackbar(details));
        // the spinner turns until the order's result is pushed to the screen
        AppHost.waitFor("the pushed result", () -> card.findViewById(R.id.icon).getAnimation() == null);
        AppHost.show(card, "payments-3-card-details");
        assertEquals("Статус : Отклонён", text(card.getWindow().getDecorView(), R.id.status));
        // The amount is shown with two decimals and no space before the currency: the typed 12.5
        // becomes 12.50.
        assertEquals("12.50руб.", text(card.getWindow().getDecorView(), R.id.amount));
        assertEquals("170012300101", text(card.getWindow().getDecorView(), R.id.service));
        // Continue leaves the card details for MainActivity.
        card.findViewById(R.id.btContinue).performClick();
        AppHost.follow(card, MainActivity.class);
    }

    @Test
    public void cardPaymentSumRules() throws Exception {
        TypesPaymentFragment pay = openCardPayment("1700123001");
        ContractDetailsActivity details = (ContractDetailsActivity) pay.getActivity();
        EditText sum = pay.getView().findViewById(R.id.inputSum);
        View btnPay = pay.getView().findViewById(R.id.btnPay);

        // A sum over the 199,99 limit is refused as soon as it is typed, with a toast and a
        // disabled pay button. No tap is needed.
        sum.setText("250");
        assertEquals("Сумма не больше 199,99 BYN", ShadowToast.getTextOfLatestToast());
        assertFalse(btnPay.isEnabled());

        // Zero is refused only when the pay button is tapped, with a check-your-data snackbar.
        sum.setText("0");
        btnPay.performClick();
        AppHost.waitFor("zero refused", () -> snackbar(details).equals("Проверьте введённые данные"));

        // Two seconds of clock pass so the pay button's one-second tap guard no longer drops the
        // next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 0.05 is above zero but still refused on the tap, with its own snackbar message.
        sum.setText("0.05");
        btnPay.performClick();
        AppHost.waitFor("small sum refused", () -> snackbar(details).equals("Сумма слишком мала"));
        // None of the refused sums started another activity.
        assertEquals(null, shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void statisticsOfAContractForAPeriod() throws Exception {
        MainActivity main = startMain(USER, PASSWORD);
        main.getNavigationView().getMenu().performIdentifierAction(R.id.statistics, 0);
        // page1 returns only when the first page is neither loading nor waiting for a push and its
        // cell list has more than one row.
        StatisticsPage1Fragment page1 = page1(shown(main, StatisticsFragment.class));
        AppHost.show(main, "statistics-1-report");
        List<String> cells = AppHost.texts(page1.getView().findViewById(R.id.rvCell));
        assertEquals(List.of("Петров Иван Иванович", "Домашний 50 (170012300101)"), cells.subList(0, 2));
        List<String> traffic = AppHost.texts(page1.getView().findViewById(R.id.rvTraffic));
        // The traffic texts alternate value and label, so the labels sit at indexes 1, 3, 5 and 7.
        // The total's value is at index 0, which is why the unit check reads that index.
        assertEquals(List.of("Всего трафика", "Входящий трафик", "Исходящий трафик", "Время в сети"),
                List.of(traffic.get(1), traffic.get(3), traffic.get(5), traffic.get(7)));
        assertTrue(traffic.get(0), traffic.get(0).endsWith(" МБ"));

        StatisticsFragment stats = shown(main, StatisticsFragment.class);
        ((ViewPager) stats.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        StatisticsPage2Fragment page2 = (StatisticsPage2Fragment) stats.getAdapter().getItem(1);
        AppHost.waitFor("details", () -> page2.getView() != null && ((RecyclerView) page2.getView().findViewById(R.id.rvDetailing)).getChildCount() > 0);
        assertEquals("Начало", AppHost.texts(((RecyclerView) page2.getView().findViewById(R.id.rvDetailing)).getChildAt(0)).get(0));

        // the period picker: the month before
        ((RecyclerView) page1.getView().findViewById(R.id.rvCell)).getChildAt(1).performClick();
        RecyclerView months = list(shown(main, StatisticsPeriodFragment.class), R.id.recyclerView);
        // The second month row is the month before. Its label is kept so later headers can be
        // compared with it.
        String month = AppHost.texts(months.getChildAt(1)).get(0);
        months.getChildAt(1).performClick();
        StatisticsPage1Fragment before = page1(shown(main, StatisticsFragment.class));
        // After the pick, the chosen month's label is the third header cell.
        assertEquals(month, AppHost.texts(before.getView().findViewById(R.id.rvCell)).get(2));
        assertTrue(AppHost.texts(before.getView().findViewById(R.id.rvTraffic)).contains("Всего трафика"));

        // the contract chooser: a phone line shows its calls for the same month
        ((RecyclerView) before.getView().findViewById(R.id.rvCell)).getChildAt(0).performClick();
        RecyclerView lines = list(shown(main, StatisticsContractsFragment.class), R.id.recyclerView);
        // A contract chosen here keeps the month picked before, which the next header check relies
        // on.
        row(lines, "(80177751234)").performClick();
        StatisticsPage1Fragment phone = page1(shown(main, StatisticsFragment.class));
        AppHost.show(main, "statistics-2-phone");
        List<String> phoneCells = AppHost.texts(phone.getView().findViewById(R.id.rvCell));
        assertEquals(List.of("Петрова Мария", "Городской безлимит (80177751234)", month), phoneCells.subList(0, 3));
        // A phone line fills rvTrafficPhone instead of rvTraffic. Its index 1 is the sum label and
        // index 2 that sum in minutes.
        List<String> calls = AppHost.texts(phone.getView().findViewById(R.id.rvTrafficPhone));
        assertEquals("Сумма", calls.get(1));
        assertTrue(calls.toString(), calls.get(2).endsWith(" мин"));
    }

    @Test
    public void statisticsComeWhenTheUserReturnsWhileTheyLoad() throws Exception {
        MainActivity main = startMain(USER, PASSWORD);
        main.getNavigationView().getMenu().performIdentifierAction(R.id.statistics, 0);
        StatisticsFragment stats = shown(main, StatisticsFragment.class);
        // isWaitPush turns true once the statistics are asked for and the fragment waits for the
        // push that they are ready.
        AppHost.waitFor("statistics asked", stats::isWaitPush);
        // the user leaves the app and comes back before the stand-in pushes that they are ready
        synchronized (AppHost.standinState()) {
            AppHost.controller(main).pause().stop().restart().start().resume();
        }
        // The test passes only if page1 still sees the statistics once the activity is resumed.
        page1(stats);
    }

    @Test
    public void emailReportScreenIsRecreated() throws Exception {
        MainActivity main = startMain(USER, PASSWORD);
        emailScreen(main);
        // the phone is turned: the system recreates the screen from its saved state
        MainActivity turned = AppHost.controller(main).recreate().get();
        shown(turned, ContractsFragment.class);
    }

    @Test
    public void statisticsSentByEmail() throws Exception {
        MainActivity main = startMain(USER, PASSWORD);
        StatisticsEmailFragment email = emailScreen(main);
        AppHost.show(main, "statistics-3-email");
        RecyclerView cells = email.getView().findViewById(R.id.rvCellEmail);
        // The third cell is the e-mail entry, holding its label and the user's current address.
        assertEquals(List.of("Добавить e-mail", "ivan@example.by"), AppHost.texts(cells.getChildAt(2)));

        // the report is for the month before
        cells.getChildAt(1).performClick();
        RecyclerView months = list(shown(main, StatisticsPeriodFragment.class), R.id.recyclerView);
        String month = AppHost.texts(months.getChildAt(1)).get(0);
        months.getChildAt(1).performClick();
        StatisticsEmailFragment report = shown(main, StatisticsEmailFragment.class);
        RecyclerView reportCells = report.getView().findViewById(R.id.rvCellEmail);
        // The report screen is rebuilt after the pick, so all three cells must be laid out again
        // before index 1 is read.
        AppHost.waitFor("cells", () -> reportCells.getChildCount() == 3);
        assertEquals(month, AppHost.texts(reportCells.getChildAt(1)).get(0));
        // tvOrder sends the report for the chosen contract and month, and a snackbar confirms it.
        report.getView().findViewById(R.id.tvOrder).performClick();
        AppHost.waitFor("sent", () -> !snackbar(main).isEmpty());
        assertEquals("Отчёт отправлен на e-mail", snackbar(main));

        // back on the statistics of the same contract and month
        StatisticsPage1Fragment page1 = page1(shown(main, StatisticsFragment.class));
        // After sending, the container shows StatisticsFragment again with exactly three cells:
        // name, contract and the chosen month.
        assertEquals(List.of("Петров Иван Иванович", "Домашний 50 (170012300101)", month), AppHost.texts(page1.getView().findViewById(R.id.rvCell)));
    }

    @Test
    public void emailEntryWhenTheUserHasNone() throws Exception {
        // This seeded user has no address, so the e-mail cell shows an input prompt and tvOrder is
        // disabled.
        MainActivity main = startMain(NO_EMAIL_USER, NO_EMAIL_PASSWORD);
        main.getNavigationView().getMenu().performIdentifierAction(R.id.statistics, 0);
        page1(shown(main, StatisticsFragment.class));
        shadowOf(main).clickMenuItem(R.id.email);
        StatisticsEmailFragment email = shown(main, StatisticsEmailFragment.class);
        RecyclerView cells = email.getView().findViewById(R.id.rvCellEmail);
        AppHost.waitFor("cells", () -> cells.getChildCount() == 3);
        assertEquals(List.of("Добавить e-mail", "Введите e-mail"), AppHost.texts(cells.getChildAt(2)));
        assertFalse(email.getView().findViewById(R.id.tvOrder).isEnabled());

        cells.getChildAt(2).performClick();
        EmailInputFragment input = shown(main, EmailInputFragment.class);
        EditText field = input.getView().findViewById(R.id.etEmail);
        View save = input.getView().findViewById(R.id.tvSave);
        // Save stays disabled while the domain has no dot and becomes enabled once the top-level
        // part is typed.
        field.setText("alesya@example");
        assertFalse(save.isEnabled());
        field.setText("alesya@example.by");
        assertTrue(save.isEnabled());
        save.performClick();
        AppHost.waitFor("saved", () -> !snackbar(main).isEmpty());
        // The snackbar holds two lines separated by a newline, and both are compared.
        assertEquals("Проверьте почту\nМы отправили письмо для подтверждения адреса", snackbar(main));

        // back on the report: the new address waits for its confirmation, so nothing can be ordered yet
        StatisticsEmailFragment again = shown(main, StatisticsEmailFragment.class);
        RecyclerView cells2 = again.getView().findViewById(R.id.rvCellEmail);
        AppHost.waitFor("cells", () -> cells2.getChildCount() == 3);
        AppHost.show(main, "statistics-4-pending-email");
        assertEquals(List.of("Добавить e-mail (не подтверждён)", "alesya@example.by"), AppHost.texts(cells2.getChildAt(2)));
        assertFalse(again.getView().findViewById(R.id.tvOrder).isEnabled());
    }

    @Test
    public void contractWithoutRecordsHasNoReportToSend() throws Exception {
        MainActivity main = startMain(USER, PASSWORD);
        main.getNavigationView().getMenu().performIdentifierAction(R.id.statistics, 0);
        StatisticsPage1Fragment page1 = page1(shown(main, StatisticsFragment.class));
        ((RecyclerView) page1.getView().findViewById(R.id.rvCell)).getChildAt(0).performClick();
        row(list(shown(main, StatisticsContractsFragment.class), R.id.recyclerView), "(cam1005)").performClick();
        StatisticsPage1Fragment camera = page1(shown(main, StatisticsFragment.class));
        AppHost.show(main, "statistics-5-no-records");
        // A contract without records shows tvNoData1 in place of the report.
        assertEquals(View.VISIBLE, camera.getView().findViewById(R.id.tvNoData1).getVisibility());
        assertEquals("Нет данных", text(camera.getView(), R.id.tvNoData1));
        // The e-mail item has no effect on an empty report. After the wait with a constant true,
        // the container still holds StatisticsFragment.
        shadowOf(main).clickMenuItem(R.id.email);
        AppHost.waitFor("menu", () -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StatisticsFragment);

        // the contract and month stay choosable on the empty report
        ((RecyclerView) camera.getView().findViewById(R.id.rvCell)).getChildAt(0).performClick();
        // Choosing a contract with records from the empty report hides tvNoData1 again and shows
        // traffic.
        row(list(shown(main, StatisticsContractsFragment.class), R.id.recyclerView), "(170012300101)").performClick();
        StatisticsPage1Fragment internet = page1(shown(main, StatisticsFragment.class));
        assertEquals(View.GONE, internet.getView().findViewById(R.id.tvNoData1).getVisibility());
        assertTrue(AppHost.texts(internet.getView().findViewById(R.id.rvTraffic)).contains("Всего трафика"));
    }

    // ---- helpers ----

    private static final String USER = "375291234567", PASSWORD = "secret1";
    /** The seeded user without an e-mail address (holds contract 1001 as well). */
    private static final String NO_EMAIL_USER = "375257770044", NO_EMAIL_PASSWORD = "secret4";

    private static MainActivity startMain(String phone, String password) throws Exception {
        // A token is stored for these credentials before SplashActivity starts, so the splash
        // screen leads straight to MainActivity.
        AppHost.storeToken(phone, password);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = AppHost.follow(splash, MainActivity.class);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The contract list must have at least one item before callers look for rows in it.
        AppHost.waitFor("contracts listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        AppHost.waitSubscribed(); // statistics and payment results come by push
        return main;
    }

    /** Opens the contract with this login from the list, then its card payment (the wallet tab). */
    private static TypesPaymentFragment openCardPayment(String login) throws Exception {
        MainActivity main = startMain(USER, PASSWORD);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        boolean tapped = false;
        // RecyclerView lays out only visible rows, so each position is scrolled to first. A
        // position with no holder yet gives a null cell and is skipped. The loop ends at the first
        // cell whose tagged Contract has this login.
        for (int i = 0; i < list.getAdapter().getItemCount() && !tapped; i++) {
            list.scrollToPosition(i);
            AppHost.waitFor("row " + i, () -> true);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View cell = holder == null ? null : holder.itemView.findViewById(R.id.cell);
            if (cell != null && cell.getTag() instanceof Contract && login.equals(((Contract) cell.getTag()).getLogin())) {
                cell.performClick();
                tapped = true;
            }
        }
        // If no listed contract has the login, the test fails here and names that login.
        assertTrue("contract " + login + " not listed", tapped);
        ContractDetailsActivity details = AppHost.follow(main, ContractDetailsActivity.class);
        // The wallet tab puts TypesPaymentFragment into container_payment, which paymentScreen
        // waits on.
        details.findViewById(R.id.tab_wallet).performClick();
        TypesPaymentFragment pay = paymentScreen(details);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pay button drops taps within a second of the last (the test's clock starts near 0)
        return pay;
    }

    /** The number of the newest card-payment order that the stand-in placed for the contract. */
    private static String lastOrderNumber(String contractId) throws Exception {
        // The server's JSON record of the contract keeps its orders in _orders, and the newest is
        // taken as the last element. An empty array fails with an index error.
        JsonArray orders = AppHost.standinContract(contractId).getAsJsonArray("_orders");
        return orders.get(orders.size() - 1).getAsJsonObject().get("ordernumber").getAsString();
    }

    private static TypesPaymentFragment paymentScreen(ContractDetailsActivity details) {
        // This waits on container_payment, not on the main container, until it holds a
        // TypesPaymentFragment whose view exists.
        AppHost.waitFor("payment screen", () -> details.getSupportFragmentManager().findFragmentById(R.id.container_payment) instanceof TypesPaymentFragment
                && details.getSupportFragmentManager().findFragmentById(R.id.container_payment).getView() != null);
        return (TypesPaymentFragment) details.getSupportFragmentManager().findFragmentById(R.id.container_payment);
    }

    /** The statistics' e-mail report screen, opened from the statistics menu. */
    private static StatisticsEmailFragment emailScreen(MainActivity main) {
        main.getNavigationView().getMenu().performIdentifierAction(R.id.statistics, 0);
        page1(shown(main, StatisticsFragment.class));
        shadowOf(main).clickMenuItem(R.id.email);
        return shown(main, StatisticsEmailFragment.class);
    }

    /** The first page of the statistics once the stand-in's answer for the chosen contract and month is shown. */
    private static StatisticsPage1Fragment page1(StatisticsFragment stats) {
        // All the conditions must hold together, so a header that is only partly filled, or one
        // from a superseded load, is never read.
        AppHost.waitFor("statistics", () -> stats.getAdapter() != null && !stats.isWaitPush()
                && !((StatisticsPage1Fragment) stats.getAdapter().getItem(0)).isLoading()
                && stats.getAdapter().getItem(0).getView() != null
                && ((RecyclerView) stats.getAdapter().getItem(0).getView().findViewById(R.id.rvCell)).getChildCount() > 1);
        return (StatisticsPage1Fragment) stats.getAdapter().getItem(0);
    }

    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // The fragment must be resumed as well as have a view, so one still being moved in by a
        // transaction is not returned.
        AppHost.waitFor(type.getSimpleName(), () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            return type.isInstance(f) && f.getView() != null && f.isResumed();
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    private static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        // Dialogs are looked up by a tag equal to the class's simple name, so this works only for
        // dialogs shown under that tag.
        AppHost.waitFor(type.getSimpleName(), () -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()))
                && activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()).getView() != null);
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** The fragment's list once its rows are laid out. */
    private static RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = fragment.getView().findViewById(id);
        // An empty list never meets this condition, so a screen without rows cannot pass through
        // here.
        AppHost.waitFor("rows", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** The shown row of the list whose texts contain this text. */
    private static View row(RecyclerView list, String text) {
        // Only rows that are laid out are searched, so a matching row scrolled out of view is not
        // found. The AssertionError then names the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text);
    }

    private static String text(View root, int id) {
        // String.valueOf turns a null text into the string null instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The text of the newest snackbar on the screen, "" without one. */
    private static String snackbar(FragmentActivity activity) {
        // Every snackbar_text view under the decor view is collected in layout order, and the last
        // one counts as the newest. None found gives the empty string.
        List<TextView> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), R.id.snackbar_text, found);
        return found.isEmpty() ? "" : String.valueOf(found.get(found.size() - 1).getText());
    }

    private static void find(View view, int id, List<TextView> out) {
        // A view is added before its children are visited, which keeps the list in depth-first
        // layout order.
        if (view.getId() == id && view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, out);
        }
    }
}
