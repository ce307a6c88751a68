/*
 * Shows a list of ExtraService entries in a RecyclerView, with one item_tariff_extra row for each.
 * onBindViewHolder passes each service and its position to ExtraViewHolder.bind. bind fills in the
 * row's label and sends row clicks back to the Listener given to the constructor.
 */
package by.pribevia.mybeltelecom.fragments.contract.extra

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.rest.models.response.ExtraService

import kotlinx.android.synthetic.main.item_tariff_extra.view.*

class ExtraTariffApplicationAdapter(private val list: ArrayList<ExtraService>, private val itemClick: Listener) : RecyclerView.Adapter<ExtraTariffApplicationAdapter.ExtraViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExtraViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tariff_extra, parent, false)
        return ExtraViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ExtraViewHolder, position: Int) {
        val service = list[position]
        holder.bind(service, itemClick, position)
    }

    class ExtraViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(extraService: ExtraService, itemClick: Listener, position: Int) {
            // The service name is used as a lookup key, and the text shown comes from localData.
            val txtNameTariff = localData.getStringForLayoutByKey(extraService.name)
            itemView.textNameTariff.text = txtNameTariff
            // The lambda captures the position from bind time, so a click reports the index that
            // was current when the row was last bound.
            itemView.setOnClickListener { itemClick.onItemClick(position, extraService) }
        }
    }

    interface Listener {
        fun onItemClick(position: Int, extraService: ExtraService)
    }
}
