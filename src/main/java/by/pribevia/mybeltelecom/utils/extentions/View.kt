package by.pribevia.mybeltelecom.utils.extentions

import android.content.res.Resources
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import by.pribevia.mybeltelecom.ui.SafeClickListener

/**
 * true shows the view, false removes it from the layout (GONE).
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * true removes the view from the layout (GONE), false shows it.
 */
fun View.setGone(gone: Boolean) {
    visibility = if (gone) View.GONE else View.VISIBLE
}

fun View.isGone(gone: Boolean) = setGone(gone)

/**
 * true hides the view but keeps its space (INVISIBLE), false shows it.
 */
fun View.isInvisible(invisible: Boolean) {
    visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

/**
 * Reads true only for VISIBLE; assigning false makes the view GONE.
 */
var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    @JvmName("setIsVisible")
    set(value) = setVisible(value)

/**
 * Click listener that ignores a second click within a second of the last handled one.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    setOnClickListener(SafeClickListener { onSafeClick(it) })
}

fun EditText.placeCursorToEnd() {
    setSelection(text.length)
}

/**
 * A TextWatcher that only reports the text, as a String, after each change.
 */
fun onAfterTextChanged(action: (String) -> Unit): TextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) = action(s?.toString() ?: "")
}

/**
 * dp to px with the system display density, truncated.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
