/*
 * Collects a login and password and submits them as a request to add an account. initViews wires
 * the Next button, the eye icon and a password watcher. Next is enabled only while the password
 * field is non-empty. Both the watcher and the eye toggle set the password field's input type from
 * the shared showPassword flag. sendData enqueues the addContracts request, and only a success
 * response opens an info dialog whose result marks the activity RESULT_OK and starts a new main
 * screen.
 */
package by.pribevia.mybeltelecom.fragments.contract.add;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog;
import by.pribevia.mybeltelecom.fragments.auth.BaseAuthAnimationFragment;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.requests.AddAccountRequest;
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse;
import by.pribevia.mybeltelecom.utils.Utils;

public class AddContractFragmentIms extends BaseAuthAnimationFragment implements View.OnClickListener {

    private ImageButton next;
    private ImageView showPwd;
    private EditText pwd;
    private EditText login;
    /**
     * Whether the password is shown as plain text; the eye icon flips it, and emptying the field
     * resets it to false.
     */
    private boolean showPassword = false;

    public static AddContractFragmentIms newInstance() {
        return new AddContractFragmentIms();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_add_contact_ims;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-marks the account item in the navigation drawer every time the fragment becomes
        // visible.
        getBaseActivity().getNavigationView().setCheckedItem(R.id.account);
    }

    @Override
    protected void onViewCreate() {
        super.onViewCreate();
        // The back toggle shown here is hidden again in onDestroyView.
        showToggleAndHandleBackButton();
        changeBackButtonImage(R.drawable.icon_back);
        getBaseActivity().setTitleColorBlack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideToggleBackButton();
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("ios.add_service_choose_title");
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        view.findViewById(by.pribevia.my.R.id.next).setOnClickListener(this);

        login = view.findViewById(R.id.login);
        pwd = view.findViewById(R.id.pwd);
        showPwd = view.findViewById(by.pribevia.my.R.id.showPwd);
        showPwd.setOnClickListener(this);
        next = view.findViewById(by.pribevia.my.R.id.next);
        // Starts disabled because the field starts empty; afterTextChanged enables it once a
        // character is typed.
        next.setEnabled(false);
        next.setOnClickListener(this);
        pwd = view.findViewById(R.id.pwd);
        pwd.addTextChangedListener(textListenerPwd);
        // On Done with a non-empty password this submits and returns false, so the default Done
        // handling still runs. Any other action, or Done on an empty field, returns true and
        // consumes the event.
        pwd.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (checkPwd()) {
                    sendData();
                    return false;
                }

            }
            return true;
        });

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
            // Re-evaluated after every edit, so deleting the last character disables Next again
            // and hides the eye icon.
            next.setEnabled(checkPwd());
            checkShowPwd(s);
        }
    };

    /**
     * Only emptiness is checked, with no length or format rule, and the login field is never
     * checked.
     */
    private boolean checkPwd() {
        return !TextUtils.isEmpty(pwd.getText());
    }

    private void checkShowPwd(Editable s) {
        int imageRes;
        int selected;
        // An empty field resets the toggle: showPassword goes back to false, the eye is hidden
        // with its inactive image, and masked input is forced.
        if (TextUtils.isEmpty(s)) {
            showPassword = false;
            showPwd.setVisibility(View.GONE);
            showPwd.setImageResource(R.drawable.icon_show_pwd_inactive);

            selected = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

            if (showPassword) {
                selected = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
            // The setInputType call is skipped when the type already matches, so ordinary
            // keystrokes leave the field untouched.
            if (selected == pwd.getInputType()) {
                return;
            }

            pwd.setInputType(selected);

        } else {
            // With text present, the eye icon reappears and its image reflects the current
            // showPassword state.
            showPwd.setVisibility(View.VISIBLE);
            imageRes = showPassword ? R.drawable.icon_show_pwd_active : R.drawable.icon_show_pwd_inactive;
            showPwd.setImageResource(imageRes);

            // Chooses masked or visible text from showPassword, e.g. after the user toggled to
            // visible, typing keeps the text visible.
            selected = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            if (showPassword) {
                selected = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
            if (selected == pwd.getInputType()) {
                return;
            }
            pwd.setInputType(selected);
        }
    }

    @Override
    public void onClick(View v) {
        // The Next button and the eye icon both route here, told apart by view id.
        int id = v.getId();
        if (id == by.pribevia.my.R.id.next) {
            sendData();
        } else if (id == by.pribevia.my.R.id.showPwd) {
            // A toggle flips the flag, the icon image and the input type together so they stay in
            // step.
            showPassword = !showPassword;
            showPwd.setImageResource(showPassword ? R.drawable.icon_show_pwd_active : R.drawable.icon_show_pwd_inactive);

            if (showPassword)
                pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else
                pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Puts the cursor back at the end of the text after the input type change.
            pwd.setSelection(pwd.length());
        }
    }

    private void sendData() {
        // Hides the keyboard and starts the icon animation before the request, then sends the
        // current login and password text.
        Utils.hideKeyboard(getActivity());
        startAnimationForIcon();
        enqueue(getClient().addContracts(new AddAccountRequest(Utils.getStringEditText(login), Utils.getStringEditText(pwd))), new RestFactory.CallbackResponse<StatusResponse>() {
            @Override
            public void result(StatusResponse response) {
                // Progress and animation are cleared for every response; only a success continues,
                // and a failed status gets no further handling here.
                cancelProgressDialog();
                stopAnimationForIcon();
                if (response.isSuccess()) {
                    InfoFragmentDialog.newInstance(getStringForLayoutByKey("add_service_info"), false)
                            .setOnResultListener(o -> {
                                // The hosting activity's result is set before the new main screen
                                // starts.
                                getBaseActivity().setResult(Activity.RESULT_OK);
                                startNewMainScreen();
                            })
                            .show(getFragmentManager());
                }
            }
        });
    }

}
