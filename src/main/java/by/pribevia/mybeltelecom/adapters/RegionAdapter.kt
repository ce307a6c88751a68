/*
 * Shows regions as rows of a radio button and a name, keeping one selection across rows through
 * the adapter's oldIndex and oldHolder. Binding pre-selects the row whose name matches the
 * default, and a click moves the check from the remembered holder to the clicked one and reports
 * the region to the Listener as an AddressUser.
 */
package by.pribevia.mybeltelecom.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.add_service.enabling.AddressUser
import by.pribevia.mybeltelecom.rest.models.response.ModelRegion
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class RegionAdapter(private val list: ArrayList<ModelRegion>, private val itemClick: Listener) :
    RecyclerView.Adapter<RegionAdapter.DetailingViewHolder>() {
    /**
     * Position of the selected row, or -1 while none is selected.
     */
    private var oldIndex = -1
    private var oldHolder: DetailingViewHolder? = null

    interface Listener {
        fun onItemClick(addressUser: AddressUser)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailingViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.dialog_enable_option_region_item, parent, false)
        return DetailingViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DetailingViewHolder, position: Int) {
        holder.txtRegionName.text = list[position].nameData
        // Minsk is selected by default
        if (list[position].nameData == "Минск") {
            oldIndex = position
            holder.radioBtRegion.isChecked = true
            oldHolder = holder
        }
        holder.lnr_address.setOnClickListener {
            oldIndex = position
            // The cast needs each ModelRegion here to also be an AddressUser, otherwise it throws
            // ClassCastException.
            itemClick.onItemClick(list[position] as AddressUser)
            oldHolder?.radioBtRegion?.isChecked = false
            holder.radioBtRegion.isChecked = true
            oldHolder = holder
        }
        // Runs last so a recycled holder is reset: with oldIndex 3, binding position 5 unchecks
        // its button and binding position 3 checks it.
        holder.radioBtRegion.isChecked = oldIndex != -1 && oldIndex == position
    }

    class DetailingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lnr_address = itemView.findViewById<LinearLayout>(R.id.lnrWidgetContract)
        val radioBtRegion = itemView.findViewById<RadioButton>(R.id.radioBtRegion)
        val txtRegionName = itemView.findViewById<LocalizedTextView>(R.id.txtRegionName)
    }

}
