/*
 * Shows a titled message inside the contract details activity. newInstance stores the title and
 * message in plain properties. onViewCreated hides the activity header and writes the message into
 * txtMoreOrPublicContract, and getTitle gives the title to the base class. A back press first
 * returns the activity to its starting UI and then leaves the decision to the base class.
 */
package by.pribevia.mybeltelecom.fragments.contract.extra

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.contract.base.BaseContractsFragment

class ExtraTariffInfoFragment : BaseContractsFragment() {
    /**
     * Set only by newInstance and not saved in fragment arguments, so a fragment the system
     * re-creates starts with both null.
     */
    var titleName: String? = null
    var message: String? = null

    companion object {
        fun newInstance(title: String, message: String): ExtraTariffInfoFragment {
            return ExtraTariffInfoFragment().apply {
                this.titleName = title
                this.message = message
            }
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutRes(), container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu removes items added by earlier screens. setHasOptionsMenu(true) in
        // onViewCreated is what makes this callback run.
        menu.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        getContractDetailsActivity().hideHeader()
        val textView = requireView().findViewById<TextView>(R.id.txtMoreOrPublicContract)
        textView.text = message ?: ""

    }

    override fun initViews(view: View) {

    }


    override fun isBackCanBePressed(): Boolean? {
            // This runs on every back press, whatever the base class then returns.
            getContractDetailsActivity().backToStartUI()
        return super.isBackCanBePressed()
    }

    override fun getTitle(): String {
        // Falls back to a fixed Russian heading when no title was given.
        return titleName ?: "Подключение тарифа"
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_extra_tariff_info
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
    }
}
