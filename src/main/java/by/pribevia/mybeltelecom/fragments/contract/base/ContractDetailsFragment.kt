/*
 * Shows one contract's details: onViewCreated copies the contract's number, client name, client
 * type, addresses and contacts into labelled text views. It then hides each row, with its divider,
 * whose value is empty. The contract is stored in a field by newInstance and read on view
 * creation. Any error while filling the views is swallowed, so the screen keeps whatever was set
 * before the failure.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.LinearLayout

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.models.Contract
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class ContractDetailsFragment : BaseContractsFragment() {

    override fun getLayoutRes(): Int {
        return R.layout.fragment_contract_details
    }

    override fun initViews(view: View) {


    }

    companion object {
        fun newInstance(contract: Contract): ContractDetailsFragment {
            val f = ContractDetailsFragment()
            f.contract = contract
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turned on so that onCreateOptionsMenu runs, and it empties the menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes all items, including any added by the host, so the details screen shows no
        // options.
        menu.clear()
    }

    override fun getTitle(): String =
            getStringForLayoutByKey("ios.show_contract_details_section")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // With no contract, no view is filled and every row keeps its layout visibility.
            if (contract != null) {
                val tvNumber = requireView().findViewById<LocalizedTextView>(R.id.contract_number)
                tvNumber?.text = contract?.btkId
                val tvClientName = requireView().findViewById<LocalizedTextView>(R.id.contact_name)
                tvClientName?.text = contract?.name
                val tvTypeClient = requireView().findViewById<LocalizedTextView>(R.id.client_type)
                // A clientType of 0 selects "type_cli_2", and any other value (1, 5, -1) selects
                // "type_cli_1".
                tvTypeClient?.text = getStringForLayoutByKey(if (contract!!.clientType == 0) "type_cli_2" else "type_cli_1")
                val tvAddress = requireView().findViewById<LocalizedTextView>(R.id.address)
                tvAddress?.text = contract?.addresses
                // A null contacts list hides the contacts row and its divider, the same as an
                // empty list.
                if (contract!!.contacts != null) {
                    val sb = StringBuilder()
                    // Each contact is followed by a newline, so ["a", "b"] becomes "a\nb\n",
                    // ending with a trailing newline.
                    for (item in contract!!.contacts!!) {
                        sb.append(item)
                        sb.append("\n")
                    }
                    val tvContactData = requireView().findViewById<LocalizedTextView>(R.id.contact_data)
                    tvContactData?.text = sb.toString()
                    // The length is 0 only for an empty list, because every item adds at least
                    // "\n"; one blank contact still shows the row.
                    if (sb.toString().length == 0) {
                        val lnrContacts = requireView().findViewById<LinearLayout>(R.id.lnr_contacts)
                        lnrContacts.visibility = View.GONE
                        val lineContact = requireView().findViewById<View>(R.id.line_contacts)
                        lineContact.visibility = View.GONE
                    } else {
                        val lnrContacts = requireView().findViewById<LinearLayout>(R.id.lnr_contacts)
                        lnrContacts.visibility = View.VISIBLE
                        val lineContact = requireView().findViewById<View>(R.id.line_contacts)
                        lineContact.visibility = View.VISIBLE
                    }
                } else {
                    val lnrContacts = requireView().findViewById<LinearLayout>(R.id.lnr_contacts)
                    lnrContacts.visibility = View.GONE
                    val lineContact = requireView().findViewById<View>(R.id.line_contacts)
                    lineContact.visibility = View.GONE
                }
                if (!TextUtils.isEmpty(contract!!.btkId)) {
                    val lnrContractNumber = requireView().findViewById<LinearLayout>(R.id.lnr_contract_number)
                    lnrContractNumber.visibility = View.VISIBLE
                } else {
                    val lnrContractNumber = requireView().findViewById<LinearLayout>(R.id.lnr_contract_number)
                    lnrContractNumber.visibility = View.GONE
                }
                if (!TextUtils.isEmpty(contract!!.name)) {
                    val lineClient = requireView().findViewById<View>(R.id.line_name_client)
                    // The name divider depends on the contract number too: with btkId "" and name
                    // "X", the name row shows but its divider is gone.
                    lineClient.visibility = if (TextUtils.isEmpty(contract!!.btkId)) View.GONE else View.VISIBLE
                    val lnrNameClient = requireView().findViewById<LinearLayout>(R.id.lnr_name_client)
                    lnrNameClient.visibility = View.VISIBLE
                } else {
                    val lineClient = requireView().findViewById<View>(R.id.line_name_client)
                    lineClient.visibility = View.GONE
                    val lnrNameClient = requireView().findViewById<LinearLayout>(R.id.lnr_name_client)
                    lnrNameClient.visibility = View.GONE
                }
                if (!TextUtils.isEmpty(contract!!.addresses)) {
                    val lnrAddress = requireView().findViewById<LinearLayout>(R.id.lnr_address)
                    lnrAddress.visibility = View.VISIBLE
                    val lineAddress = requireView().findViewById<View>(R.id.line_address)
                    lineAddress.visibility = View.VISIBLE
                } else {
                    val lnrAddress = requireView().findViewById<LinearLayout>(R.id.lnr_address)
                    lnrAddress.visibility = View.GONE
                    val lineAddress = requireView().findViewById<View>(R.id.line_address)
                    lineAddress.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * Set by newInstance before the fragment is attached; onViewCreated reads it.
     */
    override var contract: Contract? = null
}
