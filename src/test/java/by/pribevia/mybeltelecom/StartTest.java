/*
 * Drives the app's launch path in Robolectric: a SplashActivity is built and set up, and
 * AppHost.follow returns the activity it leads to, which depends on what earlier starts stored.
 * The first test relies on the same process keeping the onboarding's record, so a second splash
 * leads to login. The second test stores a token first, so the splash leads to main. Each screen
 * reached is passed to AppHost.show under a step name.
 */
package by.pribevia.mybeltelecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.activities.LoginActivity;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.fragments.tutorial.OnBoardingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start as the phone makes it (README: the start command), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule
    public final AppHost.Process process = new AppHost.Process();

    @Test
    public void firstStartShowsOnboardingThenLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppHost.show(splash, "start-1-splash");
        OnBoardingActivity onBoarding = AppHost.follow(splash, OnBoardingActivity.class);
        AppHost.show(onBoarding, "start-2-onboarding");

        // the next start, after the onboarding was shown once, goes to the login screen
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No onboarding step is followed here, since this splash is expected to lead straight to
        // LoginActivity.
        LoginActivity login = AppHost.follow(again, LoginActivity.class);
        AppHost.show(login, "start-3-login");
        // More than one text on screen shows the login layout is filled; on failure the message
        // lists them.
        assertTrue(AppHost.texts(login).toString(), AppHost.texts(login).size() > 1);
    }

    @Test
    public void storedTokenOpensMainWithTheUsersContracts() throws Exception {
        // Stored before the splash is built, so the token is present when the splash chooses its
        // next screen.
        AppHost.storeToken("375291234567", "secret1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = AppHost.follow(splash, MainActivity.class);
        RecyclerView list = main.findViewById(by.pribevia.my.R.id.recyclerView);
        // Contracts load asynchronously, so this polls until the adapter exists and holds at least
        // one row; a null adapter counts as not loaded yet.
        AppHost.waitFor("contracts listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        AppHost.show(main, "start-4-main");
    }
}
