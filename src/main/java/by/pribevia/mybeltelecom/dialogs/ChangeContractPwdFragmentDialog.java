/*
 * Dialog for a new contract password. The base class inflates the layout and calls initViews,
 * which binds the texts and both fields; the OK handler then checks the entries and reports
 * through the listener inherited from BaseFragmentDialog.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.models.requests.ChangeContractPwd;

/**
 * Asks for a new contract password twice. On OK with two equal entries the listener receives the
 * password wrapped in ChangeContractPwd; cancel just closes the dialog.
 */
public class ChangeContractPwdFragmentDialog extends BaseFragmentDialog implements View.OnClickListener {
    private String title;
    private String subTitle;
    private EditText newPwd;
    private EditText confirmPwd;

    /**
     * Title and subtitle are kept in fields only, set here before showing and read later by
     * initViews.
     */
    public static ChangeContractPwdFragmentDialog newInstance(String title, String subTitle) {
        ChangeContractPwdFragmentDialog fragment = new ChangeContractPwdFragmentDialog();
        fragment.title = title;
        fragment.subTitle = subTitle;
        return fragment;
    }

    @Override
    protected void initViews(View view) {
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(by.pribevia.my.R.id.subTitle)).setText(subTitle);
        newPwd = view.findViewById(by.pribevia.my.R.id.newPwd);
        confirmPwd = view.findViewById(R.id.confirmPwd);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_change_contract_pwd;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.ok:
                String pwd = newPwd.getText().toString();
                // An empty entry keeps the dialog open and reports nothing.
                if (TextUtils.isEmpty(pwd)) return;
                // Entries are compared exactly, with no trimming, so "abc" and "abc " count as
                // different; a mismatch shows a localized toast and leaves the dialog open for
                // another try.
                if (!pwd.equals(confirmPwd.getText().toString())) {
                    Toast.makeText(getContext(), AppKt.getLocalData().getStringForLayoutByKey("password_confirmation"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without a listener the password goes nowhere and the dialog simply closes.
                if (listener != null) listener.onResult(new ChangeContractPwd(pwd));
                dismiss();
                break;
        }
    }
}
