/*
 * A dialog that asks for a password and returns it through the inherited listener. OK passes the
 * typed text, cancel passes null, and both then dismiss. With no listener, any click simply
 * dismisses.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import by.pribevia.mybeltelecom.R;

public class PasswordDialog extends BaseFragmentDialog implements View.OnClickListener {
    private EditText editText;

    public static PasswordDialog newInstance() {
        PasswordDialog fragment = new PasswordDialog();
        return fragment;
    }

    @Override
    protected void initViews(View view) {
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
        editText = view.findViewById(R.id.input);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_contract_pwd;
    }


    @Override
    public void onClick(View view) {
        if (listener == null) {
            dismiss();
            return;
        }

        switch (view.getId()) {
            case R.id.cancel:
                listener.onResult(null);
                break;
            case R.id.ok:
                // Empty input makes OK do nothing, leaving the dialog open for another try.
                if (TextUtils.isEmpty(editText.getText().toString())) return;
                listener.onResult(editText.getText().toString());
                break;

        }
        dismiss();
    }

}
