/*
 * Screen that adds a contract by phone number and second name. Text watchers on both fields enable
 * the icon button only while isNumberValid passes. Pressing the icon, or Done, sends the request,
 * keeps the icon spinning and starts a 60-second try-later timer. The outcome arrives later as an
 * AddContractByPhoneEvent over EventBus. A voice-code result opens AddContractInputCodeFragment;
 * if the screen is not visible, this waits through moveToCodeFragment until onResume. Other
 * results show a message or a confirmation dialog. The inflated view is cached, so a recreated
 * view reuses the same fields.
 */
package by.pribevia.mybeltelecom.fragments.contract.add;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.data.eventbus.AddContractByPhoneEvent;
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog;
import by.pribevia.mybeltelecom.fragments.auth.BaseAuthAnimationFragment;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.requests.AddContractByPhone;
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse;
import by.pribevia.mybeltelecom.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddContractByPhoneFragment extends BaseAuthAnimationFragment implements View.OnClickListener {

    private MaskedEditText pref;
    private EditText phoneEditText;
    /**
     * Country code passed to the phone validator together with the typed number and the prefix
     * field's text.
     */
    private String currentPrefNumber = "375";
    private EditText userSecondName;
    /**
     * Inflated once and returned again by onCreateView, so field contents survive when the
     * fragment's view is recreated.
     */
    private View view;
    /**
     * Made visible while the icon spins and hidden again when it stops.
     */
    private View clickableArea;
    /**
     * Request id from a voice-code event, handed to the code entry screen.
     */
    private String rid;
    /**
     * Set when a voice-code event arrives while the screen is not visible; onResume then opens the
     * code screen.
     */
    private boolean moveToCodeFragment = false;
    /**
     * Holds the 60-second timeout. stopAnimationForIcon cancels its callbacks and sets it back to
     * null.
     */
    private Handler handlerTimeOut;
    /**
     * The number actually sent, "80" followed by the typed digits. It is reused when opening the
     * code screen.
     */
    private String phoneNumber = "";

    public static AddContractByPhoneFragment newInstance() {
        AddContractByPhoneFragment fragment = new AddContractByPhoneFragment();
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop. The check avoids a second
        // registration, which EventBus rejects.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        getBaseActivity().getNavigationView().setCheckedItem(R.id.account);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showToggleAndHandleBackButton();
        changeBackButtonImage(R.drawable.icon_back);
        getBaseActivity().setTitleColorBlack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            hideToggleBackButton();
            // The watchers are removed here and re-added in onCreateView when the cached view is
            // reused. This keeps each field from holding two copies of the same watcher.
            phoneEditText.removeTextChangedListener(textListener);
            userSecondName.removeTextChangedListener(textListenerSecondName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first call inflates and binds the views. Later calls return the same view and only
        // reattach the watchers removed in onDestroyView.
        if (view == null) {
            view = inflater.inflate(getLayoutRes(), null);
            initViews(view);
        } else {
            phoneEditText.addTextChangedListener(textListener);
            userSecondName.addTextChangedListener(textListenerSecondName);
        }
        return view;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // Rebinds icon after the base class lookup, this time using the app's own R class.
        icon = view.findViewById(R.id.icon);
        clickableArea=view.findViewById(R.id.clickableArea);
        icon.setEnabled(false);
        icon.setOnClickListener(this);
        userSecondName = view.findViewById(R.id.userSecondName);
        userSecondName.addTextChangedListener(textListenerSecondName);
        pref = view.findViewById(R.id.pref);
        phoneEditText = view.findViewById(by.pribevia.my.R.id.phoneEditText);
        phoneEditText.addTextChangedListener(textListener);
        view.findViewById(R.id.info).setOnClickListener(this);
        // Done sends only when the number and name are valid. It returns true in every case, so
        // the action is consumed even when nothing is sent.
        userSecondName.setOnEditorActionListener((v, actionId, event) -> {
            try {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isNumberValid()) {
                        sendPhoneData();
                        Utils.hideKeyboard(getBaseActivity());
                        return true;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return true;
        });
    }

    @Override
    protected void startAnimationForIcon() {
        // Besides spinning, the icon is disabled so it cannot be pressed again during the request.
        super.startAnimationForIcon();
        clickableArea.setVisibility(View.VISIBLE);
        icon.setEnabled(false);
    }

    @Override
    protected void stopAnimationForIcon() {
        super.stopAnimationForIcon();
        try {
            clickableArea.setVisibility(View.GONE);
            // The icon comes back enabled only if the current inputs are still valid. Any pending
            // timeout is cancelled, so the try-later snackbar does not appear after a result has
            // arrived.
            icon.setEnabled(isNumberValid());
            if (handlerTimeOut != null) {
                handlerTimeOut.removeCallbacksAndMessages(null);
                handlerTimeOut = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("ios.add_service_choose_title");
    }

    private TextWatcher textListenerSecondName = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                icon.setEnabled(isNumberValid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passes the country code, the typed number and the prefix field's text to the validator, and
     * also requires a non-empty second name.
     */
    private boolean isNumberValid() {
        return Utils.validateUsingLibPhoneNumber(false, currentPrefNumber, phoneEditText.getText().toString(), getContext(), pref.getText().toString()) &&
                userSecondName.getText().length() > 0;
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
            // An empty field returns early and leaves the icon's enabled state unchanged.
            if (TextUtils.isEmpty(s))
                return;
            try {
                // A single digit skips the code check and goes straight to validation.
                if (s.length() >= 2) {
                    try {
                        // Only the supported regional codes are accepted; anything else clears the input
                        int operator = Integer.parseInt(s.toString().substring(0, 2));
                        // For input "173…" the code is 17 and validation continues. For "33…" the
                        // code is 33 and the field is cleared.
                        switch (operator) {
                            case 15:
                            case 16:
                            case 17:
                            case 21:
                            case 22:
                            case 23:
                                break;
                            default:
                                // The watcher is detached around setText, so clearing the field
                                // does not re-enter afterTextChanged.
                                phoneEditText.removeTextChangedListener(this);
                                phoneEditText.setText("");
                                phoneEditText.addTextChangedListener(this);
                                return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                icon.setEnabled(isNumberValid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info:
                showSnackbar(getStringForLayoutByKey("robo_women"));
                break;
            case R.id.icon:
                sendPhoneData();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AddContractByPhoneEvent event) {
        try {
            // Branches are tried in order. A visible screen with a voice-code result goes straight
            // to code entry. A visible result with no manageable contracts clears both fields. Any
            // other non-error result without a voice code shows the confirmation dialog, even when
            // the screen is hidden. A hidden voice-code result is stored for onResume. Error
            // events match no branch and change nothing.
            if (isVisible() && !event.isError() && event.isVoiceCode()) {
                stopAnimationForIcon();
                updateImageRes(R.drawable.icon_success);
                rid = event.getRid();
                replaceFragment(AddContractInputCodeFragment.newInstance(rid, phoneNumber), true);
            } else if (isVisible() && !event.isError() && event.isNoManageableContracts()) {
                stopAnimationForIcon();
                showSnackbar(getStringForLayoutByKey("ios.add_ims_not_found"));
                updateImageRes(R.drawable.selector_continue_button);
                if (phoneEditText != null) {
                    phoneEditText.setText("");
                }
                if (userSecondName != null) {
                    userSecondName.setText("");
                }
            } else if (!event.isError() && !event.isVoiceCode()) {
                stopAnimationForIcon();
                updateImageRes(R.drawable.selector_continue_button);
                InfoFragmentDialog.newInstance(getStringForLayoutByKey("add_service_info"), false)
                        .setOnResultListener(key -> {
                                    // Confirming the dialog reports RESULT_OK to the activity
                                    // before startNewMainScreen is called.
                                    getBaseActivity().setResult(Activity.RESULT_OK);
                                    startNewMainScreen();
                                }
                        ).show(getFragmentManager());
            } else if (!isVisible() && !event.isError() && event.isVoiceCode()) {
                rid = event.getRid();
                moveToCodeFragment = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Replays a voice-code result that arrived while the screen was not visible. The flag
            // is cleared first, so code entry opens only once.
            if (moveToCodeFragment) {
                moveToCodeFragment = false;
                stopAnimationForIcon();
                replaceFragment(AddContractInputCodeFragment.newInstance(rid, phoneNumber), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendPhoneData() {
        try {
            if (isAdded()) {
                // For typed "171234567", the number sent is "80171234567".
                phoneNumber = "80" + phoneEditText.getText().toString();
                enqueue(getClient().addContractsByPhone(new AddContractByPhone(phoneNumber, userSecondName.getText().toString())), new RestFactory.CallbackResponse<StatusResponse>() {
                    @Override
                    public void result(final StatusResponse os) {
                        // The response can arrive after the fragment is detached; in that case
                        // nothing is done.
                        if (!isAdded())
                            return;
                        // The response does not end the flow. The icon switches to a progress
                        // image and keeps spinning until an AddContractByPhoneEvent stops it.
                        // After 60000 ms, unless stopAnimationForIcon has removed the callback, a
                        // try-later snackbar is shown; it does not stop the icon.
                        updateImageRes(R.drawable.icon_progress);
                        startAnimationForIcon();
                        cancelProgressDialog();
                        handlerTimeOut = new Handler();
                        handlerTimeOut.postDelayed(() -> {
                            try {
                                if (isAdded()) {
                                    showSnackbar(getStringForLayoutByKey("try_later_2"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, 60000);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts the icon bound by the base class to ImageView, and does nothing before initViews has
     * bound it.
     */
    private void updateImageRes(int res) {
        if (icon == null)
            return;
        ImageView imageView = (ImageView) icon;
        imageView.setImageResource(res);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_add_contact_by_phone;
    }
}
