/*
 * Common base for the app's fragments. onCreateView inflates the subclass layout, then calls
 * initViews and onViewCreate in that order, and onStart puts the subclass title into the action
 * bar. Most helpers forward to the hosting BaseActivity and do nothing when the fragment is
 * detached and getActivity is null. Navigation helpers hand fragment swaps to FragmentUtils, by
 * default into R.id.container, and localized strings are looked up in AppKt's local data.
 */
package by.pribevia.mybeltelecom.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import by.pribevia.my.R;
import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.activities.BaseActivity;
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity;
import by.pribevia.mybeltelecom.activities.LoginActivity;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.fragments.tutorial.OnBoardingActivity;
import by.pribevia.mybeltelecom.rest.ApiClient;
import by.pribevia.mybeltelecom.rest.RestFactory;

import com.google.android.material.snackbar.Snackbar;

import retrofit2.Call;

public abstract class BaseFragment extends Fragment {

    /**
     * Replaced by the concrete class's simple name in onCreate, so it reads BaseFragment only
     * before that.
     */
    public String TAG = "BaseFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle();
    }

    public void setTitle() {
        // The title is skipped when there is no support action bar or when useTitle returns false;
        // a null title is shown as empty.
        if(getBaseActivity().getSupportActionBar() != null && useTitle()) {
            String title = getTitle();
            title = title == null ? "": title;
            getBaseActivity().getSupportActionBar().setTitle(title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No parent is passed, so the root's layout_ attributes are not resolved against the
        // container and the view is not attached here; the fragment manager attaches the returned
        // view.
        final View rootView = inflater.inflate(getLayoutRes(), null);
        // initViews runs before onViewCreate, so a subclass can rely on its view references in
        // onViewCreate.
        initViews(rootView);
        onViewCreate();

        return rootView;
    }

    public String getTitle() {
        return "";
    }

    protected void onViewCreate() {

    }

    protected boolean useTitle() {
        return true;
    }

    protected abstract void initViews(View view);

    protected abstract int getLayoutRes();

    public BaseActivity getBaseActivity() {
        // Casts the host activity: null when detached, ClassCastException if the host is not a
        // BaseActivity. The getters below work the same way for their own activity types.
        return (BaseActivity)getActivity();
    }

    public MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    public LoginActivity getLoginActivity() {
        return (LoginActivity)getActivity();
    }

    protected OnBoardingActivity getOnBoardingActivity() {
        return (OnBoardingActivity)getActivity();
    }

    protected ContractDetailsActivity getContractDetailsActivity() {
        return (ContractDetailsActivity)getActivity();
    }

    public ApiClient getClient() {
        return RestFactory.Companion.getInstance().getClient();
    }

    public <T> void enqueue(Call<T> call, RestFactory.CallbackResponse<T> callback) {
        // When the fragment is detached the call is never enqueued, so the callback does not run
        // at all.
        if(getBaseActivity() != null) RestFactory.Companion.enqueue(call, callback, getBaseActivity(), false);
    }

    public void showSnackbar(String error) {
        showSnackbar(error, null);
    }

    protected void showSnackbar(String error, Snackbar.Callback callback) {
        try {
            if(getBaseActivity() != null) getBaseActivity().showSnackbar(error, callback);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public void runOnUIThread(Runnable callback) {
        // Posts to the main thread's queue even when already on it, so the runnable always runs
        // later, never inline.
        new Handler(Looper.getMainLooper()).post(callback);
    }

    protected void runPostDelay(Runnable callback, int milliSec) {
        // This Handler binds to the calling thread's looper, so it must be called from a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(callback, milliSec);
    }

    protected void showProgressDialog() {
        BaseActivity activity = getBaseActivity();
        if(activity != null) {
            activity.showProgressDialog();
        }
    }

    protected void showToastMessage(String message) {
        BaseActivity activity = getBaseActivity();
        if(activity != null) {
            activity.showToastMessage(message);
        }
    }

    protected void showToastMessageCenter(String message) {
        BaseActivity activity = getBaseActivity();
        if(activity != null) {
            activity.showToastMessageCenter(message);
        }
    }

    public void cancelProgressDialog() {
        BaseActivity activity = getBaseActivity();
        if(activity != null) {
            activity.cancelProgressDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void replaceFragment(BaseFragment fragment, boolean saveInBackHistory) {
        // Uses the fragment manager that holds this fragment, so the new fragment takes this one's
        // place in the activity container instead of nesting inside it.
        FragmentUtils.replaceFragment(R.id.container, fragment, getFragmentManager(), saveInBackHistory);
    }

    protected void replaceFragmentShared(View view, BaseFragment fragment) {
        // Passes the given view with the name "ui_transition" to FragmentUtils and always saves
        // the swap in back history.
        FragmentUtils.replaceFragmentShared(view, "ui_transition", R.id.container, fragment, getFragmentManager(), true);
    }

    public void replaceFragment(int layoutID, BaseFragment fragment, boolean saveInBackHistory) {
        FragmentUtils.replaceFragment(layoutID, fragment, getFragmentManager(), saveInBackHistory);
    }

    protected void replaceFragment(int layoutID, BaseFragment fragment, boolean saveInBackHistory, FragmentManager fm) {
        FragmentUtils.replaceFragment(layoutID, fragment, fm, saveInBackHistory);
    }

    protected void replaceFragmentWithTarget(BaseFragment from, BaseFragment fragment) {
        // Passes this source fragment along with the new one and always saves the swap in back
        // history.
        FragmentUtils.replaceFragmentWithTarget(from, R.id.container, fragment, getFragmentManager(), true);
    }

    protected void showToggleAndHandleBackButton() {
        BaseActivity baseActivity = getBaseActivity();
        if(baseActivity != null) baseActivity.showToggleBackButtonAndHandle();
    }

    protected void hideToggleBackButton() {
        BaseActivity baseActivity = getBaseActivity();
        if(baseActivity != null) baseActivity.hideToggleBackButton();
    }

    protected void hideBackButton() {
        BaseActivity baseActivity = getBaseActivity();
        if(baseActivity != null) baseActivity.hideBackButton();
    }

    protected void showBackButton() {
        BaseActivity baseActivity = getBaseActivity();
        if(baseActivity != null) baseActivity.showBackButton();
    }

    protected void changeBackButtonImage(int res) {
        try {
            // Any failure, such as a missing action bar or resource, is printed and the indicator
            // stays unchanged.
            Drawable upArrow = getResources().getDrawable(res);
            this.getBaseActivity().getSupportActionBar().setHomeAsUpIndicator(upArrow);
            this.getBaseActivity().getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    public String getStringForLayoutByKey(String key) {
        return AppKt.getLocalData().getStringForLayoutByKey(key);
    }

    public String getStringForCctvByKey(String key) {
        return AppKt.getLocalData().getStringForCctvByKey(key);
    }

    public String getStringForTicketCategoryByKey(String key) {
        return AppKt.getLocalData().getStringForTicketCategoryByKey(key);
    }

    public String getStringForAuthErrorByKey(String key) {
        return AppKt.getLocalData().getStringForAuthErrorByKey(key);
    }

    public String getStringForValidationErrorByKey(String key) {
        return AppKt.getLocalData().getStringForValidationErrorByKey(key);
    }

    protected void moveToFragmentInBackStack(@Nullable String fragmentTag) {
        if(getFragmentManager() != null) {
            // Pops every entry above the one recorded under this name, leaving that entry on top;
            // flag 0 keeps the named entry itself, and a null name pops only the top entry. The
            // pop runs synchronously, so the stack is final when this returns.
            getFragmentManager().popBackStackImmediate(fragmentTag, 0);
        }
    }

    public void startNewMainScreen() {
        try {
            Intent intent = new Intent(getContext(), MainActivity.class);
            // These flags start MainActivity in a fresh task and discard the current task's
            // activities, so back cannot return to the previous screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getBaseActivity().finish();
        } catch (Exception ignored){
            // Any exception is swallowed, so the screen simply stays as it is.
            ignored.getMessage();
        }
    }
}
