/*
 * Lists period names as rows the user can pick, and reports taps to a Listener. monthName, given
 * at construction, is the currently chosen period. The adapter hands each holder its position, its
 * row string, the listener and monthName. The holder shows the ivCheck mark only on the row whose
 * text equals monthName. On a tap it updates its check views first, then calls onItemClick.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R

class StatisticsPeriodAdapter(
    private val list: List<String>,
    private val itemClick: StatisticsPeriodAdapter.Listener,
    private val monthName: String

) :
    RecyclerView.Adapter<StatisticsPeriodAdapter.StatisticPeriodViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatisticPeriodViewHolder {
        return StatisticPeriodViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_statistics_period,
                parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: StatisticPeriodViewHolder, position: Int) {
        try {
            holder.bind(position, itemClick, list[position],monthName)
        } catch (e: Exception) {
            e.message
        }
    }

    class StatisticPeriodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set only on the first tap; changeChecked always receives this holder's own itemView, so
         * the stored view is that same view.
         */
        private var oldItemView: View? = null

        fun bind(
            position: Int,
            itemClick: StatisticsPeriodAdapter.Listener,
            line: String, monthName: String
        ) {
            itemView.setOnClickListener {
                changeChecked(itemView)
                itemClick.onItemClick(position, line, itemView)
            }
            itemView.findViewById<TextView>(R.id.tvItem).text = line

            // Exact string match; the else branch hides the mark, so a recycled view does not
            // carry it over from an earlier row.
            if (monthName == line) {
                 itemView.findViewById<ImageView>(R.id.ivCheck).visibility = View.VISIBLE
            }
            else {
                itemView.findViewById<ImageView>(R.id.ivCheck).visibility = View.GONE

            }
        }

        /**
         * The ?. after each findViewById skips the change when the layout has no imgCheck view.
         */
        private fun changeChecked(itemView: View?) {
            if (oldItemView == null) {
                oldItemView = itemView
            }

            oldItemView?.let {
                it.findViewById<ImageView>(R.id.imgCheck)?.visibility = View.GONE
            }
            itemView?.let {
                it.findViewById<ImageView>(R.id.imgCheck)?.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Receives the tapped row's position, its text and its view.
     */
    interface Listener {
        fun onItemClick(position: Int, monthName: String, itemView: View)
    }
}
