/*
 * Runs the profile, password, language, two-factor and settings screens of MainActivity under
 * Robolectric. Each change is checked both on screen and on the local HTTP server, which the http
 * helper reaches at 127.0.0.1. Tests log in as seeded users, act through the drawer, dialogs and
 * forms, and then read users/self from the server. Tests that alter the server's user data put it
 * back in finally blocks: restoreUser1, a language reset or a two-factor reset. restoreUser1 copes
 * with whatever password or phone a test left behind. Taps right after a screen change go through
 * tap(), so the app's click guard does not drop them.
 */
package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.data.LocalData;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.fragments.auth.CodeFragment;
import by.pribevia.mybeltelecom.fragments.main.profile.ChangePwdFragment;
import by.pribevia.mybeltelecom.fragments.main.profile.LangFragment;
import by.pribevia.mybeltelecom.fragments.main.profile.ProfileFragment;
import by.pribevia.mybeltelecom.fragments.main.profile.SecureFragment;
import by.pribevia.mybeltelecom.fragments.main.settings.SettingsFragment;
import by.pribevia.mybeltelecom.fragments.main.statistics.email.EmailInputFragment;
import by.pribevia.mybeltelecom.rest.ApiClient;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.requests.LoginRequest;
import by.pribevia.mybeltelecom.rest.models.response.LoginResponse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Profile, password, language, security and settings, run from the drawer of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {
    private static final String PHONE = "375291234567";
    private static final String PASSWORD = "secret1";
    /**
     * This seeded user has e-mailed two-factor switched on. Its codes are read from the server
     * under EMAIL_2FA.
     */
    private static final String PHONE_2FA = "375337654321";
    private static final String PASSWORD_2FA = "secret2";
    private static final String EMAIL_2FA = "olga@example.by";

    @Rule
    public final AppHost.Process process = new AppHost.Process();

    @Test
    public void profileEditsNameEmailAndPhone() throws Exception {
        MainActivity main = startMain(PHONE, PASSWORD);
        // The test changes user 1's name, e-mail and phone, so finally restores them even when an
        // assertion fails.
        try {
            ProfileFragment profile = open(main, R.id.profile, ProfileFragment.class);
            AppHost.show(main, "profile-1");
            assertTrue(AppHost.texts(main).contains("Иван Петров"));

            // name
            profile.requireView().findViewById(R.id.nameLayout).performClick();
            DialogFragment nameDialog = dialog(main, "ProfileInputFragmentDialog");
            showDialog(nameDialog, "profile-2-name");
            type(nameDialog.requireView(), R.id.input, "Иван Сидоров");
            nameDialog.requireView().findViewById(R.id.ok).performClick();
            AppHost.waitFor("name shown", () -> "Иван Сидоров".equals(text(profile.requireView(), R.id.name)));
            // The new name is checked on the server too, through users/self with the token the app
            // holds.
            assertEquals("Иван Сидоров", self(token()).get("name").getAsString());

            // e-mail, then its confirmation link
            profile.requireView().findViewById(R.id.emailLayout).performClick();
            EmailInputFragment emailScreen = current(main, EmailInputFragment.class);
            type(emailScreen.requireView(), R.id.etEmail, "ivan.new@example.by");
            emailScreen.requireView().findViewById(R.id.tvSave).performClick();
            // Only the start of the snackbar is compared, since the check-email message may go on
            // after that key's text.
            AppHost.waitFor("check e-mail message", () -> snackbar(main).startsWith(LocalData.INSTANCE.getStringForLayoutByKey("s_check_email")));
            ProfileFragment back = current(main, ProfileFragment.class);
            AppHost.show(main, "profile-3-email-pending");
            // While unconfirmed, the e-mail row shows the add-email label followed by the pending
            // label in brackets.
            assertEquals(LocalData.INSTANCE.getStringForLayoutByKey("ios.add_email") + " (" + LocalData.INSTANCE.getStringForLayoutByKey("s_pending_email") + ")",
                    text(back.requireView(), R.id.subInfoEmail));
            // For an address, the server's last code is the confirmation link's token.
            String link = AppHost.server().lastCode("ivan.new@example.by");
            AppHost.waitSubscribed(); // the confirmation comes by push
            // Opening the link needs no token. The server confirms the address, and the
            // confirmation reaches the app by push, which is why the subscription was awaited
            // first.
            http("GET", "api/v2/email/verify/" + link, null, null);
            expectSnackbar(main, LocalData.INSTANCE.getStringForLayoutByKey("email_confirmed"));
            assertEquals(LocalData.INSTANCE.getStringForLayoutByKey("ios.add_email"), text(back.requireView(), R.id.subInfoEmail));

            // phone, with the country picker and the SMS code
            back.requireView().findViewById(R.id.phoneLayout).performClick();
            DialogFragment phoneDialog = dialog(main, "ChangePhoneProfileFragmentDialog");
            phoneDialog.requireView().findViewById(R.id.edt_country_register).performClick();
            // The country picker is a child dialog of the phone dialog under the tag
            // COUNTRY_PICKER, so it is looked up in the child fragment manager.
            AppHost.waitFor("picker", () -> phoneDialog.getChildFragmentManager().findFragmentByTag("COUNTRY_PICKER") != null);
            DialogFragment picker = (DialogFragment) phoneDialog.getChildFragmentManager().findFragmentByTag("COUNTRY_PICKER");
            // Searching by the dialling code narrows the list to a single country, which both the
            // adapter count and the laid-out rows confirm.
            type(picker.requireView(), R.id.edt_search, "375");
            RecyclerView countries = picker.requireView().findViewById(R.id.rv_countries);
            AppHost.waitFor("Belarus listed", () -> countries.getAdapter().getItemCount() == 1 && countries.getChildCount() == 1);
            showDialog(picker, "profile-4-country");
            countries.getChildAt(0).performClick();
            // Choosing the country closes the picker and writes its dialling code into
            // edt_country_register.
            AppHost.waitFor("picker closed", () -> phoneDialog.getChildFragmentManager().findFragmentByTag("COUNTRY_PICKER") == null);
            type(phoneDialog.requireView(), R.id.phoneEditText, "447778899");
            assertEquals("375", text(phoneDialog.requireView(), R.id.edt_country_register));
            showDialog(phoneDialog, "profile-5-phone");
            phoneDialog.requireView().findViewById(R.id.ok).performClick();
            DialogFragment codeDialog = dialog(main, "ProfileInputFragmentDialog");
            // The SMS code is read for the full number: the dialling code followed by the nine
            // typed digits.
            type(codeDialog.requireView(), R.id.input, AppHost.server().lastCode("375447778899"));
            codeDialog.requireView().findViewById(R.id.ok).performClick();
            expectSnackbar(main, LocalData.INSTANCE.getStringForLayoutByKey("phone_success"));
            AppHost.show(main, "profile-6-phone-changed");
            // The drawer shows the number grouped with brackets and dashes, while the server keeps
            // the digits alone.
            assertTrue(AppHost.texts(main).contains("+375 (44) 777-88-99"));
            assertEquals("375447778899", self(token()).get("phone").getAsString());
        } finally {
            restoreUser1();
        }
    }

    @Test
    public void changePasswordKeepsTheLengthRules() throws Exception {
        MainActivity main = startMain(PHONE, PASSWORD);
        try {
            ProfileFragment profile = open(main, R.id.profile, ProfileFragment.class);
            // The password screen replaces ProfileFragment in the container.
            profile.requireView().findViewById(R.id.changePwd).performClick();
            View form = current(main, ChangePwdFragment.class).requireView();
            type(form, R.id.oldPwd, PASSWORD);
            type(form, R.id.newPwd, "abc");
            type(form, R.id.pwdConfirm, "abc");
            // A three-character password keeps next disabled. nextInfo explains why in a toast:
            // the minlength text plus the minimum, 6.
            assertFalse(form.findViewById(R.id.next).isEnabled());
            form.findViewById(R.id.nextInfo).performClick();
            assertEquals(LocalData.INSTANCE.getPWDValidation("minlength") + " 6", ShadowToast.getTextOfLatestToast());

            type(form, R.id.newPwd, "secret1new");
            type(form, R.id.pwdConfirm, "secret1new");
            // Ten characters, the same in both fields, meet the rules, so next becomes enabled.
            assertTrue(form.findViewById(R.id.next).isEnabled());
            AppHost.show(main, "password-1");
            form.findViewById(R.id.next).performClick();
            expectSnackbar(main, LocalData.INSTANCE.getStringForLayoutByKey("password_success"));
            current(main, ProfileFragment.class);
            // Logging in with the new password shows that the server took it. restoreUser1 sets it
            // back afterwards.
            login(PHONE, "secret1new");
            assertNotNull(self(token()).get("id"));
        } finally {
            restoreUser1();
        }
    }

    @Test
    public void languageChangesTheTextsAndTellsTheServer() throws Exception {
        MainActivity main = startMain(PHONE, PASSWORD);
        try {
            SettingsFragment settings = open(main, R.id.settings, SettingsFragment.class);
            assertEquals("Русский", text(settings.requireView(), R.id.tv_lang));
            AppHost.show(main, "language-1-ru");
            assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains("Язык"));

            // Row 2 of the three languages is chosen. The app restarts MainActivity, so later
            // checks use the returned activity, not main.
            MainActivity english = chooseLanguage(main, settings, 2);
            SettingsFragment englishSettings = current(english, SettingsFragment.class);
            AppHost.show(english, "language-2-en");
            // The server may hear of the language after the screen changes, so each poll logs in
            // again and rereads users/self.
            AppHost.waitFor("the server told", () -> "en".equals(selfQuietly().get("language").getAsString()));
            assertTrue(AppHost.texts(english).toString(), AppHost.texts(english).contains("Language"));
            assertEquals("Profile", String.valueOf(english.getNavigationView().getMenu().findItem(R.id.profile).getTitle()));

            // The fragment and activity in use are the ones from the last restart, since the
            // earlier instances are gone.
            MainActivity belarusian = chooseLanguage(english, englishSettings, 1);
            SettingsFragment belarusianSettings = current(belarusian, SettingsFragment.class);
            AppHost.show(belarusian, "language-3-by");
            AppHost.waitFor("the server told", () -> "by".equals(selfQuietly().get("language").getAsString()));
            assertTrue(AppHost.texts(belarusian).toString(), AppHost.texts(belarusian).contains("Мова"));
            assertEquals("Беларуская", text(belarusianSettings.requireView(), R.id.tv_lang));
            assertEquals("Профіль", String.valueOf(belarusian.getNavigationView().getMenu().findItem(R.id.profile).getTitle()));
        } finally {
            // The language is set back over the API with a fresh login, whatever state the test
            // ended in.
            http("PUT", "api/v2/users/1", login(PHONE, PASSWORD), "{\"language\":\"ru\"}");
        }
    }

    @Test
    public void twoFactorGoesOffWithTheMailedCodeAndOnAgain() throws Exception {
        MainActivity main = startMain(PHONE_2FA, PASSWORD_2FA);
        try {
            ProfileFragment profile = open(main, R.id.profile, ProfileFragment.class);
            profile.requireView().findViewById(R.id.secureLayout).performClick();
            SecureFragment secure = current(main, SecureFragment.class);
            SwitchCompat twoFa = secure.requireView().findViewById(R.id.switchEmail2FA);
            assertTrue(twoFa.isChecked());
            AppHost.show(main, "secure-1");

            // Switching off does not disable right away: a CodeFragment asks for the code mailed
            // to the user's address.
            twoFa.performClick();
            CodeFragment code = current(main, CodeFragment.class);
            expectSnackbar(main, LocalData.INSTANCE.getStringForLayoutByKey("mobile.two_fa_for_disable_email"));
            AppHost.show(main, "secure-2-code");
            type(code.requireView(), R.id.edt_code, AppHost.server().lastCode(EMAIL_2FA));
            // tap() is needed because the continue button comes right after a screen change and
            // would drop a quicker tap.
            tap(code.requireView().findViewById(R.id.bt_continue));
            expectSnackbar(main, LocalData.INSTANCE.getStringForLayoutByKey("mobile.two_fa_for_disabled"));
            SecureFragment again = current(main, SecureFragment.class);
            SwitchCompat off = again.requireView().findViewById(R.id.switchEmail2FA);
            assertFalse(off.isChecked());
            // The server keeps the two-factor flag as 0 or 1.
            assertEquals(0, self(token()).get("is_email_2fa_enabled").getAsInt());

            // Switching two-factor back on needs no code, only the confirming snackbar.
            off.performClick();
            expectSnackbar(main, LocalData.INSTANCE.getStringForLayoutByKey("mobile.two_fa_enabled"));
            // The stored user data is awaited as well, so the switch's state is read after the app
            // has saved the change.
            AppHost.waitFor("stored", () -> UserStorage.getInstance(App.instance).getUserData().isEmail2faEnabled());
            assertTrue(off.isChecked());
            assertEquals(1, self(token()).get("is_email_2fa_enabled").getAsInt());
        } finally {
            // Two-factor is switched back on over the API with the app's current token, even if
            // the test stopped halfway.
            http("PUT", "api/v2/2fa/email", token(), "{\"enable\":true}");
        }
    }

    @Test
    public void profileAndPasswordMistakesGetTheAppsOwnMessages() throws Exception {
        MainActivity main = startMain(PHONE, PASSWORD);
        try {
            // The checks run in a separate method so that the finally block restores user 1
            // whatever step fails.
            mistakes(main);
        } finally {
            restoreUser1();
        }
    }

    /**
     * Walks through rejected inputs in one session, and the order matters. The wrong SMS code is
     * entered in the phone dialog left open by the number checks. The second, unconfirmed address
     * is what makes the two-factor switch refuse afterwards. The closing login with the original
     * password shows that the wrong password change altered nothing.
     */
    private static void mistakes(MainActivity main) throws Exception {
        ProfileFragment profile = open(main, R.id.profile, ProfileFragment.class);

        // a one-letter name stays in the dialog
        profile.requireView().findViewById(R.id.nameLayout).performClick();
        DialogFragment nameDialog = dialog(main, "ProfileInputFragmentDialog");
        type(nameDialog.requireView(), R.id.input, "a");
        nameDialog.requireView().findViewById(R.id.ok).performClick();
        // A one-letter name is refused with a toast, and isAdded shows that the dialog stayed
        // open.
        assertEquals("Введите корректные данные.", ShadowToast.getTextOfLatestToast());
        assertTrue(nameDialog.isAdded());
        nameDialog.requireView().findViewById(R.id.cancel).performClick();

        // no number, then a number without a Belarusian operator code
        profile.requireView().findViewById(R.id.phoneLayout).performClick();
        DialogFragment phoneDialog = dialog(main, "ChangePhoneProfileFragmentDialog");
        // With no number typed, ok writes an error into txt_phone_error without sending anything.
        phoneDialog.requireView().findViewById(R.id.ok).performClick();
        assertEquals(LocalData.INSTANCE.getStringForLayoutByKey("ios.title_phone_b"), text(phoneDialog.requireView(), R.id.txt_phone_error));
        type(phoneDialog.requireView(), R.id.phoneEditText, "121234567");
        phoneDialog.requireView().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(LocalData.INSTANCE.getStringForLayoutByKey("ios.error_sms_code"), ShadowToast.getTextOfLatestToast());
        // A number without a Belarusian operator code brings a toast and a separate error under
        // the field.
        assertEquals(LocalData.INSTANCE.getStringForLayoutByKey("invalid_tel"), text(phoneDialog.requireView(), R.id.txt_phone_error));

        // a wrong SMS code leaves the phone as it was
        type(phoneDialog.requireView(), R.id.phoneEditText, "447778899");
        phoneDialog.requireView().findViewById(R.id.ok).performClick();
        DialogFragment codeDialog = dialog(main, "ProfileInputFragmentDialog");
        String code = AppHost.server().lastCode("375447778899");
        // Choosing between two fixed codes guarantees a code different from the one sent, whatever
        // that was.
        type(codeDialog.requireView(), R.id.input, code.equals("111111") ? "222222" : "111111");
        codeDialog.requireView().findViewById(R.id.ok).performClick();
        expectSnackbar(main, LocalData.INSTANCE.getStringForValidationErrorByKey("cached_code"));
        // After the wrong code, the server still holds the original phone.
        assertEquals(PHONE, self(token()).get("phone").getAsString());

        // the same e-mail again is not sent; a new one must be confirmed before two-factor can use it
        profile.requireView().findViewById(R.id.emailLayout).performClick();
        EmailInputFragment emailScreen = current(main, EmailInputFragment.class);
        // Saving the address the user already has is refused with the email_same message.
        type(emailScreen.requireView(), R.id.etEmail, "ivan@example.by");
        emailScreen.requireView().findViewById(R.id.tvSave).performClick();
        expectSnackbar(main, LocalData.INSTANCE.getStringForLayoutByKey("email_same"));
        type(emailScreen.requireView(), R.id.etEmail, "ivan.other@example.by");
        // A different address is saved but left unconfirmed. That is why switching two-factor on
        // right after is refused.
        emailScreen.requireView().findViewById(R.id.tvSave).performClick();
        current(main, ProfileFragment.class).requireView().findViewById(R.id.secureLayout).performClick();
        SwitchCompat twoFa = current(main, SecureFragment.class).requireView().findViewById(R.id.switchEmail2FA);
        twoFa.performClick();
        expectSnackbar(main, LocalData.INSTANCE.getStringForLayoutByKey("mobile.two_fa_email_verify"));
        assertFalse(twoFa.isChecked());
        assertEquals(0, self(token()).get("is_email_2fa_enabled").getAsInt());
        // Back from the security screen to the profile for the password checks.
        main.onBackPressed();

        // password: too long, not repeated, then a wrong current one (the server's answer)
        current(main, ProfileFragment.class).requireView().findViewById(R.id.changePwd).performClick();
        View form = current(main, ChangePwdFragment.class).requireView();
        type(form, R.id.oldPwd, PASSWORD);
        // Seventeen characters exceed the maximum of 16 that the toast names.
        type(form, R.id.newPwd, "abcdefghijklmnopq");
        type(form, R.id.pwdConfirm, "abcdefghijklmnopq");
        form.findViewById(R.id.nextInfo).performClick();
        assertEquals(LocalData.INSTANCE.getPWDValidation("maxlength") + " 16", ShadowToast.getTextOfLatestToast());
        // Only newPwd changes, so the confirmation no longer matches and nextInfo reports the
        // mismatch.
        type(form, R.id.newPwd, "secret2new");
        form.findViewById(R.id.nextInfo).performClick();
        assertEquals(LocalData.INSTANCE.getStringForLayoutByKey("password_confirmation"), ShadowToast.getTextOfLatestToast());
        // Now both new fields match but the current password is wrong. The refusal comes from the
        // server, and its English text is shown as it arrives.
        type(form, R.id.oldPwd, "secret9");
        type(form, R.id.pwdConfirm, "secret2new");
        form.findViewById(R.id.next).performClick();
        expectSnackbar(main, "The current password is wrong.");
        assertTrue(current(main, ChangePwdFragment.class).isVisible());
        login(PHONE, PASSWORD);
    }

    @Test
    public void twoFactorOffNeedsTheRightCodeAndBlocksTheEmailChange() throws Exception {
        MainActivity main = startMain(PHONE_2FA, PASSWORD_2FA);
        open(main, R.id.profile, ProfileFragment.class).requireView().findViewById(R.id.secureLayout).performClick();
        current(main, SecureFragment.class).requireView().findViewById(R.id.switchEmail2FA).performClick();
        CodeFragment code = current(main, CodeFragment.class);
        String mailed = AppHost.server().lastCode(EMAIL_2FA);
        // The same two-code choice as in mistakes guarantees a wrong code.
        type(code.requireView(), R.id.edt_code, mailed.equals("111111") ? "222222" : "111111");
        tap(code.requireView().findViewById(R.id.bt_continue));
        expectSnackbar(main, LocalData.INSTANCE.getStringForValidationErrorByKey("cached_code"));
        // The failed code leaves two-factor switched on at the server.
        assertEquals(1, self(token()).get("is_email_2fa_enabled").getAsInt());

        // Leaving the code screen returns to the security screen with the switch still on.
        main.onBackPressed();
        assertTrue(((SwitchCompat) current(main, SecureFragment.class).requireView().findViewById(R.id.switchEmail2FA)).isChecked());
        main.onBackPressed();
        current(main, ProfileFragment.class).requireView().findViewById(R.id.emailLayout).performClick();
        // While two-factor is on, the e-mail row refuses the change with a toast, and the profile
        // stays shown.
        assertEquals(LocalData.INSTANCE.getStringForLayoutByKey("mobile.email_change_2fa"), ShadowToast.getTextOfLatestToast());
        current(main, ProfileFragment.class);
    }

    // ---- helpers ----

    /**
     * A user logged in on an earlier run: the token and the user data are stored, as LoginFragment leaves them
     * (with the e-mailed code for the user who has two-factor on).
     */
    private static MainActivity startMain(String phone, String password) throws Exception {
        // For the two-factor user, the first login only makes the server mail a code. The second
        // login sends that code, and its access token is stored for the app.
        if (phone.equals(PHONE_2FA)) {
            ApiClient client = RestFactory.getInstance().getClient();
            client.login(new LoginRequest(phone, password, null)).execute();
            LoginResponse answer = client.login(new LoginRequest(phone, password, AppHost.server().lastCode(EMAIL_2FA))).execute().body();
            UserStorage.getInstance(App.instance).setToken(answer.getAccess_token());
            LocalData.INSTANCE.firstLaunchLoaded();
        } else {
            AppHost.storeToken(phone, password);
        }
        // User data is fetched and saved before SplashActivity starts, so MainActivity finds it in
        // UserStorage.
        UserStorage.getInstance(App.instance).saveUserData(RestFactory.getInstance().getClient().getSelfUserData().execute().body());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = AppHost.follow(splash, MainActivity.class);
        AppHost.waitFor("user data", () -> UserStorage.getInstance(App.instance).getUserData() != null);
        return main;
    }

    private static <T extends Fragment> T open(MainActivity main, int item, Class<T> type) {
        // onNavigationItemSelected is called directly instead of tapping the drawer, and then the
        // fragment type is awaited.
        main.onNavigationItemSelected(main.getNavigationView().getMenu().findItem(item));
        return current(main, type);
    }

    private static <T extends Fragment> T current(MainActivity main, Class<T> type) {
        // Only a view is required here, not the resumed state that the payments tests also check.
        AppHost.waitFor(type.getSimpleName(), () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(by.pribevia.my.R.id.container))
                && main.getSupportFragmentManager().findFragmentById(by.pribevia.my.R.id.container).getView() != null);
        return type.cast(main.getSupportFragmentManager().findFragmentById(by.pribevia.my.R.id.container));
    }

    private static DialogFragment dialog(MainActivity main, String tag) {
        // Dialogs are found by the tag they were shown under and returned once their view exists.
        AppHost.waitFor(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Saves the dialog's own window as target/screens/NAME.png and prints its texts. */
    private static void showDialog(DialogFragment dialog, String name) throws Exception {
        // The dialog draws in its own window, so its decor view is measured within the screen's
        // bounds and laid out by hand before drawing. Without that, its size would be zero and
        // createBitmap would throw.
        View root = dialog.requireDialog().getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(root.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<TextView> all = new ArrayList<>();
        // find with id 0 collects every TextView. Only those shown with non-empty text are
        // printed.
        find(root, 0, all);
        List<String> texts = new ArrayList<>();
        for (TextView t : all) if (t.isShown() && t.getText().length() > 0) texts.add(t.getText().toString());
        System.out.println("[" + name + "] " + dialog.getClass().getSimpleName() + ": " + texts);
    }

    /** Settings, its language row, then the row at this place of the list; the app restarts MainActivity. */
    private static MainActivity chooseLanguage(MainActivity main, SettingsFragment settings, int row) throws Exception {
        // tap() waits past the click guard. The list must hold all three languages before the row
        // index picks one.
        tap(settings.requireView().findViewById(R.id.lnr_lang));
        LangFragment lang = current(main, LangFragment.class);
        RecyclerView rows = lang.requireView().findViewById(R.id.rv_lang);
        AppHost.waitFor("languages listed", () -> rows.getChildCount() == 3);
        tap(rows.getChildAt(row));
        return AppHost.follow(main, MainActivity.class);
    }

    /** A tap a moment after the screen appeared (the app's safe-click listeners drop quicker ones). */
    private static void tap(View view) {
        // 1100 ms is just over the one-second window in which the click listeners drop taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        // String.valueOf turns a null text into the string null instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Waits for the message, letting the clock run as on the phone: a new message comes in once the last one has gone out. */
    private static void expectSnackbar(MainActivity main, String text) {
        // Each poll advances the main looper by 100 ms, so an earlier snackbar can time out and
        // the expected one can take its place.
        AppHost.waitFor("the message " + text, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return snackbar(main).equals(text);
        });
    }

    /** The text of the newest snackbar on the screen, "" without one. */
    private static String snackbar(MainActivity main) {
        List<TextView> found = new ArrayList<>();
        // Every snackbar_text under the decor view is collected, and the last one in layout order
        // counts as the newest.
        find(main.getWindow().getDecorView(), R.id.snackbar_text, found);
        return found.isEmpty() ? "" : String.valueOf(found.get(found.size() - 1).getText());
    }

    /** The TextViews with this id under view (id 0: all of them). */
    private static void find(View view, int id, List<TextView> out) {
        // An id of 0 matches every TextView. A view is added before its children are visited.
        if ((id == 0 || view.getId() == id) && view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private static String token() {
        // Read anew on every call, since a phone or password change can leave the app holding a
        // new token.
        return UserStorage.getInstance(App.instance).getToken();
    }

    /** The user as the stand-in keeps it. */
    private static JsonObject self(String token) throws Exception {
        // A status of 400 or more surfaces as an AssertionError from http().
        return JsonParser.parseString(http("GET", "api/v2/users/self", token, null)).getAsJsonObject();
    }

    /**
     * Checked exceptions are wrapped in AssertionError so the call fits a waitFor lambda. Each
     * call logs in as user 1, so it serves only user 1's checks.
     */
    private static JsonObject selfQuietly() {
        try {
            return self(login(PHONE, PASSWORD));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String login(String phone, String password) throws Exception {
        // The JSON is built by concatenation, so phone and password must hold no quotes or
        // backslashes. A refused login surfaces as AssertionError, which restoreUser1 relies on.
        String body = "{\"username\":\"" + phone + "\",\"password\":\"" + password + "\"}";
        return JsonParser.parseString(http("POST", "api/v2/oauth/token", null, body)).getAsJsonObject().get("access_token").getAsString();
    }

    /** Puts the seeded user 1 back as it was, for the tests that come after. */
    private static void restoreUser1() throws Exception {
        // Tries each state a test can leave. First the original login. Failing that, the new
        // password, which is then set back, taking the new token from access_token.value in the
        // reply. Failing that, the changed phone with the original password. A changed phone is
        // requested back and confirmed with the server's last code for the original number. Then
        // the name and address are rewritten.
        String phone = PHONE;
        String token;
        try {
            token = login(PHONE, PASSWORD);
        } catch (AssertionError e) {
            try {
                token = login(PHONE, "secret1new");
                token = JsonParser.parseString(http("PUT", "api/v2/users/1", token,
                        "{\"old_password\":\"secret1new\",\"password\":\"" + PASSWORD + "\",\"password_confirmation\":\"" + PASSWORD + "\"}"))
                        .getAsJsonObject().getAsJsonObject("access_token").get("value").getAsString();
            } catch (AssertionError e2) {
                phone = "375447778899";
                token = login(phone, PASSWORD);
            }
        }
        if (!phone.equals(PHONE)) {
            http("POST", "api/v2/change-phone-request", token, "{\"phone\":\"" + PHONE + "\"}");
            token = JsonParser.parseString(http("POST", "api/v2/change-phone-confirm", token,
                    "{\"phone\":\"" + PHONE + "\",\"change_code\":\"" + AppHost.server().lastCode(PHONE) + "\"}"))
                    .getAsJsonObject().getAsJsonObject("access_token").get("value").getAsString();
        }
        http("PUT", "api/v2/users/1", token, "{\"id\":\"1\",\"name\":\"Иван Петров\",\"email\":\"ivan@example.by\"}");
        String link = AppHost.server().lastCode("ivan@example.by");
        // The verify call is skipped when no link was recorded for the address or when
        // is_email_verified is already 1.
        if (link != null && !self(token).get("is_email_verified").getAsString().equals("1")) http("GET", "api/v2/email/verify/" + link, null, null);
    }

    private static String http(String verb, String path, String token, String json) throws Exception {
        // The bearer header is added only when a token is given, and a JSON body only when json is
        // non-null.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.server().httpPort() + "/" + path).openConnection();
        c.setRequestMethod(verb);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above are read from the error stream, since getInputStream throws
        // for them. They then fail with the verb, path, status and body.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            String text = buf.toString(StandardCharsets.UTF_8);
            if (status >= 400) throw new AssertionError(verb + " " + path + " -> " + status + " " + text);
            return text;
        }
    }
}
