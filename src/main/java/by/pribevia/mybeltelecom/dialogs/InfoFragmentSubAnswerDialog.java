/*
 * Configurable message dialog. The three factories fill the fields, and initViews turns them into
 * the visibility of the title, message, second answer, cancel, OK and their separators. onClick
 * reports which button was pressed through the inherited raw listener and then closes the dialog.
 * The date variant also extends the message with a localized notice and a converted date.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.utils.DateUtilsKt;

/**
 * Message dialog with a second answer beside OK (e.g. "choose a date"). The listener receives 1
 * for OK, 2 for the second answer and null for cancel.
 */
public class InfoFragmentSubAnswerDialog extends BaseFragmentDialog implements View.OnClickListener {
    private String title;
    private String message;
    private String subAnswer;
    /**
     * Only OK is shown, no cancel and no second answer.
     */
    private boolean onlyInfo;
    /**
     * Set for a change that is not possible now: OK is hidden and the date is added to the message.
     */
    private String availableSince;

    public static InfoFragmentSubAnswerDialog newInstance(String title, String message, String subAnswer) {
        InfoFragmentSubAnswerDialog fragment = new InfoFragmentSubAnswerDialog();
        fragment.title = title;
        fragment.message = message;
        fragment.subAnswer = subAnswer;
        return fragment;
    }

    /**
     * No second answer and no cancel button; cancelable decides whether back or an outside tap may
     * close the dialog, and such a close reports nothing to the listener, since only the buttons
     * call it.
     */
    public static InfoFragmentSubAnswerDialog newInstanceOnlyInfo(String title, String message, boolean cancelable) {
        InfoFragmentSubAnswerDialog fragment = newInstance(title, message, null);
        fragment.onlyInfo = true;
        fragment.setCancelable(cancelable);
        return fragment;
    }

    /**
     * Cancel stays visible and OK is hidden, so the user can only cancel or take the second
     * answer, if one is given.
     */
    public static InfoFragmentSubAnswerDialog newInstanceDelayedChange(String title, String message, String subAnswer, String availableSince) {
        InfoFragmentSubAnswerDialog fragment = newInstance(title, message, subAnswer);
        fragment.availableSince = availableSince;
        return fragment;
    }

    @Override
    protected void initViews(View v) {
        TextView titleTextView = v.findViewById(R.id.title);
        TextView messageTextView = v.findViewById(by.pribevia.my.R.id.subTitle);
        TextView subAnswerTextView = v.findViewById(R.id.subAnswer);

        // A null message becomes empty text, so the dialog can show just the date notice.
        String text = message == null ? "" : message;
        if (!TextUtils.isEmpty(availableSince)) {
            // Same wording as the tariff list: the text, then the date from which the change is open.
            try {
                // If the notice lookup or the date conversion throws, the right-hand side fails
                // before the assignment and the message keeps its original text.
                text += "\n\n" + AppKt.getLocalData().getStringForLayoutByKey("mobile.tariff_change_will_available")
                        + "\n" + DateUtilsKt.getDateClientByDateServer(availableSince);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(text)) {
            messageTextView.setText(text);
            messageTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        boolean showSubAnswer = !TextUtils.isEmpty(subAnswer);
        subAnswerTextView.setText(subAnswer);
        subAnswerTextView.setVisibility(showSubAnswer ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.lineSeparator).setVisibility(showSubAnswer ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.cancel).setVisibility(onlyInfo ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.ok).setVisibility(TextUtils.isEmpty(availableSince) ? View.VISIBLE : View.GONE);
        // The middle separator appears only when both cancel and OK are shown, that is, when the
        // dialog is not info-only and has no availableSince; the line above the second answer
        // follows the second answer's visibility.
        v.findViewById(R.id.separator).setVisibility(!onlyInfo && TextUtils.isEmpty(availableSince) ? View.VISIBLE : View.GONE);

        subAnswerTextView.setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);
        v.findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_info_sub_answer;
    }

    @Override
    public void onClick(View view) {
        // Results are boxed Integers or null; the dialog closes after any of the three buttons,
        // whether or not a listener is set.
        if (listener != null) {
            switch (view.getId()) {
                case R.id.cancel:
                    listener.onResult(null);
                    break;
                case R.id.ok:
                    listener.onResult(1);
                    break;
                case R.id.subAnswer:
                    listener.onResult(2);
                    break;
            }
        }
        dismiss();
    }
}
