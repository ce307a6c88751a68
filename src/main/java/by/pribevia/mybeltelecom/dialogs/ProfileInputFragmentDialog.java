/*
 * A dialog for entering a single profile value, checked against the rule picked by the type field
 * before it is passed on as a String. Three factories set the title, subtitle, hint and an
 * InputType value; one also centers the text and one adds a maximum length. initViews applies
 * these to the field and installs a character filter. OK runs the checks in order, stops at the
 * first failure with a toast, and otherwise hands the text to the inherited listener and
 * dismisses.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.android.material.textfield.TextInputEditText;

public class ProfileInputFragmentDialog extends BaseFragmentDialog implements View.OnClickListener {
    private String title;
    private String subTitle;
    private TextView titleTextView;
    private TextView subTitleTextView;
    private TextView txt_name_error;

    /**
     * Serves as the field's input type and selects the check in onClick. The comparisons are
     * exact, so combined flags match none of the typed checks.
     */
    private int type;
    private String inputHint;
    private int maxLength = -1;
    private boolean isCenter;
    private TextInputEditText input;
    private boolean isEditableHint = false;

    /**
     * Delegates to the four-argument factory and then turns on horizontal centering.
     */
    public static ProfileInputFragmentDialog newInstance(String title, String subTitle, String inputHint, int type, boolean center) {
        ProfileInputFragmentDialog fragment = newInstance(title, subTitle, inputHint, type);
        fragment.setCenter(center);
        return fragment;
    }

    /**
     * The only factory that sets maxLength; the others leave it at -1, so no upper bound is
     * checked.
     */
    public static ProfileInputFragmentDialog newInstance(String title, String subTitle, String inputHint, int type, int maxLength) {
        ProfileInputFragmentDialog fragment = new ProfileInputFragmentDialog();
        fragment.setTitle(title);
        fragment.setMaxLength(maxLength);
        fragment.setSubTitle(subTitle);
        fragment.setType(type);
        fragment.setInputHint(inputHint);
        return fragment;
    }

    public static ProfileInputFragmentDialog newInstance(String title, String subTitle, String inputHint, int type) {
        ProfileInputFragmentDialog fragment = new ProfileInputFragmentDialog();
        fragment.setTitle(title);
        fragment.setSubTitle(subTitle);
        fragment.setType(type);
        fragment.setInputHint(inputHint);
        return fragment;
    }

    public ProfileInputFragmentDialog isEditableHint(boolean editableHint) {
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
        txt_name_error = view.findViewById(R.id.txt_name_error);
        input = view.findViewById(R.id.input);
        input.setInputType(type);
        if (isCenter) input.setGravity(Gravity.CENTER_HORIZONTAL);
        if (!TextUtils.isEmpty(inputHint)) {
            // When editable, the hint is placed as real text with the cursor after it; otherwise
            // it is shown as a hint only.
            if (isEditableHint) {
                input.setText(inputHint);
                input.setSelection(inputHint.length());
            } else {
                input.setHint(inputHint);
            }
        }

        // Allow only letters, digits, underscore, space and hyphen
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            // A chunk holding any other character is dropped whole: typing or pasting "ab!c"
            // inserts nothing, while returning null keeps the chunk. isLetterOrDigit accepts
            // letters of any script.
            for (int i = start; i < end; i++) {
                if (!(Character.isLetterOrDigit(source.charAt(i)) || Character.toString(source.charAt(i)).equals("_")
                        || Character.toString(source.charAt(i)).equals(" ")
                        || Character.toString(source.charAt(i)).equals("-"))) {
                    return "";
                }
            }
            return null;
        };

        InputFilter[] filters = new InputFilter[1];
        filters[0] = filter;
        // setFilters replaces the field's whole filter array with this one filter. It runs after
        // the prefilled text was set, so that text is not filtered; only later edits are.
        input.setFilters(filters);
        titleTextView.setText(title);
        subTitleTextView.setText(subTitle);

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_input_profile;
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
                // Empty input or a missing listener only shows the toast and leaves the dialog
                // open.
                if (listener != null && getInput().length() > 0) {

                    Utils.checkNameSymbols(getInput());

                    // Text types need at least two characters, both raw and trimmed: "a" and " a "
                    // are rejected, while "ab" passes.
                    if ((type == InputType.TYPE_CLASS_TEXT || type == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) && (getInput().length() <= 1 || getInput().trim().length() <= 1)) {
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
                    // The password minimum comes from configuration in the app's local data.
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
                    // The listener receives the untrimmed text as a String.
                    listener.onResult(getInput());
                    dismiss();
                } else {
                    showToast();
                }
                break;
        }
    }

    /**
     * Shown for every rejected input; the message is fixed and does not vary by rule.
     */
    private void showToast() {
        Toast.makeText(getContext(), "Введите корректные данные.", Toast.LENGTH_SHORT).show();
    }
}
