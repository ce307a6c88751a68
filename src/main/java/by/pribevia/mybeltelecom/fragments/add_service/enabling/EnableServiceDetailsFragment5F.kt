/*
 * Handles the flat step, the last step of the address pager. It reads a flat number, stores it as
 * a ModelFlat in the parent fragment's shared model and then asks the parent to submit. Both the
 * Done key and the send button reach the parent through the reference set in newInstance, so that
 * reference must be set before the view is created. The parent calls clearField to wipe this step
 * whenever an earlier step is picked again.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.models.response.ModelFlat
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText

import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil

class EnableServiceDetailsFragment5F : BaseEnableServiceDetailsFragment(),
    EnableServiceDetailsAdapter.Listener {

    /**
     * Set only by newInstance. While it is null, every parent call below is skipped and nothing is
     * stored or sent.
     */
    private var parentFragment: EnableServiceFragment? = null
    var adapter: EnableServiceDetailsAdapter? = null

    // Views are looked up in the fragment's root view on every access
    private val edt_input_adds: LocalizedTextInputEditText
        get() = view!!.findViewById(R.id.edt_input_adds)
    private val bt_send_csa: Button
        get() = view!!.findViewById(R.id.bt_send_csa)

    fun newInstance(parentFragment: EnableServiceFragment): EnableServiceDetailsFragment5F {
        val fragment = EnableServiceDetailsFragment5F()
        fragment.parentFragment = parentFragment
        return fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        edt_input_adds?.hint = getStringForLayoutByKey("mobile.enter_flat_placeholder")
        edt_input_adds?.inputType = InputType.TYPE_CLASS_NUMBER
        // The numeric keyboard and the five-character cap keep a typed value such as 99999 inside
        // Int range for toInt below.
        edt_input_adds?.filters = arrayOf(InputFilter.LengthFilter(5))
        edt_input_adds.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var value = edt_input_adds.text.toString()
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        val len = value.length
                        // An empty field leaves any flat stored earlier in place. sendData is
                        // still called, because the parent treats a missing flat as an empty
                        // string.
                        if (len > 0) {
                            val intValue = value.toInt()
                            val flat = ModelFlat(intValue)
                            parentFragment?.model?.modelFlat = flat
                        }
                        parentFragment?.sendData()
                        // Only the Done key marks this step complete. The button path below sends
                        // without setting isComplete.
                        isComplete = true
                    }
                }
                return true
            }
        })
        UIUtil.showKeyboard(baseActivity, edt_input_adds)

        // The button stores the typed flat, as Done does, before sending.
        bt_send_csa.visibility = View.VISIBLE
        bt_send_csa.setOnClickListener {
            val value = edt_input_adds.text.toString()
            if (value.isNotEmpty()) {
                parentFragment?.model?.modelFlat = ModelFlat(value.toInt())
            }
            parentFragment?.sendData()
        }
    }

    override fun clearField() {
        // Called from the parent's resetPage, so the model and the visible field are emptied
        // together.
        parentFragment?.model?.modelFlat = null
        edt_input_adds.setText("")
    }

    override fun onItemClick(addressUser: AddressUser) {
    }
}
