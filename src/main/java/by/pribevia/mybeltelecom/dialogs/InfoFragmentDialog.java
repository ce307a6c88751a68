/*
 * A confirmation dialog showing an optional title and subtitle, an OK button and, when asked for,
 * a cancel button. The factory stores the texts and the showCancel flag in fields that initViews
 * reads later, so they must be set before the views are built. A click reports the choice to the
 * inherited listener and then dismisses the dialog.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import by.pribevia.mybeltelecom.R;

public class InfoFragmentDialog extends BaseFragmentDialog implements View.OnClickListener {
    private String title;
    private String subTitle;
    private TextView titleTextView;
    private TextView subTitleTextView;

    private boolean showCancel;

    public static InfoFragmentDialog newInstance(String title, String subTitle, boolean showCancel) {
        InfoFragmentDialog fragment = new InfoFragmentDialog();
        fragment.setTitle(title);
        fragment.setSubTitle(subTitle);
        fragment.setShowCancel(showCancel);
        return fragment;
    }

    public static InfoFragmentDialog newInstance(String subTitle, boolean showCancel) {
        return newInstance(null, subTitle, showCancel);
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void initViews(View v) {
        titleTextView = v.findViewById(R.id.title);
        subTitleTextView = v.findViewById(by.pribevia.my.R.id.subTitle);
        // An empty or null title hides its view instead of leaving a blank row; the subtitle below
        // follows the same rule.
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
        // The separator shares the cancel button's visibility, so the OK button stands alone when
        // cancel is hidden.
        v.findViewById(R.id.cancel).setVisibility(showCancel ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.separator).setVisibility(showCancel ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.cancel).setOnClickListener(this);
        v.findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_info;
    }

    @Override
    public void onClick(View view) {
        if (!showCancel && listener == null) {
            dismiss();
            return;
        }

        if (listener == null) return;
        // Cancel reports null and OK reports 1. A listener exception is printed, and the dialog is
        // still dismissed below.
        switch (view.getId()) {
            case R.id.cancel:
                try {
                    listener.onResult(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ok:
                try {
                    listener.onResult(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        dismiss();
    }
}
