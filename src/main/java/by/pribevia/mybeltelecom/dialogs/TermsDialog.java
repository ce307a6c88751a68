/*
 * A dialog that shows a scrollable body of text under a title looked up by key, with OK and an
 * optional cancel button. Its two factories chain the fluent setters: one takes HTML terms and a
 * showCancel flag, the other takes plain text with cancel always hidden. initViews picks the body
 * source, and onClick reports the choice to the inherited listener before dismissing.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;

public class TermsDialog extends BaseFragmentDialog implements View.OnClickListener {
    private String terms;
    private String simpleText;
    /**
     * A key looked up in the app's local data, not the title text itself.
     */
    private String keyTitle;
    private boolean showCancel;


    public static TermsDialog newInstance(String terms, String keyTitle, boolean showCancel) {
        return new TermsDialog().setTerms(terms).setKeyTitle(keyTitle).setShowCancel(showCancel);
    }

    public static TermsDialog newInstance(String  keyTitle, String simpleText) {
        return new TermsDialog().setKeyTitle(keyTitle).setShowCancel(false).setSimpleText(simpleText);
    }
    public TermsDialog setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
        return this;
    }

    public TermsDialog setTerms(String terms) {
        this.terms = terms;
        return this;
    }

    public TermsDialog setSimpleText(String simpleText) {
        this.simpleText = simpleText;
        return this;
    }

    public TermsDialog setKeyTitle(String keyTitle) {
        this.keyTitle = keyTitle;
        return this;
    }

    @Override
    protected void initViews(View v) {
        v.findViewById(R.id.lineSeparator).setVisibility(showCancel ? View.VISIBLE : View.GONE);
        View cancel = v.findViewById(R.id.cancel);
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(this);
        v.findViewById(R.id.ok).setOnClickListener(this);
        TextView title = v.findViewById(R.id.title);
        title.setText(AppKt.getLocalData().getStringForLayoutByKey(keyTitle));
        TextView terms = v.findViewById(R.id.terms);
        // Non-empty simpleText wins and is shown as is; otherwise terms is parsed as HTML, with
        // null treated as an empty string.
        if (TextUtils.isEmpty(simpleText)) {
            terms.setText(Html.fromHtml(this.terms == null? "":this.terms ));
        } else {
            terms.setText(simpleText);
        }

        // The movement method lets the TextView scroll its own content, with a visible scroll bar.
        terms.setMovementMethod(ScrollingMovementMethod.getInstance());
        terms.setVerticalScrollBarEnabled(true);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_terms;
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            dismiss();
            return;
        }
        // Cancel reports null and OK reports 1, matching InfoFragmentDialog.
        switch (view.getId()) {
            case R.id.cancel:
                listener.onResult(null);
                break;
            case R.id.ok:
                listener.onResult(1);
                break;
        }
        dismiss();
    }

}
