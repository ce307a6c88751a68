/*
 * Screen that adds a contract by login and password. Typing in the password field enables the icon
 * button and the show-password toggle. Pressing the icon, or the keyboard's Done action, calls
 * sendData, which spins the icon and posts the credentials. A success response shows an info
 * dialog, and confirming it leaves the screen. An AddContractEvent received over EventBus can also
 * leave the screen or restore the inputs. isAddinContractError is the flag that the event handler
 * and the dialog listener share.
 */
package by.pribevia.mybeltelecom.fragments.contract.add;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.data.eventbus.AddContractEvent;
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog;
import by.pribevia.mybeltelecom.fragments.auth.BaseAuthAnimationFragment;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.requests.AddAccountRequest;
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse;
import by.pribevia.mybeltelecom.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddContractByLoginFragment extends BaseAuthAnimationFragment implements View.OnClickListener {

    private ImageView showPwd;
    private EditText login;
    private EditText pwd;
    /**
     * Whether the password is shown as plain text. It is reset to false whenever the field is
     * emptied.
     */
    private boolean showPassword = false;
    /**
     * Set by onMessageEvent on an error and cleared on success. The info dialog's listener reads
     * it to decide whether to re-enable the inputs or leave the screen.
     */
    private boolean isAddinContractError = false;

    public static AddContractByLoginFragment newInstance() {
        AddContractByLoginFragment fragment = new AddContractByLoginFragment();
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Highlights the account item in the navigation drawer while this screen is shown.
        getBaseActivity().getNavigationView().setCheckedItem(R.id.account);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run several times within one onStart/onStop pair, and EventBus rejects
        // registering the same subscriber twice, so registration is checked first.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        getBaseActivity().setTitleColorBlack();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted after onStop and before the next onResume are not delivered to this
        // screen.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle();
        showToggleAndHandleBackButton();
        changeBackButtonImage(R.drawable.icon_back);
        getBaseActivity().setTitleColorBlack();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with showToggleAndHandleBackButton in onViewCreated.
        hideToggleBackButton();
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("ios.add_service_choose_title");
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        login = view.findViewById(R.id.login);
        showPwd = view.findViewById(by.pribevia.my.R.id.showPwd);
        showPwd.setOnClickListener(this);
        // The icon starts disabled. The password watcher enables it once the password is
        // non-empty.
        icon.setEnabled(false);
        icon.setOnClickListener(this);
        pwd = view.findViewById(R.id.pwd);
        pwd.addTextChangedListener(textListenerPwd);
        // On Done with a non-empty password, the request is sent and false is returned, so the
        // editor still applies its default Done handling. Any other action, or Done with an empty
        // password, is consumed by returning true.
        pwd.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (checkPwd()) {
                    sendData();

                    return false;
                }
            }
            return true;
        });
        view.findViewById(R.id.withoutLogin).setOnClickListener(this);
        view.findViewById(R.id.info).setOnClickListener(this);
    }

    /**
     * icon is bound by the base class and cast to ImageView here, so the layout's icon view must
     * be an ImageView.
     */
    private void updateImageRes(int res) {
        if (icon == null)
            return;
        ImageView imageView = (ImageView) icon;
        imageView.setImageResource(res);
    }

    private TextWatcher textListenerPwd = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the password is checked; an empty login does not stop sending.
            icon.setEnabled(checkPwd());
            checkShowPwd(s);
        }
    };

    private boolean checkPwd() {
        return !TextUtils.isEmpty(pwd.getText());
    }

    /**
     * Keeps the toggle and the field's input type in step with the text. An empty field hides the
     * toggle and forces masked input. A non-empty field shows the toggle in its current state.
     * setInputType is called only when the type actually differs, so ordinary keystrokes do not
     * re-apply it.
     */
    private void checkShowPwd(Editable s) {
        if (TextUtils.isEmpty(s)) {
            showPassword = false;
            showPwd.setVisibility(View.GONE);
            showPwd.setImageResource(R.drawable.icon_show_pwd_inactive);
            // showPassword was just set to false, so this always yields the masked
            // TYPE_TEXT_VARIATION_PASSWORD | TYPE_CLASS_TEXT value.
            int inputType = showPassword ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
            if (inputType == pwd.getInputType())
                return;
            pwd.setInputType(inputType);
        } else {
            showPwd.setVisibility(View.VISIBLE);
            showPwd.setImageResource(showPassword ? R.drawable.icon_show_pwd_active : R.drawable.icon_show_pwd_inactive);
            int inputType = showPassword ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
            if (inputType == pwd.getInputType())
                return;
            pwd.setInputType(inputType);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case by.pribevia.my.R.id.showPwd:
                showPassword = !showPassword;
                showPwd.setImageResource(showPassword ? R.drawable.icon_show_pwd_active : R.drawable.icon_show_pwd_inactive);
                pwd.setInputType(showPassword ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // Keeps the cursor at the end of the text after the input type changes.
                pwd.setSelection(pwd.length());
                break;
            case R.id.withoutLogin:
                replaceFragment(AddContractByPhoneFragment.newInstance(),true);
                break;
            case R.id.info:
                showSnackbar(getStringForLayoutByKey("info_login"));
                break;
            case R.id.icon:
                sendData();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddContractEvent event) {
        // An error event that carries an id first leaves the screen. In every error case, the
        // continue image, its click listener and the fields' focusability are then restored. A
        // non-error event leaves the screen. Both paths end by stopping the spinning icon.
        if (event.isError()) {
            if (event.getId() != null)
                getMainActivity().onBackPressed();
            // Read later by the info dialog listener in sendData.
            isAddinContractError = true;
            updateImageRes(R.drawable.selector_continue_button);
            icon.setOnClickListener(this);
            login.setFocusable(true);
            pwd.setFocusable(true);
        } else {
            isAddinContractError = false;
            getMainActivity().onBackPressed();
        }
        stopAnimationForIcon();
    }

    private void sendData() {
        Utils.hideKeyboard(getActivity());
        startAnimationForIcon();
        String login = Utils.getStringEditText(this.login);
        // The request is queued asynchronously; the callback below handles its response.
        enqueue(getClient().addContracts(new AddAccountRequest(login,
                Utils.getStringEditText(pwd))), new RestFactory.CallbackResponse<StatusResponse>() {

            @Override
            public void cancelDialog() {
                super.cancelDialog();
                stopAnimationForIcon();
            }

            @Override
            public void result(StatusResponse os) {
                cancelProgressDialog();
                stopAnimationForIcon();
                // On success, the icon stops taking clicks and both fields are locked while a
                // progress image spins, so the same contract cannot be submitted again straight
                // away.
                if (os.isSuccess()) {
                    icon.setOnClickListener(null);
                    isAddinContractError = false;
                    AddContractByLoginFragment.this.login.setEnabled(false);
                    pwd.setEnabled(false);
                    updateImageRes(R.drawable.icon_progress);
                    startAnimationForIcon();
                    // After 3000 ms, the fields and continue button are restored whether or not
                    // the dialog was answered. Any exception here is logged.
                    new Handler().postDelayed(() -> {
                        try {
                            AddContractByLoginFragment.this.login.setEnabled(true);
                            pwd.setEnabled(true);
                            updateImageRes(R.drawable.selector_continue_button);
                            icon.setOnClickListener(AddContractByLoginFragment.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 3000);
                    // Confirming the dialog leaves the screen and reports RESULT_OK to the
                    // activity, unless an error event has arrived or the contract's event has
                    // already left the screen.
                    InfoFragmentDialog.newInstance(getStringForLayoutByKey("add_service_info"), false)
                            .setOnResultListener(keys -> {
                                        try {
                                            if (isAddinContractError) {
                                                AddContractByLoginFragment.this.login.setEnabled(true);
                                                pwd.setEnabled(true);
                                                updateImageRes(R.drawable.selector_continue_button);
                                            } else if (isAdded()) {
                                                getMainActivity().onBackPressed();
                                                getMainActivity().setResult(Activity.RESULT_OK);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                            ).show(getFragmentManager());
                } else {
                    // On failure only the click listener is re-attached. The image and the fields
                    // are left as they are.
                    icon.setOnClickListener(AddContractByLoginFragment.this);
                }

            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_add_contact_by_login;
    }
}
