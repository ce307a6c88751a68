/*
 * Rebuilds one application's options list from a response map keyed by assomiOrderContent. Each
 * key adds a header item followed by its ApplicationOptionPush entries to one flat list, which
 * replaces group 1 of adapterOptions[index] under group 1's old title while group 0 is kept. It
 * then holds needUpdateContract at false for timeWaiting milliseconds.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.os.Handler
import by.pribevia.mybeltelecom.fragments.contract.options.OptionContract
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.ApplicationOptionPush
import by.pribevia.mybeltelecom.rest.models.ApplicationOptionsHeader
import by.pribevia.mybeltelecom.rest.models.OptionsItem

class MessageEventCallback(private val fragment: AppBaseFragment, private val item: Application, private val index: Int) : RestFactory.CallbackResponse<LinkedHashMap<String, ArrayList<ApplicationOptionPush>>>() {

    override fun result(data: LinkedHashMap<String, ArrayList<ApplicationOptionPush>>) {
        // Nothing is rebuilt if the application lacks either list or no option adapters exist yet;
        // index must be a valid position in adapterOptions.
        if (item.assomiOrderList == null || item.applicationOptionsList == null || fragment.adapterOptions.isEmpty())
            return
        var assomiOrderList: OptionContract? = null
        var lastAssomiOrderContent: String? = null
        val optionsTemp = ArrayList<OptionsItem>()
        data.forEach { (assomiOrderContent, applicationOptionPushList) ->
            assomiOrderList = OptionContract(assomiOrderContent, applicationOptionPushList)

            // Example: keys A then B give [header A, A's items, header B, B's items]; map keys are
            // unique, so each key gets one header.
            if (lastAssomiOrderContent != assomiOrderContent) {
                lastAssomiOrderContent = assomiOrderContent
                optionsTemp.add(ApplicationOptionsHeader(assomiOrderContent))
            }

            optionsTemp.addAll(applicationOptionPushList)
        }
        assomiOrderList = OptionContract(fragment.adapterOptions[index].groups[1].title,
                optionsTemp)

        val options = listOf(fragment.adapterOptions[index].groups[0] as OptionContract, assomiOrderList!!)
        fragment.adapterOptions[index].setNewItems(options)

        fragment.cancelProgressDialog()

        fragment.needUpdateContract = false
        Handler().postDelayed(object : Runnable {
            override fun run() {
                fragment.needUpdateContract = true
            }
        }, fragment.timeWaiting)
    }


}
