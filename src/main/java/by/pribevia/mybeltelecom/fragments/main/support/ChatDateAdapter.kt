/*
 * Shows support chat messages grouped by date, each row being a date header with its own nested
 * ChatMessageAdapter list. bind labels the header today, yesterday or a day-and-month string by
 * comparing the group date with the current calendar. It then attaches a reversed vertical child
 * list, using the context captured in onCreateViewHolder.
 */
package by.pribevia.mybeltelecom.fragments.main.support

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.adapters.RVClickListener
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.utils.compareDatesClientWithoutTime
import by.pribevia.mybeltelecom.utils.getDayAndMonthByDateServerToChat
import by.pribevia.mybeltelecom.utils.setCurrentDateAndTimeServer

import java.util.Calendar

import kotlinx.android.synthetic.main.item_chat_date.view.*

class ChatDateAdapter(
    private val data: ArrayList<DateAnswerModel>,
    private val listener: RVClickListener<DateAnswerModel>,
    private val tariffName: String
) :
    RecyclerView.Adapter<ChatDateAdapter.ViewHolder>(),
    View.OnClickListener {
    // Created once from the first parent's context and reused for every later row.
    private var inflater: LayoutInflater? = null
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Overwritten on every call; bind reads it to build the nested list's layout manager.
        this.context = parent.context
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.context)
        }
        val v = inflater!!.inflate(R.layout.item_chat_date, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = data[position]
        holder.bind(model)
    }

    override fun getItemCount() = data.size

    override fun onClick(v: View) {
        // Expects the clicked view's tag to hold the row position as an Int; the callback gets 0
        // as its third argument.
        val position = v.tag as Int
        listener.onCellClick(data[position], v, 0)
    }

    override fun getItemId(position: Int) = position.toLong()

    // Every position gets its own view type, so a recycled holder only comes back for a row at the
    // same position.
    override fun getItemViewType(position: Int) = position

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var childAdapter: ChatMessageAdapter? = null
        fun bind(item: DateAnswerModel) {
            try {
                with(item.date) {
                    if(this.isNotEmpty()) {
                        try {
                            Calendar.getInstance().let {
                                if(compareDatesClientWithoutTime(
                                        this, setCurrentDateAndTimeServer(it)
                                    )
                                ) itemView.findViewById<TextView>(R.id.tv_date).text =
                                    LocalData.getStringForLayoutByKey("today")
                                else {
                                    // Moves the same Calendar back one day, after the today check,
                                    // so the second comparison tests yesterday; Calendar rolls the
                                    // 1st of a month back to the previous month's last day.
                                    it.add(Calendar.DAY_OF_MONTH, -1)
                                    if (compareDatesClientWithoutTime(
                                            this, setCurrentDateAndTimeServer(it)
                                        )
                                    ) itemView.findViewById<TextView>(R.id.tv_date).text =
                                        LocalData.getStringForLayoutByKey("yesterday")
                                    else itemView.findViewById<TextView>(R.id.tv_date).text =
                                        getDayAndMonthByDateServerToChat(this)
                                }
                            }
                        } catch (e: Exception) {
                            // A parse or format failure leaves the header text as it was and still
                            // binds the messages below.
                            e.printStackTrace()
                        }
                    } else itemView.findViewById<TextView>(R.id.tv_date).text = "Без даты"
                }
            } catch (ex: Exception) {
                ex.message
                // Returns before the child list is attached, so this row shows no messages.
                return
            }

            try {
                itemView.rv_message.layoutManager =
                    LinearLayoutManager(this@ChatDateAdapter.context, RecyclerView.VERTICAL, true)
                childAdapter = ChatMessageAdapter(
                    item.list,
                    adapterPosition == data.size - 1, tariffName
                )
                itemView.rv_message?.adapter = childAdapter
            } catch (ex: Exception) {
                ex.message
            }
        }
    }
}
