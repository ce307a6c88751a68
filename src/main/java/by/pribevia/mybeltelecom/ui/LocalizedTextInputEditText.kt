/*
 * Text input field that replaces its hint and starting text with values looked up by key through
 * localData. The keys come from layout attributes. Pressing Back while the keyboard is shown also
 * clears focus.
 */
package by.pribevia.mybeltelecom.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import com.google.android.material.textfield.TextInputEditText

class LocalizedTextInputEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.editTextStyle
) :
    TextInputEditText(context, attrs, defStyleAttr) {
    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.LocalizedTextInputEditText)
        if (!isInEditMode) {
            // Index 0 holds the hint key and index 1 the text key. An empty lookup result keeps
            // what the layout already set. Lookups are skipped in the layout editor.
            array.getString(0)?.let {
                val textFromStrings = localData.getStringForLayoutByKey(it)
                if (textFromStrings.isNotEmpty()) this.hint = textFromStrings
            }
            array.getString(1)?.let {
                val textFromStrings = localData.getStringForLayoutByKey(it)
                if (textFromStrings.isNotEmpty()) this.setText(textFromStrings)
            }
        }
        array.recycle()
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Back pressed while the keyboard is displayed: drop focus from the field.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus()
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
