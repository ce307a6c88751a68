/*
 * Robolectric tests that drive the app's contract screens through their views and check the
 * results both on screen and on the server. Each test opens a contract with openContract, which
 * logs in on its first call in a test and taps the contract's row in the main list. The tests then
 * click views found by their text, answer dialogs and read the server's state again through the
 * RestFactory client. Helpers wait for server answers with AppHost.waitForAnswers and advance the
 * main looper, because the app drops taps that come too close together. The field main holds the
 * main screen between calls within one test.
 */
package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.activities.ContractDetailsActivity;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.activities.WotActivity;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.fragments.contract.base.AppBaseFragment;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.Application;
import by.pribevia.mybeltelecom.rest.models.ApplicationOptions;
import by.pribevia.mybeltelecom.rest.models.Contract;
import by.pribevia.mybeltelecom.rest.models.requests.ExtraTariffs;
import by.pribevia.mybeltelecom.rest.models.requests.PromisePaymentRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** One contract, opened from the contract list as the user taps it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContractJobsTest {
    /**
     * A JUnit rule, so JUnit wraps every test method with it; what it sets up is done in
     * AppHost.Process.
     */
    @Rule
    public final AppHost.Process process = new AppHost.Process();

    /**
     * Null until startApp sets it. JUnit builds a new instance for each test, so every test's
     * first openContract logs in again, and later calls in the same test reuse this screen.
     */
    private MainActivity main;

    /**
     * Checks the header values, the connected services group, the info screen from the menu, and a
     * phone line's bill rows.
     */
    @Test
    public void detailsShowBalanceTariffServicesAndBills() throws Exception {
        ContractDetailsActivity details = openContract("1700123001");
        // The balance as the header shows it: two decimals, and a dot turned into a comma, so 12.4
        // becomes "12.40" and then "12,40".
        String balance = String.format("%.2f", contract("1001").getBalance()).replace(".", ",");
        List<String> header = AppHost.texts(details);
        // containsAll needs each value to be the whole text of some view. The list is printed if
        // the check fails.
        assertTrue(header.toString(), header.containsAll(List.of("Петров Иван Иванович", "Домашний 50", balance, "25.0 BYN")));

        // the connected services open under their group; the static address shows its data on a tap
        click(details, "Подключённые услуги");
        click(details, "Показать данные");
        // Matching on the joined list's toString finds a part of a view's text, unlike contains on
        // the list.
        AppHost.waitFor("address shown", () -> AppHost.texts(details).toString().contains("IP-адрес : 93.125.10.17"));
        AppHost.show(details, "contract-1-details");

        // the details screen from the menu
        shadowOf(details).clickMenuItem(by.pribevia.my.R.id.menu_settings);
        clickPopupItem("Данные договора");
        AppHost.waitFor("details", () -> AppHost.texts(details).contains("г. Минск, ул. Сурганова, 29-15"));
        assertTrue(AppHost.texts(details).contains("Физическое лицо"));
        AppHost.show(details, "contract-2-info");
        // The first back press leaves the info screen and the second leaves the contract, before
        // another contract is opened.
        details.onBackPressed();
        details.onBackPressed();

        // a phone line without applications opens on its bills, whose rows come by push
        ContractDetailsActivity bills = openContract("80172223344");
        AppHost.waitFor("bill rows", () -> AppHost.texts(bills).containsAll(List.of("Междугородные звонки", "Звонки на мобильные")));
        AppHost.show(bills, "contract-3-bills");
    }

    /**
     * Sets the phone line's price to 0.0 before anything loads it, then checks that its screen
     * still opens and stays open.
     */
    @Test
    public void lineWithAFeeButNoDayCountOpens() throws Exception {
        // a fee of 0 gives no day count at the stand-in
        synchronized (AppHost.standinState()) {
            // The edit is made while holding the monitor of the state object AppHost returns, and
            // before the contract is opened, so the first load already carries the zero price.
            AppHost.standinContract("1003").addProperty("price", 0.0);
        }
        ContractDetailsActivity bills = openContract("80172223344");
        AppHost.waitFor("bill rows", () -> AppHost.texts(bills).contains("Междугородные звонки"));
        // Had the screen given up on the missing day count, it would be finishing; here it must
        // still be open with its rows.
        assertFalse(bills.isFinishing());
    }

    /**
     * Schedules the service, cancels the plan, connects it now, then disconnects it from a freshly
     * opened screen.
     */
    @Test
    public void optionsScheduledUnscheduledEnabledAndDisabled() throws Exception {
        // Called before the screen opens, so the date picker has a later day to offer.
        offTheYearsLastDay();
        ContractDetailsActivity details = openContract("1700123001");
        click(details, "Доступные услуги");
        AppHost.waitFor("available services", () -> find(details, "Антивирус") != null);

        // switched on at a chosen time, the service is planned: the planned changes list it
        switchOf(details, "Антивирус").performClick();
        // subAnswer picks a date in this dialog. Pressing ok on the same dialog instead connects
        // at once, as the second half of this test does.
        dialogWith(details, "Выберите дату подключения").findViewById(by.pribevia.my.R.id.subAnswer).performClick();
        idle();
        // Two hours ahead. At 23:00 this already falls on the next day, and since both the date
        // and the time are taken from the same value, the picked moment stays two hours ahead.
        LocalDateTime at = LocalDateTime.now().plusHours(2);
        DatePickerDialog date = shown(DatePickerDialog.class);
        // DatePickerDialog counts months from 0, so March, whose getMonthValue is 3, is passed as
        // 2.
        date.updateDate(at.getYear(), at.getMonthValue() - 1, at.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = shown(TimePickerDialog.class);
        time.updateTime(at.getHour(), at.getMinute());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ok(dialogWith(details, "Заявка на подключение услуги отправлена"));
        click(details, "Запланированные изменения");
        ok(dialogWith(details, "подключение услуги Антивирус к тарифу Домашний 50"));

        // the plan is cancelled from the service's clock
        AppHost.waitFor("planned service", () -> AppHost.texts(details).toString().contains("Антивирус, " + at.toLocalDate()));
        // The clock icon on the service's row opens the cancel question.
        optionRow(details, "Антивирус").findViewById(by.pribevia.my.R.id.delayActionView).performClick();
        ok(dialogWith(details, "Отменить запланированное изменение?"));
        ok(dialogWith(details, "Запланированное изменение отменено"));
        // find returns null once the planned changes group is no longer shown.
        AppHost.waitFor("no planned changes", () -> find(details, "Запланированные изменения") == null);

        // and switched on now
        AppHost.waitFor("switch back", () -> switchOf(details, "Антивирус") != null && switchOf(details, "Антивирус").isShown());
        switchOf(details, "Антивирус").performClick();
        // ok on the date dialog connects the service now, with no picker.
        ok(dialogWith(details, "Выберите дату подключения"));
        ok(dialogWith(details, "Заявка на подключение услуги отправлена"));
        // Equality on lists also checks order, so the new service must follow the one already
        // connected on the first application.
        assertEquals(List.of("Статический IP-адрес", "Антивирус"), connected("1001", 0));

        // opened again, the contract lists it as connected; switched off after a question
        details.onBackPressed();
        ContractDetailsActivity again = openContract("1700123001");
        click(again, "Подключённые услуги");
        AppHost.waitFor("connected antivirus", () -> switchOf(again, "Антивирус") != null);
        AppHost.show(again, "contract-4-options");
        switchOf(again, "Антивирус").performClick();
        ok(dialogWith(again, "Отключить услугу"));
        ok(dialogWith(again, "Заявка на отключение услуги отправлена"));
        assertEquals(List.of("Статический IP-адрес"), connected("1001", 0));
    }

    /**
     * Shows a service's terms before its date dialog, then adds a number to the SMS service, first
     * with a wrong code and then with the code the server issued.
     */
    @Test
    public void serviceTermsShownAndSmsOptionEnabledForAVerifiedPhone() throws Exception {
        startApp();
        // the package contract is in debt: a promised payment first pays for the options
        RestFactory.getInstance().getClient().registerPromisePayment("1004", new PromisePaymentRequest("10")).execute();
        ContractDetailsActivity details = openContract("1700123004");
        click(details, "Доступные услуги");

        // a service with terms shows them before it is connected
        AppHost.waitFor("static address offered", () -> switchOf(details, "Статический IP-адрес") != null);
        switchOf(details, "Статический IP-адрес").performClick();
        // The terms dialog comes first; the date dialog follows only after ok.
        ok(dialogWith(details, "Адрес выделяется на срок действия услуги и освобождается после её отключения."));
        // cancel closes the date dialog without a request, so this service stays off.
        dialogWith(details, "Выберите дату подключения").findViewById(by.pribevia.my.R.id.cancel).performClick();
        idle();
        click(details, "SMS-информирование о звонках");
        AppHost.waitFor("sms screen", () -> AppHost.texts(details).contains("SMS-уведомления"));
        // The number the user logged in with in startApp is already listed.
        assertTrue(AppHost.texts(details).toString(), AppHost.texts(details).contains("375291234567"));

        // a new number is verified with the code sent to it; a wrong code gets the code's message
        details.findViewById(by.pribevia.my.R.id.addNewNumber).performClick();
        ((EditText) details.findViewById(by.pribevia.my.R.id.edtPhoneSms)).setText("291112233");
        details.findViewById(by.pribevia.my.R.id.txtNextToInput).performClick();
        AppHost.waitFor("code asked", () -> details.findViewById(by.pribevia.my.R.id.lnrCodeSms).isShown());
        ((EditText) details.findViewById(by.pribevia.my.R.id.edtCodeVerifySms)).setText("000000");
        details.findViewById(by.pribevia.my.R.id.txtNextToInput).performClick();
        // The wrong code's text arrives as a snackbar, which is read from the screen rather than
        // from a dialog.
        AppHost.waitFor("wrong code", () -> "Неверный код".equals(snackbar(details)));
        ((EditText) details.findViewById(by.pribevia.my.R.id.edtCodeVerifySms)).setText(AppHost.server().lastCode("375291112233"));
        details.findViewById(by.pribevia.my.R.id.txtNextToInput).performClick();
        ok(dialogWith(details, "Заявка на подключение услуги отправлена"));
        // Only checks that the SMS service is present; the application's other services are not
        // compared.
        assertTrue(connected("1004", 0).toString(), connected("1004", 0).contains("SMS-информирование о звонках"));
    }

    /**
     * Plans a tariff change for tomorrow and cancels it, makes the change now, checks that the
     * next change is locked, then adds an extra service with a password.
     */
    @Test
    public void tariffChangePlannedCancelledAndMadeThenExtraServiceAdded() throws Exception {
        offTheYearsLastDay();
        ContractDetailsActivity details = openContract("1700123002");
        click(details, "Сменить тариф");
        click(details, "Премиум");

        // planned for tomorrow, then cancelled
        tap(find(details, "Перейти на тариф"));
        // As with services, subAnswer chooses a date; ok on this dialog makes the change now.
        dialogWith(details, "Новая абонплата: 19.00 руб.").findViewById(by.pribevia.my.R.id.subAnswer).performClick();
        idle();
        // Tariff changes are planned by date alone, so no time picker follows.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        DatePickerDialog date = shown(DatePickerDialog.class);
        date.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("planned", () -> "Смена тарифа запланирована".equals(snackbar(details)));
        // The clock view appears only while a change is planned, and it is what cancels the plan.
        AppHost.waitFor("planned row", () -> details.findViewById(by.pribevia.my.R.id.delayActionView).isShown());
        AppHost.show(details, "contract-5-planned");
        tap(details.findViewById(by.pribevia.my.R.id.delayActionView));
        ok(dialogWith(details, "смена тарифа с Базовый на Премиум"));
        // The change button shows again once no change is planned.
        AppHost.waitFor("plan cancelled", () -> details.findViewById(by.pribevia.my.R.id.changeTariff).isShown());

        // changed now: opened again, the contract shows the new tariff, and the next change waits for its date
        tap(details.findViewById(by.pribevia.my.R.id.changeTariff));
        ok(dialogWith(details, "Новая абонплата: 19.00 руб."));
        ok(dialogWith(details, "Заявка на смену тарифа отправлена"));
        details.onBackPressed();
        ContractDetailsActivity again = openContract("1700123002");
        // After the change, the tariff name and its 19.0 fee head the reopened screen.
        assertTrue(AppHost.texts(again).toString(), AppHost.texts(again).containsAll(List.of("Премиум", "19.0 BYN")));
        click(again, "Сменить тариф");
        click(again, "Базовый");
        // Matched as a part of a text, because the phrase continues with a date.
        AppHost.waitFor("change locked", () -> AppHost.texts(again).toString().contains("Смена тарифа будет доступна с"));
        AppHost.show(again, "contract-6-locked");
        // Back from the tariff list to the contract, where the extra service is listed.
        again.onBackPressed();

        // an extra service: its public contract, then its password
        click(again, "Бесплатный Wi-Fi");
        click(again, "Публичный договор");
        AppHost.waitFor("terms", () -> AppHost.texts(again).toString().contains("Доступ к городским точкам Wi-Fi"));
        again.onBackPressed();
        idle();
        // The enable button shows the password field filled in next.
        again.findViewById(by.pribevia.my.R.id.txtEnable).performClick();
        ((EditText) again.findViewById(by.pribevia.my.R.id.edtPwdExtra)).setText("wifi2024");
        tap(again.findViewById(by.pribevia.my.R.id.txtEnableFinal));
        ok(dialogWith(again, "Заявка на подключение отправлена"));
        List<String> logins = new ArrayList<>();
        // The logins of the contract's applications in order. The new extra service is expected to
        // come second, after the existing one.
        for (Application a : contract("1002").getApplications()) logins.add(a.getBtkLogin());
        assertEquals(List.of("iptv1002", "free_wifi-1002"), logins);
    }

    /**
     * Lifts a block from the package contract, sets and changes the camera service's password, and
     * checks how the camera app is opened.
     */
    @Test
    public void blockLiftedAndCctvPasswordSetAndChanged() throws Exception {
        ContractDetailsActivity pkg = openContract("1700123004");
        click(pkg, "Есть блокировка");
        // The block's line, its kind and its start date must each be a whole view text.
        AppHost.waitFor("blocking", () -> AppHost.texts(pkg).containsAll(List.of("80177751234", "Добровольная", "2023-01-20")));
        AppHost.show(pkg, "contract-7-block");
        pkg.findViewById(by.pribevia.my.R.id.img_unlock).performClick();
        ok(dialogWith(pkg, "Снять блокировку?"));
        AppHost.waitFor("back on the contract", () -> find(pkg, "Сменить тариф") != null);
        // The block was on the second application, which now has none.
        assertEquals(null, contract("1004").getApplications().get(1).getBlocking());
        pkg.onBackPressed();

        // the camera service is set up with a password
        ContractDetailsActivity cam = openContract("1700123005");
        click(cam, "Доступные услуги");
        click(cam, "Видеоконтроль");
        tap(cam.findViewById(by.pribevia.my.R.id.txtEnable));
        // Waits for the password field to exist, not for it to be shown.
        AppHost.waitFor("password screen", () -> cam.findViewById(by.pribevia.my.R.id.edt_pwd) != null);
        ((EditText) cam.findViewById(by.pribevia.my.R.id.edt_pwd)).setText("camera2024");
        tap(cam.findViewById(by.pribevia.my.R.id.txtDone));
        ok(dialogWith(cam, "Заявка на подключение услуги отправлена"));
        cam.onBackPressed();

        // opened again: its login and password are shown, and the password is changed
        ContractDetailsActivity again = openContract("1700123005");
        click(again, "Подключённые услуги");
        click(again, "Видеоконтроль");
        // A tap on the login and password row fills the two fields.
        tap(again.findViewById(by.pribevia.my.R.id.lnrLoginAndPwd));
        AppHost.waitFor("login", () -> "cam1005".equals(((EditText) again.findViewById(by.pribevia.my.R.id.edt_login)).getText().toString()));
        assertEquals("camera2024", ((EditText) again.findViewById(by.pribevia.my.R.id.edt_pwd)).getText().toString());
        AppHost.show(again, "contract-8-cctv");
        tap(again.findViewById(by.pribevia.my.R.id.tv_change_pwd));
        ((EditText) again.findViewById(by.pribevia.my.R.id.edt_pwd)).setText("camera2025");
        tap(again.findViewById(by.pribevia.my.R.id.txtDone));
        ok(dialogWith(again, "Заявка отправлена"));
        // The camera service is the first option of the first application.
        ApplicationOptions camera = contract("1005").getApplications().get(0).getApplicationOptionsList().get(0);
        // The option's extra holds the login first and the password second.
        assertEquals(List.of("cam1005", "camera2025"), camera.getPivot().getExtra());

        // without the CCTV app its store page opens; once the system has installed it, it opens with the contract and the token
        click(again, "Видеонаблюдение");
        // No app answers for the package yet, so the store page is started. getNextStartedActivity
        // takes that intent off the queue, so the next call sees only later starts.
        assertEquals("market://details?id=by.pribevia.cctv", shadowOf(again).getNextStartedActivity().getDataString());
        // A launcher activity for the package, registered in Robolectric's package manager, lets a
        // launch intent for it resolve from now on.
        ResolveInfo cctv = new ResolveInfo();
        cctv.activityInfo = new ActivityInfo();
        cctv.activityInfo.packageName = "by.pribevia.cctv";
        cctv.activityInfo.name = "by.pribevia.cctv.MainActivity";
        shadowOf(again.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("by.pribevia.cctv"), cctv);
        // The assertions below expect the screen to start the app when it receives this install
        // broadcast.
        again.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:by.pribevia.cctv")));
        idle();
        Intent started = shadowOf(again).getNextStartedActivity();
        assertEquals("by.pribevia.cctv", started.getComponent().getPackageName());
        assertEquals("1005", started.getStringExtra("ID_CONTRACT_FROM_BTK"));
        // The same token that startApp stored at log-in.
        assertEquals(UserStorage.getInstance(App.instance).getToken(), started.getStringExtra("TOKEN_FROM_BTK"));
    }

    /**
     * Makes a promised payment and an express card payment, changes the contract's password from
     * the menu, and follows the game service to its site.
     */
    @Test
    public void promisedAndExpressPaymentsPasswordAndWotLink() throws Exception {
        ContractDetailsActivity tv = openContract("1700123002");
        // Read before both payments. The final check expects 15 more: 5 promised, so the card adds
        // 10.
        float before = contract("1002").getBalance();
        tv.findViewById(by.pribevia.my.R.id.tab_promised).performClick();
        AppHost.waitForAnswers(); // the promise's state, which resets the form
        ((EditText) tv.findViewById(by.pribevia.my.R.id.inputSum)).setText("5");
        tap(tv.findViewById(by.pribevia.my.R.id.btnPay));
        ok(dialogWith(tv, "Платёж принят"));
        AppHost.waitFor("promise active", () -> AppHost.texts(tv).contains("Есть действующий обещанный платёж"));
        AppHost.show(tv, "contract-9-promised");

        // The second action switches the form to an express card with two pin fields; btnPay then
        // sends them.
        tv.findViewById(by.pribevia.my.R.id.btnAction2).performClick();
        ((EditText) tv.findViewById(by.pribevia.my.R.id.inputPin1)).setText("33334444");
        ((EditText) tv.findViewById(by.pribevia.my.R.id.inputPin2)).setText("11112222");
        tap(tv.findViewById(by.pribevia.my.R.id.btnPay));
        ok(dialogWith(tv, "Платёж принят"));
        // Balances are floats, so they are compared with a small delta.
        assertEquals(before + 15, contract("1002").getBalance(), 0.001);

        // the contract's password, from the menu
        tv.onBackPressed();
        // Idling lets the back press settle before the menu is used.
        idle();
        shadowOf(tv).clickMenuItem(by.pribevia.my.R.id.menu_settings);
        clickPopupItem("Сменить пароль");
        Dialog pwd = dialogWith(tv, "Смена пароля договора");
        ((EditText) pwd.findViewById(by.pribevia.my.R.id.newPwd)).setText("tv2024new");
        ((EditText) pwd.findViewById(by.pribevia.my.R.id.confirmPwd)).setText("tv2024new");
        pwd.findViewById(by.pribevia.my.R.id.ok).performClick();
        ok(dialogWith(tv, "Пароль изменится в течение нескольких минут"));
        tv.onBackPressed();

        // the game service leads to the game's site with the link the server gave
        ContractDetailsActivity inet = openContract("1700123001");
        click(inet, "Доступные услуги");
        AppHost.waitFor("game service", () -> switchOf(inet, "Wargaming WoT Премиум") != null);
        switchOf(inet, "Wargaming WoT Премиум").performClick();
        ok(dialogWith(inet, "Премиум-аккаунт на 30 дней"));
        // Only waited for, not answered; the game's link then comes from the server.
        dialogWith(inet, "Вы будете перенаправлены на сайт игры. Продолжить?");
        AppHost.waitForAnswers(); // the game's link
        // Three seconds of looper time, so anything the screen posts with a delay runs before the
        // next screen is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        WotActivity wot = AppHost.follow(inet, WotActivity.class);
        // The server's link goes to the game's auth page with a token in the query, and it reaches
        // the web screen in the WOT_LINK extra.
        assertTrue(wot.getIntent().getStringExtra(AppBaseFragment.WOT_LINK), wot.getIntent().getStringExtra(AppBaseFragment.WOT_LINK).startsWith("https://wot.operator.example/auth?token="));
        WebView web = wot.findViewById(by.pribevia.my.R.id.webViewWot);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Starting to load the return address is what closes the web screen, so it is called
        // directly on the view's client.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://api.operator.example/wot/return", null);
        assertTrue(wot.isFinishing());
    }

    /**
     * Checks limits on the promised sum and a card the server rejects, and that the balance stays
     * the same.
     */
    @Test
    public void paymentAmountsAndCardsAreChecked() throws Exception {
        ContractDetailsActivity inet = openContract("1700123001");
        inet.findViewById(by.pribevia.my.R.id.tab_promised).performClick();
        AppHost.waitForAnswers();
        EditText sum = inet.findViewById(by.pribevia.my.R.id.inputSum);
        // above the contract's limit: a hint, and paying stays off
        sum.setText("25");
        // The toast's text begins with the limit of 20, so 25 is over it.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Сумма не больше 20"));
        assertTrue(!inet.findViewById(by.pribevia.my.R.id.btnPay).isEnabled());
        // zero is refused before anything is sent
        sum.setText("0");
        // A sum of 0 is refused with a snackbar; the balance check at the end shows nothing was
        // credited.
        tap(inet.findViewById(by.pribevia.my.R.id.btnPay));
        AppHost.waitFor("zero refused", () -> "Проверьте введённые данные".equals(snackbar(inet)));
        // an unknown express card: the server's message
        inet.findViewById(by.pribevia.my.R.id.btnAction2).performClick();
        ((EditText) inet.findViewById(by.pribevia.my.R.id.inputPin1)).setText("12345678");
        ((EditText) inet.findViewById(by.pribevia.my.R.id.inputPin2)).setText("87654321");
        tap(inet.findViewById(by.pribevia.my.R.id.btnPay));
        // The server's message is shown as it stands, without translation.
        AppHost.waitFor("card refused", () -> "The card is unknown or already used.".equals(snackbar(inet)));
        // The seeded balance of 12.40, unchanged after both refusals.
        assertEquals(12.40, contract("1001").getBalance(), 0.001);
    }

    /**
     * Adds two extra tariffs while the contract is closed, then checks that the reopened screen
     * shows three applications and loads the third one's options.
     */
    @Test
    public void contractWithThreeApplicationsOpensAgainAndLoadsTheirOptions() throws Exception {
        // Opened and left once, so that the later open comes back to a contract the app has
        // already shown.
        openContract("1700123001").onBackPressed();
        // meanwhile two extra tariffs are added to it, each a new application of the contract
        RestFactory.getInstance().getClient().addExtraService("1001", "1", new ExtraTariffs("secret12", "291112233")).execute();
        RestFactory.getInstance().getClient().addExtraService("1001", "3", new ExtraTariffs("secret12")).execute();
        ContractDetailsActivity again = openContract("1700123001");
        RecyclerView apps = again.findViewById(by.pribevia.my.R.id.rvApps);
        // Three rows, and the login the server gave the new service shown on one of them.
        AppHost.waitFor("three applications", () -> apps.getChildCount() == 3 && AppHost.texts(again).contains("smart_zala-1001"));
        AppHost.waitForAnswers(); // the contract's update, pushed, draws the rows anew
        View third = apps.getChildAt(2);
        // The label itself has no listener, so the loop climbs to the ancestor that has one.
        View available = find(third, "Доступные услуги");
        while (!available.hasOnClickListeners()) available = (View) available.getParent();
        tap(available);
        // The search is limited to the third row, so the options come from that application.
        AppHost.waitFor("the third one's options", () -> find(third, "Кинозал") != null);
        AppHost.show(again, "contract-10-three-applications");
    }

    // ---- helpers ----

    /**
     * The app's date pickers end on 31 December of the current year, so on that day they offer no later day to plan
     * for: the test then runs as a phone does in a time zone where the date is 30 December or already 1 January.
     */
    private static void offTheYearsLastDay() {
        // Starts at offset -12 and moves up one hour until today is no longer the year's last day
        // in the default zone that MonthDay.now reads. At 10:00 UTC, -12 gives 22:00 on the 30th
        // and the loop stops. At 23:00 UTC it goes on until +1 gives 00:00 on the 1st. On any
        // other day nothing is changed.
        for (int hours = -12; MonthDay.now().equals(MonthDay.of(12, 31)); hours++) TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hours)));
    }

    /** Logs the seeded user in (token and profile kept, as after an earlier log-in) and starts the app. */
    private void startApp() throws Exception {
        // The user's login and password, stored the way a past log-in would have left them.
        AppHost.storeToken("375291234567", "secret1");
        // The profile is fetched synchronously from the server and saved before the splash screen
        // reads it.
        UserStorage.getInstance(App.instance).saveUserData(RestFactory.getInstance().getClient().getSelfUserData().execute().body());
        // setup runs create, start and resume on the splash screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main screen that the splash screen starts.
        main = AppHost.follow(splash, MainActivity.class);
        AppHost.waitSubscribed(); // options and bill rows come by push
    }

    /** Taps the contract with this login in the contract list and returns its details screen. */
    private ContractDetailsActivity openContract(String login) throws Exception {
        // The first call in a test logs in; later calls reuse main.
        if (main == null) startApp();
        RecyclerView list = main.findViewById(by.pribevia.my.R.id.recyclerView);
        // The list has both an adapter and at least one contract before it is searched.
        AppHost.waitFor("contracts listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View cell = null;
        for (int i = 0; i < list.getAdapter().getItemCount() && cell == null; i++) {
            // Only bound positions have a view holder, so each position is scrolled to and the
            // looper idled before it is asked for; one with no holder is skipped.
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View c = holder == null ? null : holder.itemView.findViewById(by.pribevia.my.R.id.cell);
            // Matched by the Contract kept in the cell's tag, not by the text shown, so the login
            // need not be visible.
            if (c != null && c.getTag() instanceof Contract && login.equals(((Contract) c.getTag()).getLogin())) cell = c;
        }
        assertNotNull("contract " + login + " not listed", cell);
        // One second of looper time gets past the guard that drops taps too soon after the last
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's double-tap guard
        cell.performClick();
        ContractDetailsActivity details = AppHost.follow(main, ContractDetailsActivity.class);
        idle();
        return details;
    }

    /** The contract as the stand-in now holds it. */
    private static Contract contract(String id) throws Exception {
        // A fresh request on each call, so asserts see what the server holds now, not what a
        // screen loaded.
        return RestFactory.getInstance().getClient().getContractDetails(id).execute().body().getContract();
    }

    /** The names of the services the stand-in holds as connected on this application. */
    private static List<String> connected(String contractId, int app) throws Exception {
        List<String> names = new ArrayList<>();
        // app is an index into the contract's applications; 0 is the first one.
        for (ApplicationOptions option : contract(contractId).getApplications().get(app).getApplicationOptionsList()) names.add(option.getName());
        return names;
    }

    /** The newest shown dialog of this kind. */
    private static <T extends Dialog> T shown(Class<T> kind) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched from the newest, skipping dismissed dialogs, which the shadow still lists.
        for (int i = dialogs.size() - 1; i >= 0; i--) if (kind.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return kind.cast(dialogs.get(i));
        throw new AssertionError("no " + kind.getSimpleName() + " shown");
    }

    /** Presses the dialog's OK. */
    private static void ok(Dialog dialog) {
        // Dialogs in this app carry their confirm button under R.id.ok; idling then runs what the
        // click posted.
        dialog.findViewById(by.pribevia.my.R.id.ok).performClick();
        idle();
    }

    /**
     * A tap once the screen has loaded (a screen replaced before its answers came would get them without its view) and a
     * second after the last one (the app's buttons drop taps closer than that).
     */
    private static void tap(View view) throws Exception {
        // waitForAnswers comes first, so no answer meant for an earlier screen is still on its
        // way.
        AppHost.waitForAnswers();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    /** The text of the snackbar shown on the screen, or null. */
    private static String snackbar(Activity activity) {
        // The Material snackbar's text view; it exists only while a snackbar is shown.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The row of the option with this title. */
    private static View optionRow(Activity activity, String title) {
        View v = find(activity.getWindow().getDecorView(), title);
        while (v != null && v.getId() != by.pribevia.my.R.id.cell) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /**
     * The switch inside the option's row, or null while the row is not shown.
     */
    private static View switchOf(Activity activity, String title) {
        View row = optionRow(activity, title);
        return row == null ? null : row.findViewById(by.pribevia.my.R.id.switchView);
    }

    /** Waits for a shown dialog with this text and returns it. */
    private static Dialog dialogWith(Activity activity, String text) throws Exception {
        // A one-element array, so the lambda, which may only use effectively final locals, can
        // hand back the dialog.
        Dialog[] found = new Dialog[1];
        AppHost.waitFor("dialog '" + text + "'", () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                Dialog d = shown.get(i);
                // Matched within all visible texts of the dialog joined together, so a part of a
                // long message is enough.
                if (d.isShowing() && dialogTexts(d.getWindow().getDecorView(), new ArrayList<>()).toString().contains(text)) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Adds, depth first, the non-empty text of every visible view to out. A hidden view's whole
     * subtree is skipped.
     */
    private static List<String> dialogTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dialogTexts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Runs the tasks due now without moving the clock; delayed ones need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view showing this text (or its nearest clickable parent) in the activity or its newest dialog. */
    private static void click(Activity activity, String text) throws Exception {
        AppHost.waitForAnswers(); // as in tap
        // Waits for the text before the tap, so a screen still loading gets no click on a missing
        // view.
        AppHost.waitFor("'" + text + "' shown", () -> find(activity, text) != null);
        View v = find(activity, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static View find(Activity activity, String text) {
        // A shown dialog is searched first, and the screen only when it does not hold the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = null;
        if (dialog != null && dialog.isShowing()) found = find(dialog.getWindow().getDecorView(), text);
        return found != null ? found : find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Compared after trimming, so padding spaces in a label do not matter; the match must
        // still be exact.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps an item of the popup menu now shown (its own window). */
    @SuppressWarnings("unchecked")
    private static void clickPopupItem(String title) throws Exception {
        // WindowManagerGlobal's private mViews lists the root view of every window added, the
        // popup's too. It is copied so the walk uses a fixed snapshot.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(instance));
        // Walked from the end, so later-added roots are searched first.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            // A root with no width has not been laid out, and its list has not made its item views
            // yet. Measuring within 700 by 1200 and laying it out creates them.
            if (root.getWidth() == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            View item = find(root, title);
            if (item != null) {
                while (!(item.getParent() instanceof android.widget.AdapterView)) item = (View) item.getParent();
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                // performItemClick calls the list's item listener with the item's position and id,
                // as a real tap would.
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        // Reached only when no window holds a visible item with this title.
        throw new AssertionError("no popup item " + title);
    }
}
