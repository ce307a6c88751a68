/*
 * A dialog for entering one value, such as an email address, that checks it against the rule
 * chosen by the type field before returning it. The factory sets the texts, the hint and an
 * InputType value. initViews applies them to the field and shows a resend button only while the
 * stored user's email is not verified and a hint was given. OK runs the checks in order and stops
 * at the first failure with a toast. OK and resend each deliver an EmailResult to the inherited
 * listener and dismiss.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.android.material.textfield.TextInputEditText;

public class ProfileEmailFragmentDialog extends BaseFragmentDialog implements View.OnClickListener {
    private String title;
    private String subTitle;
    private TextView titleTextView;
    private TextView subTitleTextView;

    /**
     * Used both as the field's input type and to pick the validation in onClick. The checks
     * compare it by equality, so a combined flag set matches none of the typed checks.
     */
    private int type;
    private String inputHint;
    /**
     * -1 leaves the maximum length unchecked.
     */
    private int maxLength = -1;
    private boolean isCenter;
    private TextInputEditText input;
    private boolean isEditableHint = false;

    public static ProfileEmailFragmentDialog newInstance(String title, String subTitle, String inputHint, int type) {
        ProfileEmailFragmentDialog fragment = new ProfileEmailFragmentDialog();
        fragment.setTitle(title);
        fragment.setSubTitle(subTitle);
        fragment.setType(type);
        fragment.setInputHint(inputHint);
        return fragment;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public ProfileEmailFragmentDialog isEditableHint(boolean editableHint) {
        isEditableHint = editableHint;
        return this;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setCenter(boolean center) {
        isCenter = center;
    }

    public void setInputHint(String inputHint) {
        this.inputHint = inputHint;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void initViews(View view) {
        titleTextView = view.findViewById(R.id.title);
        subTitleTextView = view.findViewById(by.pribevia.my.R.id.subTitle);
        input = view.findViewById(R.id.input);
        input.setInputType(type);
        if (isCenter) input.setGravity(Gravity.CENTER_HORIZONTAL);
        if (!TextUtils.isEmpty(inputHint)) {
            // When editable, the hint becomes real text with the cursor placed after it; otherwise
            // it is only shown as a hint.
            if (isEditableHint) {
                input.setText(inputHint);
                input.setSelection(inputHint.length());
            } else {
                input.setHint(inputHint);
            }
        }
        titleTextView.setText(title);
        subTitleTextView.setText(subTitle);

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
        View  sendAgain =  view.findViewById(R.id.sendEmailAgain);
        sendAgain.setOnClickListener(this);

        boolean emailVerified = UserStorage.getInstance().getUserData().isEmailVerified();
        if (emailVerified) {
            sendAgain.setVisibility(View.GONE);
        } else {
            // For an unverified email, the resend button appears only when there was a prefilled
            // value to resend.
            sendAgain.setVisibility(!TextUtils.isEmpty(inputHint) ? View.VISIBLE : View.GONE);
        }


    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_email_profile;
    }

    public String getInput() {
        return input.getText().toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.ok:
                // Empty input or a missing listener only shows the toast and keeps the dialog
                // open.
                if (listener != null && getInput().length() > 0) {
                    // Text types need more than two characters, both raw and trimmed: "ab" and "
                    // ab " are rejected, while "abc" passes.
                    if ((type == InputType.TYPE_CLASS_TEXT || type == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) && (getInput().length() <= 2 || getInput().trim().length() <= 2)) {
                        showToast();
                        return;
                    }
                    if (this.type == InputType.TYPE_CLASS_PHONE && !Utils.isValidPhoneNumber(getInput())) {
                        showToast();
                        return;
                    }
                    if (this.type == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS && !Utils.isValidEmail(getInput())) {
                        showToast();
                        return;
                    }
                    // The minimum password length comes from configuration in the app's local
                    // data.
                    if (this.type == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD && (getInput().length() < AppKt.getLocalData().getConfigUserPasswordMinLength())) {
                        showToast();
                        return;
                    }
                    // maxLength switches this check on and is the limit used.
                    if (maxLength != -1 && getInput().length() > maxLength)
                    {
                        showToast();
                        return;
                    }
                    // check is true for OK and false for the resend button, which tells the
                    // listener which action produced the value.
                    listener.onResult(new EmailResult(true,getInput()));
                    dismiss();
                } else {
                    showToast();
                }
                break;
            case R.id.sendEmailAgain:
                // Resend checks only the email format, and only when type is the email variation.
                if (this.type == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS && !Utils.isValidEmail(getInput())) {
                    showToast();
                    return;
                }
                listener.onResult(new EmailResult(false,getInput()));
                dismiss();

                break;
        }
    }

    private void showToast() {
        Toast.makeText(getContext(), "Введите корректные данные.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Pairs the entered value with the flag set by onClick.
     */
    public static class EmailResult{
        private boolean check;
        private String email;
        public EmailResult(boolean check, String email) {
        this.check = check;
        this.email = email;
        }

        public String getEmail() {
            return email;
        }

        public boolean isCheck() {
            return check;
        }
    }
}
