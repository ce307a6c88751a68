package unnamed

import android.content.res.Resources
import android.view.View
import android.widget.EditText

import by.pribevia.mybeltelecom.utils.extentions.onAfterTextChanged

/**
 * Runs action with the new text after every change of the field.
 */
fun EditText.afterTextChangedAction(action: (String) -> Unit) {
    addTextChangedListener(onAfterTextChanged(action))
}

/**
 * dp to px with the system display density, truncated.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Sets the view's height in px (the fraction is dropped).
 */
fun View.updateLayoutParams(height: Float) {
    val params = layoutParams
    params.height = height.toInt()
    layoutParams = params
}
