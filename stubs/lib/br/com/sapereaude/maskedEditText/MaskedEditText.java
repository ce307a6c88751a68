/*
 * Stand-in for br.com.sapereaude.maskedEditText.MaskedEditText (MaskedEditText library, not served),
 * written from the app's callers and layouts: attributes app:mask and app:allowed_chars (see
 * stubs/res/values/attrs.xml), setMask, getMask and getRawText.
 */
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose text follows a mask. Each '#' of the mask takes one typed character; the other
 * mask characters are shown as they are, up to the next '#' still to be typed. The raw text is the
 * typed characters only. Any text put in (typing, pasting, setText) is taken as raw characters.
 */
public class MaskedEditText extends AppCompatEditText {

    private static final char CHAR = '#';

    private String mask;
    private int slots;
    private String allowedChars;
    private String rawText = "";
    private boolean formatting;

    /** Raw range the pending edit replaces, and the characters it puts in. */
    private int editFrom;
    private int editTo;
    private String typed = "";

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (formatting) return;
            editFrom = Math.min(slotsBefore(start), rawText.length());
            editTo = Math.min(slotsBefore(start + count), rawText.length());
            // Deleting only mask characters deletes the typed character before them.
            if (after == 0 && count > 0 && editFrom == editTo && editFrom > 0) {
                editFrom--;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (formatting) return;
            typed = keepAllowed(s.subSequence(start, start + count));
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (formatting) return;
            show(rawText.substring(0, editFrom) + typed + rawText.substring(editTo), editFrom + typed.length());
        }
    };

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        String xmlMask = a.getString(R.styleable.MaskedEditText_mask);
        allowedChars = a.getString(R.styleable.MaskedEditText_allowed_chars);
        a.recycle();
        rawText = keepAllowed(getText());
        addTextChangedListener(watcher);
        setMask(xmlMask);
    }

    /** Sets the mask and shows the raw text in it (cut to the mask's number of '#'). */
    public void setMask(String mask) {
        if (mask == null || mask.indexOf(CHAR) < 0) {
            throw new IllegalArgumentException("The mask must contain at least one '" + CHAR + "'");
        }
        this.mask = mask;
        slots = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == CHAR) slots++;
        }
        show(rawText, rawText.length());
    }

    public String getMask() {
        return mask;
    }

    /** The typed characters, without the mask's own characters. */
    public String getRawText() {
        return rawText;
    }

    /** The mask and raw text are kept too, so a restored view shows the same text with its mask. */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putString("mask", mask);
        state.putString("rawText", rawText);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        formatting = true;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        formatting = false;
        rawText = bundle.getString("rawText", "");
        setMask(bundle.getString("mask"));
    }

    /** Makes raw the raw text, rewrites the shown text from it and puts the cursor after raw index cursor. */
    private void show(String raw, int cursor) {
        rawText = raw.length() > slots ? raw.substring(0, slots) : raw;
        StringBuilder shown = new StringBuilder();
        int r = 0;
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c != CHAR) {
                shown.append(c);
            } else if (r < rawText.length()) {
                shown.append(rawText.charAt(r++));
            } else {
                break;
            }
        }
        Editable text = getText();
        formatting = true;
        text.replace(0, text.length(), shown);
        formatting = false;
        int k = Math.min(cursor, rawText.length());
        int position = k < slots ? positionOfSlot(k) : mask.length();
        setSelection(Math.min(position, text.length()));
    }

    /** Number of '#' in the mask before the given index of the shown text. */
    private int slotsBefore(int index) {
        int n = 0;
        for (int i = 0; i < Math.min(index, mask.length()); i++) {
            if (mask.charAt(i) == CHAR) n++;
        }
        return n;
    }

    /** Index in the mask of its k-th '#' (from 0). */
    private int positionOfSlot(int k) {
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == CHAR && k-- == 0) return i;
        }
        return mask.length();
    }

    private String keepAllowed(CharSequence s) {
        StringBuilder kept = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++) {
            if (allowedChars == null || allowedChars.indexOf(s.charAt(i)) >= 0) kept.append(s.charAt(i));
        }
        return kept.toString();
    }
}
