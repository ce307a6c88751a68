/*
 * Lets the user enter a 4-character confirmation code to finish adding a contract by phone.
 * newInstance stores rid and the phone number both in fields and in the arguments bundle. A Timer
 * started in onCreate counts down 300 seconds, updating the label on the UI thread each second,
 * and at the end pops two back-stack entries, or defers that to onResume if popping fails. Every
 * text change checks the raw code; at exactly 4 characters it sends addContractsByPhoneConfirm
 * with the code and rid, and addContractCall keeps this to one request at a time. Sticky
 * AddContractEvent events are removed while the fragment is registered on EventBus between onStart
 * and onStop.
 */
package by.pribevia.mybeltelecom.fragments.contract.add;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.data.eventbus.AddContractEvent;
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog;
import by.pribevia.mybeltelecom.fragments.auth.BaseAuthAnimationFragment;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.requests.AddContractByPhoneConfirm;
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.android.material.snackbar.Snackbar;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class AddContractInputCodeFragment extends BaseAuthAnimationFragment {

    private static final String RID = "RID";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private MaskedEditText code;
    private String rid;
    private String phoneNumber;
    /**
     * Non-null while a confirmation request is pending or has succeeded; sendDataForContract sends
     * only when it is null. Failures, the failure callback and a code shorter than 4 characters
     * reset it.
     */
    private Call<StatusResponse> addContractCall;
    private TextView timerText;
    /**
     * Countdown length in seconds: 60 * 5 = 300, matching the initial "5:00" label.
     */
    private static final int TIMEOUT = 60 * 5;
    private Timer timer;
    /**
     * Compared case-insensitively against the response message to detect the contract-exists
     * reply.
     */
    private final String CONTRACT_EXISTS = "contract_exists";
    /**
     * Set when the timeout's back-stack pops throw, so that onResume performs them later.
     */
    private boolean moveBack = false;
    /**
     * Seconds remaining, decremented by the Timer's background thread.
     */
    private int timeLeft = TIMEOUT;


    public static AddContractInputCodeFragment newInstance(String rid, String phoneNumber) {
        AddContractInputCodeFragment fragment = new AddContractInputCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(RID, rid);
        bundle.putString(PHONE_NUMBER, phoneNumber);
        // The fields are not restored if the system recreates the fragment, so sendDataForContract
        // falls back to the bundle values.
        fragment.setPhoneNumber(phoneNumber);
        fragment.setRid(rid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The countdown is tied to the fragment rather than its view, so it continues across view
        // recreation. It is cancelled only in onDestroy or after a success or contract-exists
        // reply.
        startTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws on a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        getBaseActivity().getNavigationView().setCheckedItem(R.id.account);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("ios.add_service_choose_title");
    }
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_add_contract_input_code;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        code = view.findViewById(R.id.code);
        code.addTextChangedListener(textListener);

        startAnimationForIcon();
        timerText = view.findViewById(R.id.timer);
        // The first tick, one second later, replaces this with the formatted 299 seconds.
        timerText.setText("5:00");
        // On Done, a complete code is sent and checkCode returns true, so the lambda returns false
        // and does not consume the event; an incomplete code, or any other action, is consumed.
        // The watcher may already have sent the same code, and addContractCall blocks the
        // duplicate.
        code.setOnEditorActionListener((v, actionId, event) -> actionId == EditorInfo.IME_ACTION_DONE ? !checkCode(code.getRawText()) : true);

    }

    @Override
    protected void startAnimationForIcon() {
        // Swaps in the progress drawable before the base animation starts, since a success changes
        // the image.
        updateImageRes(R.drawable.icon_progress);
        super.startAnimationForIcon();
    }

    private void updateImageRes(int imageRes) {
        // icon is not set until the views exist, so early calls do nothing.
        if (icon == null) {
            return;
        }
        ((ImageView) icon).setImageResource(imageRes);
    }

    private TextWatcher textListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The raw text excludes the mask characters, so its length counts only what the user
            // typed.
            checkCode(code.getRawText());
        }
    };

    private void startTimer() {
        // A previous timer is cancelled before a new one starts. timerText is null before
        // initViews, so the label reset is wrapped in try.
        if (timer != null) {
            timer.cancel();
            try {
                timerText.setText("5:00");
            } catch (Exception ignore) {
                ignore.getMessage();
            }
        }
        timer = new Timer();
        timeLeft = TIMEOUT;
        // Ticks first after 1 s and then every 1 s, on the Timer's own thread rather than the UI
        // thread.
        timer.schedule(new UpdateTimerTask(), 1000, 1000);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
        try {
            // Also reached from onDestroy, when the view may be gone, hence the try.
            timerText.setText("");
        } catch (Exception ignore) {
            ignore.getMessage();
        }
    }

    private void updateTimerText(final long timeLeftMillis) {
        // Timer ticks run off the UI thread, so the view update is posted to it.
        runOnUIThread(() -> {
            try {
                // Seconds become milliseconds here, e.g. 299 left is passed as 299000.
                timerText.setText(Utils.UIFormatStringDateMMSS(timeLeftMillis));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void timeout() {
        try {
            // Runs on the Timer thread. The two pops leave both this screen and the one below it.
            // If popping throws, moveBack is set and onResume repeats the pops.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
            }
        } catch (Exception ignore) {
            moveBack = true;
        }
    }

    @Override
    protected void onViewCreate() {
        super.onViewCreate();
        showToggleAndHandleBackButton();
        changeBackButtonImage(R.drawable.icon_back);
        getBaseActivity().setTitleColorBlack();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideToggleBackButton();
        // The countdown is stopped here rather than in onDestroyView, matching its start in
        // onCreate.
        cancelTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideToggleBackButton();
        // Detaches the watcher so that the old view's text changes no longer trigger sends.
        code.removeTextChangedListener(textListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a timeout whose back-stack pops failed while the fragment was not resumed.
        if (moveBack) {
            moveBack = false;
            cancelTimer();
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focuses the code field and opens the keyboard as soon as the screen appears.
        code.requestFocus();
        Utils.showKeyboardForView(getBaseActivity(), code);
    }

    private boolean checkCode(String rawText) {
        // Exactly 4 characters sends a request; fewer clear addContractCall so the next complete
        // code can be sent. For example, typing 1, 2, 3 keeps it null, and the fourth character
        // sends.
        if (rawText.length() == 4) {
            sendDataForContract();
            return true;
        }
        if (rawText.length() < 4) {
            addContractCall = null;
        }
        return false;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddContractEvent event) {
        // Removing the sticky event stops it from being delivered again on a later registration.
        if (event != null)
            EventBus.getDefault().removeStickyEvent(event);

    }

    private void sendDataForContract() {
        // Recovers rid and the phone number from the arguments when the fields are empty, e.g.
        // after the fragment is recreated.
        if (TextUtils.isEmpty(rid) && getArguments() != null) {
            rid = getArguments().getString(RID, "");
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = getArguments().getString(PHONE_NUMBER, "");
        }

        // Both the watcher and the Done action reach here, so only the first complete code while
        // no request is pending is sent.
        if (addContractCall == null) {
            Utils.hideKeyboard(getActivity());
            addContractCall = getClient().addContractsByPhoneConfirm(new AddContractByPhoneConfirm(code.getRawText(), rid));
            // The icon stops while the request is queued; showProgressDialogCallback, whenever it
            // is called, restarts the animation with the progress image.
            stopAnimationForIcon();
            enqueue(addContractCall, new RestFactory.CallbackResponse<StatusResponse>() {
                @Override
                public void cancelDialog() {
                    super.cancelDialog();
                    stopAnimationForIcon();
                }

                @Override
                public void result(StatusResponse response) {
                    // The overridden cancelDialog also stops the icon animation.
                    cancelDialog();
                    try {
                        // A success stops the countdown, shows the success image, and opens an
                        // info dialog whose result sets RESULT_OK and starts the main screen.
                        if (response.isSuccess()) {
                            cancelTimer();
                            startAnimationForIcon();
                            updateImageRes(R.drawable.icon_success);
                            InfoFragmentDialog.newInstance(getStringForLayoutByKey("add_service_info"), false)
                                    .setOnResultListener(o -> {
                                        getBaseActivity().setResult(Activity.RESULT_OK);
                                        startNewMainScreen();
                                    })
                                    .show(getFragmentManager());

                        } else {
                            // A failed status shows the cached_code validation message.
                            String error = AppKt.getLocalData().getStringForValidationErrorByKey("cached_code");

                            showSnackbar(error);
                        }
                        // Checked separately from success: a contract_exists message stops the
                        // timer, shows the success image, and opens the main screen once its
                        // snackbar is dismissed. With a failed status, the cached_code snackbar
                        // above is shown first.
                        if (CONTRACT_EXISTS.equalsIgnoreCase(response.getMessage())) {
                            cancelTimer();
                            updateImageRes(R.drawable.icon_success);
                            showSnackbar(getStringForLayoutByKey(response.getMessage()), new Snackbar.Callback() {

                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    super.onDismissed(snackbar, event);
                                    startNewMainScreen();
                                }
                            });
                        } else if (!response.isSuccess()) {
                            startAnimationForIcon();
                            code.setText("");
                            addContractCall = null;
                        }

                    } catch (Exception ignore) {
                        ignore.getMessage();
                    }
                }

                @Override
                public void showIfFailure(String message) {
                    super.showIfFailure(message);
                    addContractCall = null;
                    code.setText("");
                    stopAnimationForIcon();
                    startAnimationForIcon();
                    showSnackbar(getStringForLayoutByKey("unknown_error"));

                }

                @Override
                public void showProgressDialogCallback() {
                    startAnimationForIcon();
                }
            });
        }
    }

    @Override
    protected void stopAnimationForIcon() {
        super.stopAnimationForIcon();
    }

    class UpdateTimerTask extends TimerTask {

        @Override
        public void run() {
            // Counts down while time remains. For example, the 300th tick shows zero seconds, and
            // the next tick calls timeout and cancels the task.
            if (timeLeft <= 0) {
                timeout();
                cancel();
            } else {
                --timeLeft;
                updateTimerText(timeLeft * 1000);
            }
        }
    }
}
