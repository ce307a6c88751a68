/*
 * A renaming dialog that opens with the current name in an editable field and returns the edited
 * text. The factory stores the title, subtitle and name, and initViews fills the views, hiding the
 * title or subtitle when empty. OK passes any non-empty text to the inherited listener and
 * dismisses, while cancel just dismisses.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import by.pribevia.mybeltelecom.R;

import com.google.android.material.textfield.TextInputEditText;

public class RenameContractFragmentDialog extends BaseFragmentDialog implements View.OnClickListener {
    private String title;
    private String subTitle;
    private TextView titleTextView;
    private TextView subTitleTextView;

    private String name;
    private TextInputEditText input;

    public static RenameContractFragmentDialog newInstance(String title, String subTitle, String name) {
        RenameContractFragmentDialog fragment = new RenameContractFragmentDialog();
        fragment.setTitle(title);
        fragment.setSubTitle(subTitle);
        fragment.setName(name);
        return fragment;
    }

    public void setName(String name) {
        this.name = name;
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
        input =  view.findViewById(R.id.input);
        input.setText(name);
        // name must be non-null here, since its length places the cursor at the end of the
        // prefilled text.
        input.setSelection(name.length());

        // An empty title or subtitle hides its view instead of leaving a blank row.
        if (!TextUtils.isEmpty(title)){
            titleTextView.setText(title);
        }else {
            titleTextView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(subTitle)){
            subTitleTextView.setText(subTitle);
        } else {
            subTitleTextView.setVisibility(View.GONE);
        }

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_rename_contract;
    }

    public String getInput() {
        return input.getText().toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                // Cancel does not notify the listener.
                dismiss();
                break;
            case R.id.ok:
                // Any non-empty text is accepted, even spaces only, with no trimming. Without a
                // listener, OK only shows the toast and the dialog stays open.
                if (listener != null && getInput().length() > 0) {
                    listener.onResult(getInput());
                    dismiss();
                } else {
                    Toast.makeText(getContext(), "Введите корректные данные", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

}
