/*
 * Shows the terms text from the response in a non-cancelable TermsDialog; only when that dialog
 * returns a non-null result does a sub-answer dialog for connecting the option open, and that
 * dialog passes its own result to the listener given at construction.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentSubAnswerDialog
import by.pribevia.mybeltelecom.dialogs.TermsDialog
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.response.TermsResponse

class TermsCallback(private val fragment: AppBaseFragment, private val message: String?, private val listener: BaseFragmentDialog.ResultListener<Any>) : RestFactory.CallbackResponse<TermsResponse>() {

    override fun result(data: TermsResponse) {
        fragment.cancelProgressDialog()

        TermsDialog.newInstance(data.text, "terms", true)
                .setOnResultListener(object : BaseFragmentDialog.ResultListener<Any> {
                    override fun onResult(o: Any?) {
                        // A null result from the terms dialog stops the flow and only redraws the
                        // options list.
                        if (o == null) {
                            fragment.notifyOptionsAdapter()
                            return
                        }

                        // The nullable message given at construction goes to the sub-answer dialog
                        // together with two localized strings looked up by key.
                        InfoFragmentSubAnswerDialog.newInstance(
                                fragment.getStringForLayoutByKey("connect_option"),
                                message,
                                fragment.getStringForLayoutByKey("connect_date_select")
                        ).setOnResultListener(listener)
                                .show(fragment.fragmentManager)
                    }
                }).show(fragment.fragmentManager).isCancelable = false
    }
}
