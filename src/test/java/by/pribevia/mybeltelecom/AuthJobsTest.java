package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Random;

import by.pribevia.mybeltelecom.activities.BaseActivity;
import by.pribevia.mybeltelecom.activities.LoginActivity;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.activities.Rest503ErrorActivity;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.activities.VersionActivity;
import by.pribevia.mybeltelecom.data.LocalData;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.fragments.add_service.AddServiceFragment;
import by.pribevia.mybeltelecom.fragments.auth.CaptchaFragment;
import by.pribevia.mybeltelecom.fragments.auth.CodeFragment;
import by.pribevia.mybeltelecom.fragments.auth.EmailAuthFragment;
import by.pribevia.mybeltelecom.fragments.auth.LoginFragment;
import by.pribevia.mybeltelecom.fragments.auth.PasswordFragment;
import by.pribevia.mybeltelecom.fragments.auth.RecoveryPasswordFragment;
import by.pribevia.mybeltelecom.fragments.auth.RegistryFragment;
import by.pribevia.mybeltelecom.fragments.auth.WelcomeFragment;
import by.pribevia.mybeltelecom.fragments.main.ContractsFragment;
import by.pribevia.mybeltelecom.fragments.main.MapFragment;
import by.pribevia.mybeltelecom.fragments.main.news.NewsFragment;
import by.pribevia.mybeltelecom.fragments.main.profile.ProfileFragment;
import by.pribevia.mybeltelecom.fragments.main.tariffs.TariffsFragment;
import by.pribevia.mybeltelecom.fragments.tutorial.OnBoardingActivity;
import by.pribevia.mybeltelecom.rest.ApiClient;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.requests.CaptchaRequest;
import by.pribevia.mybeltelecom.rest.models.requests.CheckPhoneRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ConfirmPhoneRequest;
import by.pribevia.mybeltelecom.rest.models.requests.LogoutRequest;
import by.pribevia.mybeltelecom.rest.models.requests.RegistrationRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Dispatcher;
import standin.Server;

/** Start, log in, register, recover the password, guest mode, log out, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
    /**
     * Gives each test a fresh app process, so no stored token, preference or cached data carries
     * from one test into the next.
     */
    @Rule
    public final AppHost.Process process = new AppHost.Process();

    // ---- start ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onboardingPagesShowTheirTextsAndLeadToLogin() throws Exception {
        // The rule cleared the preferences and nothing marks the onboarding as seen, so this is a
        // first launch and the splash is expected to go to onboarding.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        OnBoardingActivity onBoarding = AppHost.follow(splash, OnBoardingActivity.class);
        AppHost.show(onBoarding, "auth-1-onboarding");
        assertTrue(AppHost.texts(onBoarding).toString(), AppHost.texts(onBoarding).contains("Все договоры в одном месте"));
        TextView next = onBoarding.findViewById(R.id.next);
        assertEquals("Далее", next.getText().toString());
        // Two taps pass the middle page to reach the last one, where the button's text changes.
        click(next);
        click(next);
        assertTrue(AppHost.texts(onBoarding).toString(), AppHost.texts(onBoarding).contains("Поддержка рядом"));
        assertEquals("Начать", next.getText().toString());
        // On the last page the same button leaves onboarding for the log-in screen.
        click(next);
        AppHost.follow(onBoarding, LoginActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOutdatedVersionOpensTheUpdateScreenAndMaintenanceTheErrorScreen() throws Exception {
        Server server = AppHost.server();
        // Marks the onboarding as seen, so the splash goes on to its version check instead of
        // onboarding.
        LocalData.INSTANCE.firstLaunchLoaded();
        server.minVersion("2.4.0");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            VersionActivity version = AppHost.follow(splash, VersionActivity.class);
            AppHost.show(version, "auth-2-version");
            assertTrue(AppHost.texts(version).toString(), AppHost.texts(version).contains(
                    "Эта версия приложения устарела. Обновите приложение, чтобы продолжить"));
            click(version.findViewById(R.id.bt_update));
            // The update button hands off to another app through an ACTION_VIEW intent rather than
            // starting a screen of this app.
            assertEquals(Intent.ACTION_VIEW, shadowOf(version).getNextStartedActivity().getAction());
        } finally {
            server.minVersion("2.3.6");
        }
        server.maintenance(true);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Rest503ErrorActivity error = AppHost.follow(splash, Rest503ErrorActivity.class);
            AppHost.show(error, "auth-3-maintenance");
            assertTrue(AppHost.texts(error).toString(), AppHost.texts(error).contains("Попробуйте позже"));
        } finally {
            server.maintenance(false);
        }
    }

    // ---- log in ----

    @Test
    public void logInWithPasswordAndTheTwoFactorCode() throws Exception {
        Server server = AppHost.server();
        LoginActivity login = loginScreen();
        click(login.findViewById(R.id.bt_login));
        LoginFragment form = waitFragment(login, LoginFragment.class);
        // Nine digits without the country code; the stored phone has 375 in front, as the last
        // assertion of this test checks.
        type(form, R.id.edt_phone_login, "337654321");
        type(form, R.id.edt_password_login, "wrong-1");
        click(form.requireView().findViewById(R.id.bt_login));
        // The toast only appears after the network answer, so poll for it instead of asserting
        // right after the click.
        AppHost.waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Неверный номер или пароль", ShadowToast.getTextOfLatestToast());

        type(form, R.id.edt_password_login, "secret2");
        click(form.requireView().findViewById(R.id.bt_login));
        // A correct password does not open the main screen directly: the two-factor step shows
        // CodeFragment first.
        CodeFragment code = waitFragment(login, CodeFragment.class);
        String sent = server.lastCode("olga@example.by");
        assertNotNull(sent);
        type(code, R.id.edt_code, sent);
        click(code.requireView().findViewById(R.id.bt_continue));
        // follow also waits for all pending answers, so the user data saved after the code check
        // is in place when it is read.
        AppHost.follow(login, MainActivity.class);
        assertEquals("375337654321", UserStorage.getInstance(App.instance).getUserData().getPhone());
    }

    // ---- register ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerWithCaptchaSmsCodePasswordAndEmail() throws Exception {
        Server server = AppHost.server();
        String digits = "29" + (1000000 + new Random().nextInt(8999999));
        String phone = "375" + digits;
        LoginActivity login = loginScreen();
        click(login.findViewById(R.id.bt_register));
        RegistryFragment registry = waitFragment(login, RegistryFragment.class);
        type(registry, R.id.phoneEditText, digits);
        click(registry.requireView().findViewById(R.id.bt_continue));

        CaptchaFragment captcha = waitFragment(login, CaptchaFragment.class);
        // Typing before the captcha's answer arrives would check against no key.
        waitCaptchaImage(captcha);
        AppHost.show(login, "auth-4-captcha");
        type(captcha, R.id.edt_captcha, "WRONG");
        click(captcha.requireView().findViewById(R.id.bt_continue));
        TextView error = captcha.requireView().findViewById(R.id.txt_error);
        AppHost.waitFor("captcha error", () -> error.getVisibility() == View.VISIBLE && error.getText().length() > 0);
        // A wrong captcha is shown inline on the same fragment, not as a toast, and the user stays
        // on it.
        assertEquals("Символы введены неверно", error.getText().toString());
        type(captcha, R.id.edt_captcha, server.lastCaptcha(phone));
        click(captcha.requireView().findViewById(R.id.bt_continue));

        CodeFragment code = waitFragment(login, CodeFragment.class);
        // a wrong code is refused with the server's text, and the right one is taken after it
        type(code, R.id.edt_code, "000000".equals(server.lastCode(phone)) ? "111111" : "000000");
        click(code.requireView().findViewById(R.id.bt_continue));
        TextView codeError = code.requireView().findViewById(R.id.txt_error);
        AppHost.waitFor("code error", () -> codeError.getVisibility() == View.VISIBLE && codeError.getText().length() > 0);
        assertEquals("Неверный код", codeError.getText().toString());
        // No new code was asked for, so lastCode still gives the one sent when this step opened.
        type(code, R.id.edt_code, server.lastCode(phone));
        click(code.requireView().findViewById(R.id.bt_continue));
        PasswordFragment password = waitFragment(login, PasswordFragment.class);
        type(password, R.id.edt_password, "newpass1");
        type(password, R.id.edt_password_confirm, "newpass1");
        click(password.requireView().findViewById(R.id.bt_go));
        EmailAuthFragment email = waitFragment(login, EmailAuthFragment.class);
        // a mistyped address is not sent
        type(email, R.id.edt_email, "new@");
        click(email.requireView().findViewById(R.id.bt_done));
        TextView mailError = email.requireView().findViewById(R.id.txt_error);
        // The address is checked on the device, so the error is visible right after the click
        // without waiting for any answer.
        assertEquals(View.VISIBLE, mailError.getVisibility());
        assertEquals("Проверьте введённые данные", mailError.getText().toString());
        // Nothing was started, which shows the mistyped address never led on to the main screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
        type(email, R.id.edt_email, "new@example.by");
        click(email.requireView().findViewById(R.id.bt_done));

        AppHost.follow(login, MainActivity.class);
        assertEquals(phone, UserStorage.getInstance(App.instance).getUserData().getPhone());
        assertEquals("new@example.by", UserStorage.getInstance(App.instance).getUserData().getEmail());
        assertNotNull("confirmation mail sent", server.lastCode("new@example.by"));
    }

    // ---- recover the password ----

    @Test
    public void recoverTheForgottenPasswordThenLogInWithIt() throws Exception {
        Server server = AppHost.server();
        // The 33 prefix keeps these numbers apart from the 29 ones of the registration test, so
        // the two tests never register the same phone.
        String digits = "33" + (1000000 + new Random().nextInt(8999999));
        String phone = "375" + digits;
        // Creates the account through the same API calls before the app sees it, so to the app
        // this is an existing number with a forgotten password.
        registerAtServer(phone, "oldpass1");
        LoginActivity login = loginScreen();
        click(login.findViewById(R.id.bt_login));
        LoginFragment form = waitFragment(login, LoginFragment.class);
        type(form, R.id.edt_phone_login, digits);
        // The recovery screen is continued below without typing, relying on the phone already
        // entered on the log-in form.
        click(form.requireView().findViewById(R.id.txt_forgot));
        RecoveryPasswordFragment recovery = waitFragment(login, RecoveryPasswordFragment.class);
        click(recovery.requireView().findViewById(R.id.bt_continue));
        CaptchaFragment captcha = waitFragment(login, CaptchaFragment.class);
        waitCaptchaImage(captcha);
        type(captcha, R.id.edt_captcha, server.lastCaptcha(phone));
        click(captcha.requireView().findViewById(R.id.bt_continue));
        CodeFragment code = waitFragment(login, CodeFragment.class);
        type(code, R.id.edt_code, server.lastCode(phone));
        click(code.requireView().findViewById(R.id.bt_continue));
        PasswordFragment password = waitFragment(login, PasswordFragment.class);
        type(password, R.id.edt_password, "newpass2");
        type(password, R.id.edt_password_confirm, "newpass3");
        click(password.requireView().findViewById(R.id.bt_go));
        // The mismatch is read at once with no wait, so it is caught on the device before any
        // request.
        assertEquals("Пароли не совпадают", ShadowToast.getTextOfLatestToast());
        type(password, R.id.edt_password_confirm, "newpass2");
        click(password.requireView().findViewById(R.id.bt_go));
        // Finishing recovery logs the user in directly, without a separate log-in.
        AppHost.follow(login, MainActivity.class);
        assertEquals(phone, UserStorage.getInstance(App.instance).getUserData().getPhone());

        // the next start without the session: the new password logs in
        UserStorage.getInstance(App.instance).logout();
        // A new splash start without the session goes back to the log-in screen, where only the
        // new password can work.
        LoginActivity again = loginScreen();
        click(again.findViewById(R.id.bt_login));
        LoginFragment form2 = waitFragment(again, LoginFragment.class);
        type(form2, R.id.edt_phone_login, digits);
        type(form2, R.id.edt_password_login, "newpass2");
        click(form2.requireView().findViewById(R.id.bt_login));
        AppHost.follow(again, MainActivity.class);
        assertEquals(phone, UserStorage.getInstance(App.instance).getUserData().getPhone());
    }

    // ---- guest mode ----

    @Test
    public void guestOpensNewsTariffsMapAndNewServiceAndIsOfferedRegistration() throws Exception {
        LoginActivity login = loginScreen();
        // The guest button enters the main screen with no account and no token.
        click(login.findViewById(R.id.guest));
        MainActivity main = AppHost.follow(login, MainActivity.class);
        waitFragment(main, NewsFragment.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // A guest sees the registration item in the drawer and no profile item.
        assertEquals("Вход и регистрация", menu.findItem(R.id.registration).getTitle().toString());
        assertNull(menu.findItem(R.id.profile));
        // The two arrays are parallel: each menu item at index k must open the fragment class at
        // index k in the container.
        int[] items = {R.id.tariffs, R.id.add_service, R.id.news};
        Class<?>[] screens = {TariffsFragment.class, AddServiceFragment.class, NewsFragment.class};
        for (int k = 0; k < items.length; k++) {
            menu.performIdentifierAction(items[k], 0);
            waitFragment(main, screens[k].asSubclass(Fragment.class));
        }
        // without Play services here the drawer has no map item; the app's own chooser opens the map all the same
        assertNull(menu.findItem(R.id.map));
        // Starts MainActivity again with the extra that picks the map screen, the way the app's
        // chooser does; follow then launches that new instance.
        main.startActivity(new Intent(main, MainActivity.class).putExtra(BaseActivity.NEED_CHOOSE_FRAGMENT, R.id.map));
        waitFragment(AppHost.follow(main, MainActivity.class), MapFragment.class);
        // follow already took the started MainActivity off the queue, so anything still queued
        // here would be a log-in request.
        assertNull("no log-in asked", shadowOf(main).peekNextStartedActivity());
        menu.performIdentifierAction(R.id.registration, 0);
        // The registration item leaves the main screen for LoginActivity, which opens on its
        // welcome page.
        LoginActivity offered = AppHost.follow(main, LoginActivity.class);
        waitFragment(offered, WelcomeFragment.class);
    }

    // ---- log out ----

    @Test
    public void logOutFromTheProfileEndsTheSession() throws Exception {
        AppHost.storeToken("375291234567", "secret1");
        String token = UserStorage.getInstance(App.instance).getToken();
        MainActivity main = mainScreen();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.profile, 0);
        ProfileFragment profile = waitFragment(main, ProfileFragment.class);
        click(profile.requireView().findViewById(R.id.logout));
        // Logging out restarts the app at the splash, which then goes to log-in because the token
        // is gone.
        SplashActivity splash = AppHost.follow(main, SplashActivity.class);
        assertNull(UserStorage.getInstance(App.instance).getToken());
        assertEquals("the stand-in no longer takes the token", 401, status("users/self", token));
        AppHost.follow(splash, LoginActivity.class);
    }

    @Test
    public void aTokenTheServerNoLongerTakesIsDroppedAndLoginOpens() throws Exception {
        // The session starts valid, so the main screen first lists the contracts before the token
        // is revoked.
        AppHost.storeToken("375291234567", "secret1");
        MainActivity main = mainScreen();
        // the session ends at the server (as when it expires there)
        RestFactory.getInstance().getClient().logout(new LogoutRequest(null)).execute();
        // the user pulls the contract list to refresh it
        ((SwipeRefreshLayout.OnRefreshListener) waitFragment(main, ContractsFragment.class)).onRefresh();
        // The refresh is refused with the revoked token, and the app is expected to drop the token
        // and open log-in on its own.
        AppHost.follow(main, LoginActivity.class);
        assertNull(UserStorage.getInstance(App.instance).getToken());
    }

    // ---- error paths of the forms ----

    @Test
    public void blockedUserIsSentToRecoveryAndFormsShowTheirOwnErrors() throws Exception {
        Server server = AppHost.server();
        LoginActivity login = loginScreen();
        click(login.findViewById(R.id.bt_login));
        LoginFragment form = waitFragment(login, LoginFragment.class);
        // The phone is left empty and the password is too short, so both inline field errors come
        // from local checks, with no request.
        type(form, R.id.edt_password_login, "abc");
        click(form.requireView().findViewById(R.id.bt_login));
        assertEquals("Введите номер телефона", this.<TextView>view(form, R.id.txt_phone_error).getText().toString());
        assertEquals("Минимальная длина пароля: 6", this.<TextView>view(form, R.id.txt_pwd_error).getText().toString());

        type(form, R.id.edt_phone_login, "445550011");
        type(form, R.id.edt_password_login, "secret3");
        click(form.requireView().findViewById(R.id.bt_login));
        assertSnackbar(login, "Вход заблокирован. Восстановите пароль"); // before the captcha's answer, which takes time
        CaptchaFragment captcha = waitFragment(login, CaptchaFragment.class);
        waitCaptchaImage(captcha);
        type(captcha, R.id.edt_captcha, server.lastCaptcha("375445550011"));
        click(captcha.requireView().findViewById(R.id.bt_continue));
        CodeFragment code = waitFragment(login, CodeFragment.class);
        // The code screen's title ends with the full number, showing that the phone was carried
        // into recovery with its country code.
        assertTrue(this.<TextView>view(code, R.id.title_main).getText().toString().endsWith("+375445550011"));
        type(code, R.id.edt_code, "12345");
        click(code.requireView().findViewById(R.id.bt_continue));
        assertEquals("Неверная длина кода", this.<TextView>view(code, R.id.txt_error).getText().toString());
        // Chosen to differ from the real code, as in the registration test.
        String wrong = "000000".equals(server.lastCode("375445550011")) ? "111111" : "000000";
        type(code, R.id.edt_code, wrong);
        click(code.requireView().findViewById(R.id.bt_continue));
        assertSnackbar(login, "Неверный код");
    }

    @Test
    public void captchaThatDidNotComeLeavesNoEndlessLoading() throws Exception {
        LoginActivity login = loginScreen();
        click(login.findViewById(R.id.bt_register));
        RegistryFragment registry = waitFragment(login, RegistryFragment.class);
        type(registry, R.id.phoneEditText, "29" + (1000000 + new Random().nextInt(8999999)));
        // the connection drops while the captcha loads, and the user does not repeat the call
        Dispatcher requests = AppHost.requests();
        synchronized (AppHost.standinState()) {
            click(registry.requireView().findViewById(R.id.bt_continue));
            AppHost.waitFor("captcha asked", () -> requests.runningCallsCount() > 0);
            requests.cancelAll();
        }
        // The cancelled call is expected to end in a connection-problem dialog, and its negative
        // button declines to try again.
        AppHost.waitFor("connection problem", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        CaptchaFragment captcha = waitFragment(login, CaptchaFragment.class);
        type(captcha, R.id.edt_captcha, "ABC");
        click(captcha.requireView().findViewById(R.id.bt_continue));
        // With no captcha key, continuing must not leave a loading dialog up; the latest dialog
        // being hidden shows it was closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- helpers ----

    /** Waits for the captcha's answer (its image and key) that the screen asked for when it opened. */
    private static void waitCaptchaImage(CaptchaFragment captcha) {
        ImageView image = captcha.requireView().findViewById(R.id.iv_captcha);
        // A drawable on the image is the visible sign that the answer was handled.
        AppHost.waitFor("captcha image", () -> image.getDrawable() != null);
    }

    /** The main screen of a start with the stored token, its contracts listed. */
    private static MainActivity mainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = AppHost.follow(splash, MainActivity.class);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Callers can rely on the contract request having been answered and listed, not only on
        // the activity having started.
        AppHost.waitFor("contracts listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return main;
    }

    /** A user who registered elsewhere (another phone), through the same calls the app makes. */
    private static void registerAtServer(String phone, String password) throws Exception {
        ApiClient api = RestFactory.getInstance().getClient();
        // The captcha request returns the key that the captcha answer must be sent with.
        String key = api.getCaptcha(new CheckPhoneRequest(phone)).execute().body().getKey();
        api.registerViaCaptcha(new CaptchaRequest(phone, AppHost.server().lastCaptcha(phone), key)).execute();
        // Confirming the phone returns the registration code that the final registration call
        // needs.
        String code = api.confirmPhone(new ConfirmPhoneRequest(phone, AppHost.server().lastCode(phone))).execute()
                .body().getRegistrationCode().getCode();
        RegistrationRequest request = new RegistrationRequest(phone, code);
        request.setPassword(password);
        request.setPasswordConfirmation(password);
        // Fails the test early if the account could not be created, rather than later at log-in.
        assertTrue(api.registration(request).execute().isSuccessful());
    }

    /** The HTTP status the stand-in answers to a GET with this token. */
    private static int status(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("mbt.baseUrl") + "api/v2/" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c.getResponseCode();
    }

    /**
     * The unchecked cast lets callers write this.<TextView>view(...) without casting; a wrong type
     * fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <V extends View> V view(Fragment fragment, int id) {
        return (V) fragment.requireView().findViewById(id);
    }

    private static void assertSnackbar(Activity activity, String text) {
        // Polls because the snackbar appears only once the answer has been handled; its text view
        // is looked up by the material library's id.
        AppHost.waitFor("snackbar " + text, () -> {
            TextView shown = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            return shown != null && text.equals(shown.getText().toString());
        });
    }

    /** The log-in screen of a start after the onboarding was seen, on its welcome page. */
    private static LoginActivity loginScreen() throws Exception {
        // Marks the onboarding as seen, so the splash goes straight to log-in.
        LocalData.INSTANCE.firstLaunchLoaded();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginActivity login = AppHost.follow(splash, LoginActivity.class);
        // Waits for the welcome page, whose buttons each test taps next.
        waitFragment(login, WelcomeFragment.class);
        return login;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitFragment(FragmentActivity activity, Class<T> type) {
        AppHost.waitFor(type.getSimpleName(), () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(by.pribevia.my.R.id.container);
            // A non-null view means the fragment has built its views, so findViewById on it will
            // work.
            return type.isInstance(f) && f.getView() != null;
        });
        // Looked up again after the wait, since the condition only checked the type.
        return (T) activity.getSupportFragmentManager().findFragmentById(by.pribevia.my.R.id.container);
    }

    private static void type(Fragment fragment, int id, String text) {
        EditText field = fragment.requireView().findViewById(id);
        // setText runs the field's text watchers, as typing would.
        field.setText(text);
        // Runs whatever the watchers posted, so the form's state is current before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap a second after the last one (the app's buttons drop taps that come faster). */
    private static void click(View view) {
        // Moving the looper's clock on by 1.1 s puts each tap past the one-second window in which
        // repeated taps are ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // performClick returns false when the view has no click listener, so the assertion catches
        // a tap that did nothing.
        assertTrue(view.performClick());
        // Runs the work the click posted to the main thread before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
