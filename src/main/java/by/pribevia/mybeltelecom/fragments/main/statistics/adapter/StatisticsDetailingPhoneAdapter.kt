/*
 * Lists Inetstat call records in a RecyclerView with one phone row layout. onCreateViewHolder
 * always inflates that layout, and onBindViewHolder passes the record at the bound position to the
 * holder's bind.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.models.response.statistics.Inetstat
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class StatisticsDetailingPhoneAdapter(private val list: List<Inetstat>) :
    RecyclerView.Adapter<StatisticsDetailingPhoneAdapter.DetailingViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailingViewHolder {
        return DetailingViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_statistics_detailing_phone,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DetailingViewHolder, position: Int) {
        // An exception thrown by bind is caught here and not rethrown, so it never leaves
        // onBindViewHolder.
        try {
            holder.bind(list[position])
        } catch (e: Exception) {
            e.message
        }
    }

    class DetailingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The view ids share names with the session layout, but here they get the number, service,
         * start time, duration and air; dur and air become text through toString.
         */
        fun bind(inetstat: Inetstat) {
            itemView.findViewById<LocalizedTextView>(R.id.tvStartInfo).text = inetstat.num
            itemView.findViewById<LocalizedTextView>(R.id.tvEndInfo).text = inetstat.srv
            itemView.findViewById<LocalizedTextView>(R.id.tvDurationInfo).text = inetstat.start
            itemView.findViewById<LocalizedTextView>(R.id.tvInTrafficInfo).text = inetstat.dur.toString()
            itemView.findViewById<LocalizedTextView>(R.id.tvOutTrafficInfo).text = inetstat.air.toString()

        }
    }

}
