/*
 * Shows a list of regions in a RecyclerView inside a dialog fragment and reports the one the user
 * taps. newInstance, called on an existing instance, creates a fresh dialog and stores the
 * callback and list in it. onCreateView inflates the layout, styles the window and binds a
 * RegionAdapter that calls back into onItemClick. A tap passes the region's name and id to the
 * callback and then dismisses the dialog.
 */
package by.pribevia.mybeltelecom.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.adapters.RegionAdapter
import by.pribevia.mybeltelecom.fragments.add_service.enabling.AddressUser
import by.pribevia.mybeltelecom.rest.models.response.ModelRegion

class ActionRegionFragmentDialog : DialogFragment(), RegionAdapter.Listener {

    private var callback: OnPassDataCallback? = null
    /**
     * Must be assigned through newInstance before onCreateView runs, or the lateinit access
     * throws.
     */
    private lateinit var list: ArrayList<ModelRegion>
    private var adapter: RegionAdapter? = null

    /**
     * Ignores the receiver's own fields and returns a new dialog carrying the given callback and
     * list.
     */
    fun newInstance(callback: OnPassDataCallback, list: ArrayList<ModelRegion>) : ActionRegionFragmentDialog {
        val actRegionDialog = ActionRegionFragmentDialog()
        actRegionDialog.callback = callback
        actRegionDialog.list = list
        return actRegionDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_enable_option_region, null)
        try {
            this.dialog?.window?.setBackgroundDrawableResource(R.drawable.shape_dialog)
            this.dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
            // Taps outside do not close the dialog, so it normally closes through a region
            // selection.
            this.dialog?.setCanceledOnTouchOutside(false)
        } catch (ei: NullPointerException){
            ei.printStackTrace()
        }
        val rv = v.findViewById<RecyclerView>(R.id.rvRegions)
        adapter = RegionAdapter(list, this)
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter
        return v
    }

    override fun onItemClick(addressUser: AddressUser) {
        // The adapter reports items as AddressUser, and the cast assumes each one is a
        // ModelRegion.
        val actRegion = addressUser as ModelRegion
        // The name is passed before the id, and only then is the dialog closed.
        callback?.onPassName(actRegion.name)
        callback?.onPassId(actRegion.region_id)
        dismiss()
    }
}
