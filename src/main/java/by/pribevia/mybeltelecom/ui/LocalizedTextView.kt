/*
 * Text view that takes its text from localData at inflation, choosing the source by one of three
 * layout attributes. It can be relabelled later by key through setLocTagText.
 */
package by.pribevia.mybeltelecom.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData

class LocalizedTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        checkTag(context, attrs)
    }

    private fun checkTag(context: Context, attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.LocalizedTextView)
        if (!isInEditMode) {
            val bdString = array.getString(1)
            // Index 1 is a bill-data key. Its lookup is used only when the result differs from the
            // key, which counts as found, and then the other two attributes are ignored.
            if (bdString != null && bdString.isNotEmpty() && bdString != localData.getStringForBillData(
                    bdString
                )
            ) {
                this.text = localData.getStringForBillData(bdString)
            } else {
                val appHint: String? = array.getString(0)
                if (appHint != null) {
                    val textFromStrings: String = localData.getStringForLayoutByKey(appHint)
                    // A result equal to the key counts as not found. Literal backslash-n sequences
                    // in the stored text become real line breaks.
                    if (textFromStrings.isNotEmpty() && textFromStrings != appHint)
                        this.text =
                            if (textFromStrings.contains("\\n")) textFromStrings.replace(
                                "\\n",
                                "\n"
                            ) else textFromStrings
                }
                // Index 2 only switches on the password-info text. When indexes 0 and 2 both
                // apply, the password text is set last and wins.
                val pwdString = array.getString(2)
                if (pwdString != null) {
                    val textFromStrings = localData.getPwdInfoData()
                    if (textFromStrings.isNotEmpty() && textFromStrings != pwdString)
                        this.text =
                            if (textFromStrings.contains("\\n")) textFromStrings.replace(
                                "\\n",
                                "\n"
                            ) else textFromStrings
                }
            }
        }
        array.recycle()
    }

    /**
     * Uses the same not-found rule as inflation, but does not convert line breaks.
     */
    fun setLocTagText(tag: String) {
        val textFromStrings: String = localData.getStringForLayoutByKey(tag)
        if (textFromStrings.isNotEmpty() && textFromStrings != tag)
            this.text = textFromStrings
    }

}
