/*
 * Binds rows of item_statistics_cell, and only the first three positions get any content. A row's
 * string may hold a title and subtitle joined by ';'. Row 0 always uses that form; row 2 uses it
 * only when isEmail is true. Clicks pass the position and the raw line to Listener, except that
 * row 2 in email mode is blocked when the stored user data has email 2FA enabled. The context
 * captured when a holder is created is needed by that check.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.utils.Utils

//отображение отдельной ячейки (шаблонов 1, 2, 3)
class StatisticsCellAdapter(
    private val list: List<String>,
    private val itemClick: Listener,
    private val isEmail: Boolean,
    private val isError: Boolean = false) : RecyclerView.Adapter<StatisticsCellAdapter.StatisticMainViewHolder>() {


    /**
     * Set in onCreateViewHolder and read with !! in the row-2 click handler. It is null until the
     * first holder is created.
     */
    var context: Context? = null

    interface Listener {
        fun onItemClick(position: Int, info: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatisticMainViewHolder {
        context = parent.context
        return StatisticMainViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_statistics_cell, parent, false))
    }

    override fun getItemCount() = list.size

    /**
     * Any exception from bind is swallowed, for example a line with no ';' at a split position.
     * The row then keeps whatever the recycled view already showed.
     */
    override fun onBindViewHolder(holder: StatisticMainViewHolder, position: Int) {
        try {
            holder.bind(position, itemClick, list[position], isEmail)
        } catch (e: Exception) {
            e.message
        }
    }

    inner class StatisticMainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Positions above 2 match no branch, so nothing is set and no listener is attached.
         */
        fun bind(position: Int, itemClick: Listener, line: String, isEmail: Boolean) {
            when(position) {
                0    -> {
                    // For "Basic;Active", the title becomes "Basic" and the subtitle "Active".
                    // Without ';', index [1] throws after the title has already been set.
                    itemView.findViewById<TextView>(R.id.titleTariff).text = line.split(";")[0]
                    itemView.findViewById<TextView>(R.id.subTitleTariff).text = line.split(";")[1]
                    itemView.findViewById<TextView>(R.id.subTitleTariff).visibility = View.VISIBLE

                    itemView.setOnClickListener {
                        itemClick.onItemClick(position, line)
                    }
                }
                   1 -> {
                            // Only the title is set here. The subtitle's visibility is left as the
                            // inflated or recycled view had it.
                            itemView.findViewById<TextView>(R.id.titleTariff).text = line
                            itemView.setOnClickListener {
                                itemClick.onItemClick(position, line)
                            }
                   }
                   2 -> {
                            if (isEmail) {
                                val name = line.split(";")[0]
                                itemView.findViewById<TextView>(R.id.titleTariff).text = name
                                itemView.findViewById<TextView>(R.id.subTitleTariff).text = line.split(";")[1]
                                itemView.findViewById<TextView>(R.id.subTitleTariff).visibility = View.VISIBLE
                            }
                            else {
                                itemView.findViewById<TextView>(R.id.titleTariff).text = line
                                itemView.findViewById<TextView>(R.id.subTitleTariff).visibility = View.GONE
                            }

                            itemView.setOnClickListener {
                                if (isEmail) {
                                    // A null userData counts as not enabled, so the click goes
                                    // through. When 2FA is enabled, only the toast is shown and
                                    // the listener is not called.
                                    if (UserStorage.getInstance(context!!).userData?.isEmail2faEnabled == true) {
                                        Utils.showToast(context!!,
                                                        LocalData.getStringForLayoutByKey("mobile.email_change_2fa"))
                                        return@setOnClickListener
                                    }
                                }
                                itemClick.onItemClick(position, line)
                            }
                        }
            }
        }
    }
}
