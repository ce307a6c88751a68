/*
 * Shows one traffic-statistics row per string, each holding two semicolon-separated fields. The
 * main text takes the first field and the info label the second. The row's position picks its
 * icon: 0 is the sum, 1 is incoming, 2 is outgoing and 3 is duration.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class StatisticsTrafficAdapter(private val list: List<String>) : RecyclerView.Adapter<StatisticsTrafficAdapter.ContractViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContractViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_statistics_traffic, parent, false)
        return ContractViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * A line without a ";" makes list[1] throw inside bind, and the catch discards that exception.
     * The row then keeps its new main text, plus whatever info text and icon the recycled view
     * last showed.
     */
    override fun onBindViewHolder(holder: ContractViewHolder, position: Int) {
        try {
            holder.bind(list[position], position)
        } catch (e: Exception) {
            e.message
        }

    }

    class ContractViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * For example, "12.5 MB;Total" gives txtMain "12.5 MB" and txtInfo "Total". Rows at
         * position 4 or later get no icon call, so they keep the layout's default or a recycled
         * icon.
         */
        fun bind(line: String, position: Int) {
            val list = line.split(";")
            itemView.findViewById<TextView>(R.id.txtMain).text = list[0]
            itemView.findViewById<LocalizedTextView>(R.id.txtInfo).text = list[1]
            when (position) {
                0 -> {
                    itemView.findViewById<ImageView>(R.id.imgTrafficIcon).setImageResource(R.drawable.ic_stat_sum)
                }
                1 -> {
                    itemView.findViewById<ImageView>(R.id.imgTrafficIcon).setImageResource(R.drawable.ic_stat_in)
                }
                2 -> {
                    itemView.findViewById<ImageView>(R.id.imgTrafficIcon).setImageResource(R.drawable.ic_stat_out)
                }
                3 -> {
                    itemView.findViewById<ImageView>(R.id.imgTrafficIcon).setImageResource(R.drawable.ic_stat_dur)
                    // For ";Duration" the first field is empty, so the duration row shows
                    // "00:00:00" instead of blank text.
                    if (line.startsWith(";")){
                        itemView.findViewById<TextView>(R.id.txtMain).text = "00:00:00"
                    }
                }
            }
        }
    }
}
