/*
 * Reacts to the choice made in an option's dialog. A null choice redraws the options list; choice
 * 1 shows a warning dialog, stops for SMS phone verification, or enqueues fragment.call and marks
 * the item in progress; any other choice opens the date dialog for the item.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.content.DialogInterface
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.OptionsItem
import okhttp3.ResponseBody

internal class OptionClickListener<T>(private val fragment: AppBaseFragment, private val item: OptionsItem) : BaseFragmentDialog.ResultListener<T> {
    override fun onResult(o: T?) {

        if (o == null) {
            fragment.notifyOptionsAdapter()
            return
        }

        val type = o as Int

        if (type == 1) {
            fragment.apply {

                //wargaming
                if (nameWot != null && nameWot?.isNotEmpty()!! && nameWot!!.startsWith(AppBaseFragment.WARGAMING_WOT)) {
                    // When nameWot starts with WARGAMING_WOT a warning dialog is shown instead of
                    // the request, and the method returns without enqueuing anything.
                    showDialog(item,
                            getStringForLayoutByKey("wargaming_redirect_warn"),
                            getStringForLayoutByKey("wargaming_redirection"),
                            true,
                            DialogInterface.OnClickListener { di, i ->
                                // negative button
                                if (i == DialogInterface.BUTTON_NEGATIVE) {
                                    // It drops pending handlerWot work and redraws the options
                                    // list.
                                    if(handlerWot != null)
                                        handlerWot?.removeCallbacksAndMessages(null)

                                    di!!.dismiss()
                                    notifyOptionsAdapter()
                                    return@OnClickListener
                                }

                                // Any other button only dismisses: handlerWot work stays scheduled
                                // and the list is not redrawn.
                                di?.dismiss()
                            })
                    return
                }

                // An action of type sms_phone_verification stops here with no request and no
                // redraw.
                if (item.extra != null && item.extra!!.action != null
                        && item.extra!!.action!!.type != null
                        && item.extra!!.action!!.type!! == "sms_phone_verification") {
                    return
                }

                // On success the item is marked in progress before notifyOptionsAdapter, then info
                // dialog 0 is shown.
                fragment.enqueue(fragment.call, object : RestFactory.CallbackResponse<ResponseBody>() {
                    override fun result(data: ResponseBody) {
                        fragment.cancelProgressDialog()
                        item.inProgress(true)
                        fragment.notifyOptionsAdapter()
                        fragment.showInfoDialog(0)
                    }
                })
            }
        } else {
            fragment.showDateDialog(item)
        }
    }
}
