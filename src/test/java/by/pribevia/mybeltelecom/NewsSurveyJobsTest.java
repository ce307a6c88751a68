/*
 * Robolectric tests that drive the app through its news list and filter, the offer card, guest
 * access, the survey prompt and screen, the rate-app prompt, the about screen and the profile
 * archive. Most tests start at SplashActivity and use AppHost.follow to reach the next screen.
 * They then click views found by id, tag or exact text, and check fragment lists, started intents,
 * UserStorage and LocalData, and the server's copy of the user through the app's own ApiClient.
 * The helpers at the bottom find views, read the top fragment in the container and drain started
 * intents, and every test relies on them.
 */
package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.activities.LoginActivity;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.activities.SurveyActivity;
import by.pribevia.mybeltelecom.data.LocalData;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog;
import by.pribevia.mybeltelecom.dialogs.RateAppDialogFragment;
import by.pribevia.mybeltelecom.fragments.main.AboutFragment;
import by.pribevia.mybeltelecom.fragments.main.news.NewsFilterFragment;
import by.pribevia.mybeltelecom.fragments.main.news.NewsFragment;
import by.pribevia.mybeltelecom.fragments.main.profile.ArchiveFragment;
import by.pribevia.mybeltelecom.rest.ApiClient;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.User;
import by.pribevia.mybeltelecom.rest.models.requests.CaptchaRequest;
import by.pribevia.mybeltelecom.rest.models.requests.CheckPhoneRequest;
import by.pribevia.mybeltelecom.rest.models.requests.ConfirmPhoneRequest;
import by.pribevia.mybeltelecom.rest.models.requests.LoginRequest;
import by.pribevia.mybeltelecom.rest.models.requests.RegistrationRequest;
import by.pribevia.mybeltelecom.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** News with its filter and offers, the survey and the rate-app prompt, the about screen and the archive. */
@RunWith(RobolectricTestRunner.class)
public class NewsSurveyJobsTest {
    /**
     * Title of the offer item; the main screen shows it as a card, and it is also the first title
     * once the filter keeps only offers.
     */
    private static final String OFFER = "Два месяца ТВ в подарок";

    /**
     * JUnit needs a rule field to be public; a new Process is built for each test, since JUnit
     * makes a new test instance per method.
     */
    @Rule
    public final AppHost.Process process = new AppHost.Process();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newsPagesDetailsAndFilterKeptBetweenStarts() throws Exception {
        MainActivity main = startAs("375291234567", "secret1");
        menu(main, R.id.news);
        NewsFragment news = (NewsFragment) top(main);
        // Waits for the first page before counting, otherwise the size could still be zero.
        AppHost.waitFor("news listed", () -> news.list.size() > 0);
        // the user's regions (Minsk and its region, from the contracts) by default: 6 items, 5 a page
        assertEquals(5, news.list.size());
        RecyclerView list = news.requireView().findViewById(R.id.recyclerView);
        // Scrolling to the end asks for the next page: the 5 items already shown plus the 1 left
        // gives 6.
        scrollToEnd(main, list);
        AppHost.waitFor("second page", () -> news.list.size() == 6);
        AppHost.show(main, "news-1-list");

        // a news item opens its page
        list.scrollBy(0, -100000);
        AppHost.layout(main);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cell).performClick();
        // lastStarted drains every started intent and keeps the last one with this action, so
        // older intents cannot satisfy later checks.
        Intent tab = lastStarted(main, Intent.ACTION_VIEW);
        // The URL is the failure message, so a mismatch shows the address that was actually
        // opened.
        assertTrue(tab.getDataString(), tab.getDataString().contains("/news/301?") && tab.getDataString().endsWith("lang=ru"));

        // filter: internet news, Brest region added
        shadowOf(main).clickMenuItem(R.id.filter);
        AppHost.waitFor("filter", () -> top(main) instanceof NewsFilterFragment);
        View filter = top(main).requireView();
        filter.findViewWithTag("news_filter_byfly").performClick();
        filter.findViewWithTag("brest_region").performClick();
        AppHost.show(main, "news-2-filter");
        // A chosen filter tag is drawn in bold, which is how bold() reads the selection.
        assertTrue(bold(filter, "brest_region"));
        // Going back to the news list applies the filter; the wait below covers the reload.
        main.onBackPressed();
        AppHost.waitFor("news again", () -> top(main) instanceof NewsFragment);
        AppHost.waitFor("filtered news", () -> titles(news).size() == 3);
        assertEquals(Arrays.asList("Скорость до 500 Мбит/с в новых районах", "Плановые работы в Бресте", "Скидка 50% на видеонаблюдение"),
                titles(news));

        // the next start reads the filter back from storage
        UserStorage next = new UserStorage(App.instance);
        assertEquals(set("news_filter_byfly"), next.getNewsFilter().get("THEMES"));
        // The region set is the two default regions plus the Brest region picked above.
        assertEquals(set("minsk", "minsk_region", "brest_region"), next.getNewsFilter().get("LOCATIONS"));
    }

    @Test
    public void offerShownOnceAfterStartAndOffersFilter() throws Exception {
        MainActivity main = startAs("375291234567", "secret1");
        // The card appears only after the main screen has loaded, so the test waits for its text
        // before checking the stored flag.
        AppHost.waitFor("offer card", () -> AppHost.texts(main).contains(OFFER));
        assertTrue(UserStorage.getInstance().getStockShowed());
        View card = withText(main, OFFER);
        while (card.getId() != R.id.cell) card = (View) card.getParent();
        card.performClick();
        assertTrue(lastStarted(main, Intent.ACTION_VIEW).getDataString().contains("/news/302?"));

        menu(main, R.id.news);
        NewsFragment news = (NewsFragment) top(main);
        AppHost.waitFor("news listed", () -> news.list.size() > 0);
        shadowOf(main).clickMenuItem(R.id.filter);
        AppHost.waitFor("filter", () -> top(main) instanceof NewsFilterFragment);
        top(main).requireView().findViewWithTag("only_promo").performClick();
        main.onBackPressed();
        // The only_promo tag narrows the list to offers, here 2 items, with OFFER first.
        AppHost.waitFor("offers only", () -> titles(news).size() == 2);
        assertEquals(Arrays.asList(OFFER, "Скидка 50% на видеонаблюдение"), titles(news));
        RecyclerView list = news.requireView().findViewById(R.id.recyclerView);
        AppHost.layout(main);
        // Row 1 is the second offer; its action view is expected to be visible, and the layout
        // above makes sure the row has a view holder.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.action).getVisibility());

        // the next start shows no offer card again
        MainActivity again = AppHost.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        // This id comes from the by.pribevia.my R class, unlike most ids in this file.
        RecyclerView contracts = again.findViewById(by.pribevia.my.R.id.recyclerView);
        // Waiting for the contracts makes sure the screen has loaded, so the missing offer is not
        // just content still on its way.
        AppHost.waitFor("contracts listed", () -> contracts.getAdapter() != null && contracts.getAdapter().getItemCount() > 0);
        assertFalse(AppHost.texts(again).contains(OFFER));
    }

    @Test
    public void guestReadsAllNews() throws Exception {
        // Marks the first launch as done before the splash screen starts, then follows it to the
        // login screen.
        LocalData.INSTANCE.firstLaunchLoaded();
        LoginActivity login = AppHost.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        // Lets one second of delayed main-looper work run before the guest button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        login.findViewById(R.id.guest).performClick();
        MainActivity main = AppHost.follow(login, MainActivity.class);
        NewsFragment news = (NewsFragment) top(main);
        AppHost.waitFor("news listed", () -> news.list.size() > 0);
        RecyclerView list = news.requireView().findViewById(R.id.recyclerView);
        scrollToEnd(main, list);
        // A guest gets 8 items over two pages, while the logged-in user above gets 6 with the
        // default regions.
        AppHost.waitFor("second page", () -> news.list.size() == 8);
        // The guest menu still offers registration.
        assertNotNull(main.getNavigationView().getMenu().findItem(R.id.registration));
    }

    @Test
    public void filterRulesAndEmptyResult() throws Exception {
        MainActivity main = startAs("375291234567", "secret1");
        menu(main, R.id.news);
        NewsFragment news = (NewsFragment) top(main);
        AppHost.waitFor("news listed", () -> news.list.size() > 0);
        shadowOf(main).clickMenuItem(R.id.filter);
        AppHost.waitFor("filter", () -> top(main) instanceof NewsFilterFragment);
        View filter = top(main).requireView();
        // taking away the only theme brings back "all news"
        filter.findViewWithTag("news_filter_ims").performClick();
        filter.findViewWithTag("news_filter_ims").performClick();
        assertTrue(bold(filter, "all_news"));
        assertFalse(bold(filter, "news_filter_ims"));
        // phone news in the Grodno region alone: there are none
        filter.findViewWithTag("news_filter_ims").performClick();
        filter.findViewWithTag("all_Belarus").performClick();
        filter.findViewWithTag("grodno_region").performClick();
        assertFalse(bold(filter, "all_Belarus"));
        main.onBackPressed();
        AppHost.waitFor("empty result", () -> news.requireView().findViewById(R.id.txt_news).getVisibility() == View.VISIBLE);
        // The empty text is the localized no_data string, and the list itself is hidden.
        assertEquals(LocalData.INSTANCE.getStringForLayoutByKey("no_data"), ((TextView) news.requireView().findViewById(R.id.txt_news)).getText().toString());
        assertEquals(View.GONE, news.requireView().findViewById(R.id.recyclerView).getVisibility());

        // choosing every region one by one falls back to "all of Belarus"; reset gives the defaults back
        shadowOf(main).clickMenuItem(R.id.filter);
        AppHost.waitFor("filter", () -> top(main) instanceof NewsFilterFragment);
        View again = top(main).requireView();
        // The loop leaves out grodno_region, chosen before, so after it every listed region is
        // chosen, and the filter folds them into all_Belarus.
        for (String region : new String[] {"minsk", "minsk_region", "vitebsk_region", "brest_region", "homel_region", "mogilev_region"}) {
            again.findViewWithTag(region).performClick();
        }
        assertTrue(bold(again, "all_Belarus"));
        assertEquals(set("all_Belarus"), UserStorage.getInstance().getNewsFilter().get("LOCATIONS"));
        // The refresh menu item resets the filter to the user's default regions and to all themes.
        shadowOf(main).clickMenuItem(R.id.refresh);
        assertEquals(set("minsk", "minsk_region"), UserStorage.getInstance().getNewsFilter().get("LOCATIONS"));
        // The same filter view is checked after the reset, so the reset also redraws the tags
        // already on screen.
        assertTrue(bold(again, "all_news") && bold(again, "minsk") && !bold(again, "news_filter_ims"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void surveyAnswered() throws Exception {
        MainActivity main = startAsNewUser();
        // Accepting the prompt starts SurveyActivity for a result; Robolectric only records that
        // intent, so the test builds the activity from it.
        surveyPrompt(main).requireView().findViewById(R.id.ok).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        // The first argument is the failure message, not an expected value.
        assertEquals("the app's name, as its screens show it", "Мой кабинет", survey.getTitle().toString());
        AppHost.layout(survey);
        withText(survey, "Хорошо").performClick();
        withText(survey, "Интернет").performClick();
        withText(survey, "ТВ").performClick();
        ((EditText) ((View) withText(survey, "Что нам улучшить?").getParent()).findViewById(R.id.answer)).setText("Больше каналов");
        AppHost.show(survey, "survey-1-answers");
        survey.findViewById(R.id.send).performClick();
        // The activity finishing is the sign that the server took the answers.
        AppHost.waitFor("answers accepted", survey::isFinishing);
        // Hands the survey's result back to the main screen, as the system would.
        shadowOf(main).receiveResult(intent, shadowOf(survey).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        // Both the stored user and the server's copy have no survey pending once it is answered.
        assertNull(UserStorage.getInstance().getUserData().getSurvey());
        assertNull(self().getSurvey());
    }

    @Test
    public void surveyDeclined() throws Exception {
        MainActivity main = startAsNewUser();
        InfoFragmentDialog prompt = surveyPrompt(main);
        // The prompt's subtitle is the localized survey_title string.
        assertEquals(LocalData.INSTANCE.getStringForLayoutByKey("survey_title"),
                ((TextView) prompt.requireView().findViewById(by.pribevia.my.R.id.subTitle)).getText().toString());
        prompt.requireView().findViewById(R.id.cancel).performClick();
        // Declining clears the pending survey locally, and the next line checks the server too.
        AppHost.waitFor("survey declined", () -> UserStorage.getInstance().getUserData().getSurvey() == null);
        assertNull(self().getSurvey());
    }

    @Test
    public void surveyNotSentUntilAllAnsweredAndLeavingItDeclines() throws Exception {
        MainActivity main = startAsNewUser();
        surveyPrompt(main).requireView().findViewById(R.id.ok).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        AppHost.layout(survey);
        // Clicking a second choice in the same radio question clears the first; the layout pass
        // below lets the checked states settle before they are read.
        withText(survey, "Плохо").performClick();
        withText(survey, "Отлично").performClick();
        AppHost.layout(survey);
        // one choice only in a radio question
        assertFalse(((CompoundButton) withText(survey, "Плохо")).isChecked());
        assertTrue(((CompoundButton) withText(survey, "Отлично")).isChecked());
        withText(survey, "Телефон").performClick();
        // the free-text question is left empty: nothing goes out
        survey.findViewById(R.id.send).performClick();
        AppHost.waitFor("nothing sent", () -> true);
        assertFalse(survey.isFinishing());
        assertNotNull(self().getSurvey());

        // Leaving with back sets RESULT_CANCELED.
        survey.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(survey).getResultCode());
        // the main screen comes back with the result: the declined survey is not offered again
        ActivityController<MainActivity> screen = AppHost.controller(main).pause();
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // No new prompt is shown after the decline.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("InfoFragmentDialog"));
        AppHost.waitFor("survey declined", () -> UserStorage.getInstance().getUserData().getSurvey() == null);
        assertNull(self().getSurvey());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rateAppPromptAfterThirdStartAndEveryThirteenth() throws Exception {
        // two earlier starts that listed contracts
        LocalData.INSTANCE.setContractWasAdded(true);
        // Two increments stand for the two earlier starts; startAs below is the third start, which
        // shows the prompt.
        Utils.upCountSessionLaunch();
        Utils.upCountSessionLaunch();
        MainActivity main = startAs("375291234567", "secret1");
        RateAppDialogFragment rate = ratePrompt(main);
        // The dialog has its own window, so it is saved with showDialog and not AppHost.show.
        showDialog(rate, "rate-1-prompt");
        rate.requireView().findViewById(R.id.bt_write_us).performClick();
        // The write-us button starts a chooser; the mail intent itself is in EXTRA_INTENT.
        Intent mail = lastStarted(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:" + main.getString(R.string.email_app) + "?subject="));
        // The prompt closes after the choice.
        AppHost.waitFor("prompt closed", () -> main.getSupportFragmentManager().findFragmentByTag("rate_app") == null);

        // The count is set to 13 before the next start.
        LocalData.INSTANCE.setCountSessionLaunch(13);
        MainActivity second = AppHost.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        ratePrompt(second).requireView().findViewById(R.id.bt_not_now).performClick();
        // Choosing "not now" is counted in LocalData.
        assertEquals(1, LocalData.INSTANCE.getCountClickNotNow());

        LocalData.INSTANCE.setCountSessionLaunch(26);
        MainActivity third = AppHost.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        ratePrompt(third).requireView().findViewById(R.id.bt_rate_yes).performClick();
        // Choosing to rate opens the store page for by.pribevia.my and stops further prompts.
        assertTrue(lastStarted(third, Intent.ACTION_VIEW).getDataString().endsWith("details?id=by.pribevia.my"));
        assertTrue(LocalData.INSTANCE.getNeverAskRate());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutScreen() throws Exception {
        MainActivity main = startAs("375291234567", "secret1");
        menu(main, R.id.settings);
        // Waits for the settings fragment to have its view before the next click.
        AppHost.waitFor("settings", () -> top(main) != null && top(main).getView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        top(main).requireView().findViewById(R.id.about_app).performClick();
        AppHost.waitFor("about", () -> top(main) instanceof AboutFragment);
        AppHost.show(main, "about-1");
        List<String> texts = AppHost.texts(main);
        // The screen shows the version string and the localized app name; the text list is the
        // failure message.
        assertTrue(texts.toString(), texts.contains("v2.3.6") && texts.contains(LocalData.INSTANCE.getStringForLayoutByKey("ios.app_name")));
        top(main).requireView().findViewById(R.id.agreement).performClick();
        // The agreement link opens the about page with the agreement flag and the Russian
        // language.
        assertTrue(lastStarted(main, Intent.ACTION_VIEW).getDataString().endsWith("about?nogui=true&lang=ru&agreement=true"));
        top(main).requireView().findViewById(R.id.rateApp).performClick();
        assertTrue(lastStarted(main, Intent.ACTION_VIEW).getDataString().startsWith("market://details?id="));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void archiveFeedPages() throws Exception {
        // Logs in four times straight through the client before the app starts, so the feed holds
        // more entries than one page.
        ApiClient client = RestFactory.getInstance().getClient();
        for (int i = 0; i < 4; i++) {
            client.login(new LoginRequest("375291234567", "secret1", null)).execute();
        }
        MainActivity main = startAs("375291234567", "secret1");
        // The server's total number of feed entries bounds how far the second page can go.
        int total = client.getFeed(0).execute().body().getTotal();
        menu(main, R.id.profile);
        AppHost.waitFor("profile", () -> top(main) != null && top(main).getView() != null);
        top(main).requireView().findViewById(R.id.cellArchive).performClick();
        AppHost.waitFor("archive", () -> top(main) instanceof ArchiveFragment);
        ArchiveFragment archive = (ArchiveFragment) top(main);
        // The first page holds 5 entries.
        AppHost.waitFor("archive listed", () -> archive.list.size() == 5);
        AppHost.layout(main);
        AppHost.show(main, "archive-1");
        assertTrue(AppHost.texts(main).contains("Вход в приложение"));
        scrollToEnd(main, archive.requireView().findViewById(R.id.recyclerView));
        // The second page adds up to 5 more; with 7 entries in total the list ends at 7, with 12
        // it stops at 10.
        AppHost.waitFor("second page", () -> archive.list.size() == Math.min(10, total));
    }

    // ---- helpers ----

    private static MainActivity startAs(String phone, String password) throws Exception {
        // The stored token lets the splash screen go to the main screen without the login form.
        AppHost.storeToken(phone, password);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return AppHost.follow(splash, MainActivity.class);
    }

    /** Registers a new account through the app's client, as the registration screens do; a new account has the survey pending. */
    private static MainActivity startAsNewUser() throws Exception {
        ApiClient client = RestFactory.getInstance().getClient();
        // Random 7 digits from 1000000 to 9999998 give a fresh number each time, so a new
        // registration does not clash with an earlier one.
        String phone = "37525" + (1000000 + new Random().nextInt(8999999));
        String key = client.getCaptcha(new CheckPhoneRequest(phone)).execute().body().getKey();
        // The captcha answer and the confirmation code are read back from the test server,
        // standing in for what the user would type.
        client.registerViaCaptcha(new CaptchaRequest(phone, AppHost.server().lastCaptcha(phone), key)).execute();
        String code = client.confirmPhone(new ConfirmPhoneRequest(phone, AppHost.server().lastCode(phone))).execute().body()
                .getRegistrationCode().getCode();
        RegistrationRequest registration = new RegistrationRequest(phone, code);
        registration.setPassword("secret9");
        registration.setPasswordConfirmation("secret9");
        String token = client.registration(registration).execute().body().getAccessToken().getValue();
        // The new account's token is stored, and the first launch is marked done, so the splash
        // screen goes to the main screen.
        UserStorage.getInstance(App.instance).setToken(token);
        LocalData.INSTANCE.firstLaunchLoaded();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return AppHost.follow(splash, MainActivity.class);
    }

    private static InfoFragmentDialog surveyPrompt(MainActivity main) {
        // The survey prompt is found by its fragment tag once it has been added.
        AppHost.waitFor("survey prompt", () -> main.getSupportFragmentManager().findFragmentByTag("InfoFragmentDialog") != null);
        return (InfoFragmentDialog) main.getSupportFragmentManager().findFragmentByTag("InfoFragmentDialog");
    }

    private static User self() throws Exception {
        // Reads the user from the server, not from local storage, so tests can check what the
        // server recorded.
        return RestFactory.getInstance().getClient().getSelfUserData().execute().body();
    }

    private static RateAppDialogFragment ratePrompt(MainActivity main) {
        // Also waits for the dialog's view, since callers use requireView right away.
        AppHost.waitFor("rate prompt", () -> main.getSupportFragmentManager().findFragmentByTag("rate_app") != null
                && main.getSupportFragmentManager().findFragmentByTag("rate_app").getView() != null);
        return (RateAppDialogFragment) main.getSupportFragmentManager().findFragmentByTag("rate_app");
    }

    private static View withText(Activity activity, String text) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, found);
        // Exactly one view must show the text; the text itself is the failure message, so a
        // missing or repeated label is easy to spot.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    private static void collect(View view, String text, List<View> found) {
        // Depth-first walk over the whole view tree, matching the full text exactly; partial
        // matches do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** Saves the dialog's own window as target/screens/NAME.png (AppHost.show draws the activity's window). */
    private static void showDialog(DialogFragment dialog, String name) throws Exception {
        View root = dialog.requireDialog().getWindow().getDecorView();
        int width = dialog.getResources().getDisplayMetrics().widthPixels;
        // The width is at most the screen width and the height is unspecified, so the dialog is
        // drawn at its natural height.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder is created on first use; mkdirs leaves an existing folder as it is.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void menu(MainActivity main, int id) {
        main.getNavigationView().getMenu().performIdentifierAction(id, 0);
        // The condition is the constant true, so the call is made only for what waitFor does
        // before it checks the condition.
        AppHost.waitFor("screen of the menu item", () -> true);
    }

    private static Fragment top(FragmentActivity activity) {
        // The visible screen is whatever fragment sits in the container, or null while none is
        // attached.
        return activity.getSupportFragmentManager().findFragmentById(by.pribevia.my.R.id.container);
    }

    private static List<String> titles(NewsFragment news) {
        List<String> out = new ArrayList<>();
        // Titles in list order, so tests can compare order as well as content.
        news.list.forEach(item -> out.add(item.getTitle()));
        return out;
    }

    private static boolean bold(View filter, String tag) {
        // Compares by identity with Typeface.DEFAULT_BOLD; a bold typeface made some other way
        // would read as not chosen.
        return ((TextView) filter.findViewWithTag(tag).findViewById(R.id.tag)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /** Scrolls the list to its last row as a finger would, so the list asks for the next page. */
    private static void scrollToEnd(Activity activity, RecyclerView list) {
        AppHost.layout(activity);
        // 100000 px is far more than any list height, and RecyclerView stops at its last row;
        // laying out before gives the list its size, and laying out after binds the new rows.
        list.scrollBy(0, 100000);
        AppHost.layout(activity);
    }

    private static Intent lastStarted(Activity activity, String action) {
        Intent found = null;
        // Reads the started-intent queue until it is empty, so each call sees only intents started
        // since the last call.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            if (action.equals(next.getAction())) found = next;
        }
        // Fails with the action's name if none of the drained intents had it.
        assertNotNull("no " + action + " started", found);
        return found;
    }
}
