package by.pribevia.mybeltelecom.fragments.tutorial;

import android.content.Intent;
import android.os.Bundle;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.activities.BaseActivity;
import by.pribevia.mybeltelecom.activities.LoginActivity;

/**
 * Tutorial shown at the first start, before the log-in screen.
 */
public class OnBoardingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            replaceFragment(by.pribevia.my.R.id.container, TutorialContainerFragment.newInstance(), false);
        }
    }

    /**
     * The tutorial is over: the log-in screen replaces it.
     */
    public void finishTutorial() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void initViews() {
    }

    /**
     * A push asking to open a chat is ignored on this screen.
     */
    @Override
    protected void openChatByPush(String instance) {
    }
}
