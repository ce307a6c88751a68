/*
 * Dialog for a new profile phone number. The dial code lives in currentPrefNumber and is changed
 * by the country picker opened from the country field; the typed part is read raw from the phone
 * field. OK validates both together, shows an inline error on failure and otherwise reports the
 * joined digits through the inherited listener.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.view.View;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.models.requests.ChangePhoneRequest;
import by.pribevia.mybeltelecom.utils.Utils;

/**
 * Asks for a new phone number: the dial code comes from the country picker, the rest is typed. On
 * OK with a valid number the listener receives ChangePhoneRequest with the digits, e.g.
 * "375291234567".
 */
public class ChangePhoneProfileFragmentDialog extends BaseFragmentDialog implements View.OnClickListener {
    private String title;
    private String hint;
    /**
     * Dial code as digits without a plus; it starts as the Belarusian code until the picker
     * replaces it.
     */
    private String currentPrefNumber = "375";
    private MaskedEditText countryEditText;
    private MaskedEditText phoneEditText;
    private TextView errorTextView;

    public static ChangePhoneProfileFragmentDialog newInstance(String title, String hint) {
        ChangePhoneProfileFragmentDialog fragment = new ChangePhoneProfileFragmentDialog();
        fragment.title = title;
        fragment.hint = hint;
        return fragment;
    }

    @Override
    protected void initViews(View view) {
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.txt_title)).setText(hint);
        countryEditText = view.findViewById(R.id.edt_country_register);
        phoneEditText = view.findViewById(by.pribevia.my.R.id.phoneEditText);
        errorTextView = view.findViewById(R.id.txt_phone_error);
        countryEditText.setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_change_phone_profile;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edt_country_register:
                // The picker gets an empty title and lives in this dialog's child fragment
                // manager; its callback stores the new code, rebuilds the country field's mask
                // from it and closes the picker itself.
                CustomCountryDialogFragment picker = CustomCountryDialogFragment.newInstance("");
                picker.setListener((name, code, dialCode, flagDrawableResID) -> {
                    currentPrefNumber = dialCode;
                    countryEditText.setMask(currentPrefNumber + "#");
                    picker.dismiss();
                });
                picker.show(getChildFragmentManager(), "COUNTRY_PICKER");
                break;
            case R.id.cancel:
                dismiss();
                break;
            case R.id.ok:
                String number = phoneEditText.getRawText();
                // Belarusian numbers must also carry a mobile operator code (checked for "+375").
                if (!Utils.validateUsingLibPhoneNumber("375".equals(currentPrefNumber), currentPrefNumber, number,
                        requireContext(), "+" + currentPrefNumber)) {
                    errorTextView.setVisibility(View.VISIBLE);
                    // The error stays on screen and the dialog stays open; an empty number gets
                    // the prompt text, and any other number gets the invalid-number text.
                    errorTextView.setText(AppKt.getLocalData().getStringForLayoutByKey(number.isEmpty() ? "ios.title_phone_b" : "invalid_tel"));
                    return;
                }
                // The plus is stripped from the joined string, e.g. code "48" and typed
                // "501234567" give "48501234567"; without a listener the dialog just closes.
                if (listener != null) listener.onResult(new ChangePhoneRequest((currentPrefNumber + number).replace("+", "")));
                dismiss();
                break;
        }
    }
}
