/*
 * Shows a list of Prepaid balances, each row giving a group name plus used and remaining amounts.
 * The isTelephony flag is fixed at construction, so it is the same for every row. It is passed
 * into each bind, where it picks the unit suffix added to both amounts.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.models.response.statistics.Prepaid
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class StatisticsDetailingTrafficBalanceAdapter(
    private val list: ArrayList<Prepaid>, private val isTelephony: Boolean
) :
    RecyclerView.Adapter<StatisticsDetailingTrafficBalanceAdapter.DetailingViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailingViewHolder {
        return DetailingViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_statistics_traffic_balance,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DetailingViewHolder, position: Int) {
        try {
            val trafficBalance: Prepaid = list[position]
            holder.bind(trafficBalance, isTelephony)
        } catch (e: Exception) {
            e.message
        }
    }

    class DetailingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(prepaid: Prepaid, isTelephony: Boolean) {
            // The name goes into a plain TextView, while both amounts go into LocalizedTextView
            // fields.
            itemView.findViewById<TextView>(R.id.txtNameTariffBalance).text = prepaid.group_name
            val summ = prepaid.value
            val left = prepaid.left
            // Example: value 120, left 30 and isTelephony true give "120 мин" and "30 мин"; with
            // false both get "мб".
            val type = if (isTelephony) "мин" else "мб"
            itemView.findViewById<LocalizedTextView>(R.id.tvUsedInfoB).text = "$summ $type"
            itemView.findViewById<LocalizedTextView>(R.id.tvLeftInfoB).text = "$left $type"
        }
    }
}
