/*
 * First step of enabling a service, in which the user picks a region. When the view is created and
 * the step is not yet complete, it requests client?.regions, but only while no adapter exists, and
 * fills rv_adds with the result. The free-text input and the address shadow are hidden, and the
 * margins of the list and the shadow are set to zero. Picking a row stores the region in the
 * parent fragment's model, asks the parent to switch to tab 1 with that region's idData, and marks
 * the step complete.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.response.ModelRegion
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText

class EnableServiceDetailsFragment0R : BaseEnableServiceDetailsFragment(), EnableServiceDetailsAdapter.Listener {
    override fun clearField() {

    }


    /**
     * This is set only through newInstance. While it is null, picking a region still sets
     * isComplete but reaches no parent.
     */
    private var parentFragment: EnableServiceFragment? = null

    fun newInstance(parentFragment: EnableServiceFragment): EnableServiceDetailsFragment0R {
        val fragment = EnableServiceDetailsFragment0R()
        fragment.parentFragment = parentFragment
        return fragment
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!isComplete) {
            getRegions()
        }

        requireView().findViewById<LocalizedTextInputEditText>(R.id.edt_input_adds)?.isVisible = false
        requireView().findViewById<LinearLayout>(R.id.lnr_address_shadow)?.isVisible = false

        // The cast requires lnr_address_list to sit directly in a FrameLayout, otherwise it
        // throws. Assigning layoutParams back makes the view lay itself out again with the new
        // margins.
        val param0 =
            requireView().findViewById<LinearLayout>(R.id.lnr_address_list).layoutParams as FrameLayout.LayoutParams
        param0.setMargins(
            0,
            0,
            0,
            0
        )
        requireView().findViewById<LinearLayout>(R.id.lnr_address_list).layoutParams = (param0)


        val param1 =
            requireView().findViewById<LinearLayout>(R.id.lnr_address_shadow).layoutParams as FrameLayout.LayoutParams
        param1.setMargins(
            0,
            0,
            0,
            0
        )
        requireView().findViewById<LinearLayout>(R.id.lnr_address_shadow).layoutParams = (param1)

    }

    private fun getRegions() {
        // Once an adapter exists, no further regions request is sent.
        if (adapter == null) {
            enqueue(
                client?.regions,
                object : RestFactory.CallbackResponse<ArrayList<ModelRegion>>() {
                    override fun result(data: ArrayList<ModelRegion>) {
                        // requireView throws if the view is already destroyed when the response
                        // arrives. The ?. calls only skip a missing rv_adds.
                        cancelDialog()
                        adapter = EnableServiceDetailsAdapter(data, this@EnableServiceDetailsFragment0R)
                        requireView().findViewById<RecyclerView>(R.id.rv_adds)?.layoutManager =
                            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                        requireView().findViewById<RecyclerView>(R.id.rv_adds)?.adapter = adapter
                        requireView().findViewById<RecyclerView>(R.id.rv_adds)?.setHasFixedSize(true)

                    }
                }
            )
        }
    }

    private var adapter: EnableServiceDetailsAdapter? = null

    override fun onItemClick(addressUser: AddressUser) {
        // The adapter is built from an ArrayList<ModelRegion>, so every AddressUser it passes back
        // here is a ModelRegion and the cast holds.
        parentFragment?.model?.modelRegion = addressUser as ModelRegion
        parentFragment?.onClickTab(1, (addressUser as ModelRegion).idData)
        // With isComplete set, later onViewCreated calls skip getRegions.
        isComplete = true
    }
}
