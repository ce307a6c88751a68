/*
 * Lists the applications of the current contract that have a blocking, and lets the user unblock
 * one. Tapping a row opens a confirmation dialog. A non-null dialog result sends an unblock
 * request for that contract and application. When the request succeeds, the screen navigates back.
 * On creation the fragment hides the activity header and sets up the back toggle, and
 * onDestroyView hides the toggle again.
 */
package by.pribevia.mybeltelecom.fragments.contract.block

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.fragments.contract.base.BaseContractsFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.Contract
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse
import by.pribevia.mybeltelecom.ui.MarginItemDecoration

class BlockFragment : BaseContractsFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the activity exists, because it changes the activity's toolbar: it sets the
        // back toggle and icon and makes the title black.
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contractDetailsActivity.hideHeader()
        // Throws if the fragment was not created through newInstance, since the contract must be
        // set before the view is built.
        val contract = this.contract!!
        val apps = contract.applications

        //only applications that have a blocking
        val filtered = apps.filter { it -> it.blocking != null }
        val adapter = BlockingAdapter(filtered)
        // Each tap passes its Application to the unblock dialog, and the dialog captures that item
        // for the later request.
        adapter.onClick = { it -> showInfoDialogForUnblock(it) }

        // Every call below looks the list up again; with a safe call, a missing view means nothing
        // is configured.
        requireView().findViewById<RecyclerView>(R.id.rv_blocking)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_blocking)?.layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_blocking)?.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_blocking)?.visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rv_blocking)?.isNestedScrollingEnabled = false
        // The 16dp dimension is read in pixels and truncated to Int, so 42.0 px becomes a 42 px
        // item margin.
        requireView().findViewById<RecyclerView>(R.id.rv_blocking)?.addItemDecoration(MarginItemDecoration(resources.getDimension(R.dimen._16dp).toInt()))


    }

    override fun isBackCanBePressed(): Boolean? {
        // Every back press first tells the contract activity to go back to its start UI, and only
        // then returns the base answer.
        contractDetailsActivity.backToStartUI()
        return super.isBackCanBePressed()
    }
    override fun getTitle(): String =
            getStringForLayoutByKey("block_title")


    private fun showInfoDialogForUnblock(item: Application) {
        InfoFragmentDialog.newInstance(
                getStringForLayoutByKey("voluntary_title"),
                getStringForLayoutByKey("voluntary_description")
                , true
        ).setOnResultListener(object : BaseFragmentDialog.ResultListener<Any> {
            override fun onResult(o: Any?) {
                // A null dialog result stops here, and no unblock request is sent.
                if (o == null) return

                // Sends the ids of the contract and the tapped application.
                enqueue(client.unblockApplication(contract!!.id, item.id), object : RestFactory.CallbackResponse<StatusResponse>() {
                    override fun result(data: StatusResponse) {
                        try {
                            // Runs before the status check, so it runs on both success and
                            // failure; only a successful status leads back a screen.
                            cancelDialog()
                            if (data.isSuccess) {
                                baseActivity.onBackPressed()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                })

            }
        })
                .show(fragmentManager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the back toggle shown in onActivityCreated when the view goes away.
        hideToggleBackButton()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_block
    }

    override fun initViews(view: View) {


    }

    companion object {
       val ACTIVE = "active"
        /**
         * Stores the contract directly in the field that onViewCreated and the unblock request
         * read.
         */
        fun newInstance(contract: Contract): BlockFragment {
            val f = BlockFragment()
            f.contract = contract
            return f
        }

    }
}
