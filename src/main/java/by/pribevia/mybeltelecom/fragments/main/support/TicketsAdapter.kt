/*
 * Binds a list of tickets to rows of one layout. A ticket with a non-empty ticketTitleName is
 * drawn as a section header, and any other ticket is drawn as a tappable cell. Cells store their
 * adapter position in their tag, and onClick reads it back to hand the ticket to the click
 * listener. The isActive flag decides whether unread-answer counts are shown. The context is taken
 * from each parent in onCreateViewHolder and later used by bind for text colours.
 */
package by.pribevia.mybeltelecom.fragments.main.support

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.adapters.RVClickListener
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.rest.models.Ticket
import by.pribevia.mybeltelecom.utils.extentions.setGone
import by.pribevia.mybeltelecom.utils.extentions.setVisible
import by.pribevia.mybeltelecom.utils.extentions.toPx

class TicketsAdapter(private val list: java.util.ArrayList<Ticket>,
                     private val clickListener: RVClickListener<Ticket>?,
                     private val isActive: Boolean) : RecyclerView.Adapter<TicketsAdapter.ViewHolder>(),
        View.OnClickListener {

    private var context: Context? = null
    private var inflater: LayoutInflater? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketsAdapter.ViewHolder {
        this.context = parent.context
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        val view = inflater!!.inflate(R.layout.item_support_page, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ticket = list[position]
        //sub_title - заголовок
        if(list[position].ticketTitleName.isNotEmpty()) {
            holder.sub_title.text = list[position].ticketTitleName
            holder.sub_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            holder.sub_title.setPadding(0,8.toPx(),0,0)
            holder.title.setGone(true)
            holder.view_line.setGone(true)
        } else {
            holder.sub_title.setPadding(0,0,0,0)
            holder.title.setGone(false)
            holder.view_line.setGone(false)
            holder.bind(list[position])
            holder.cell.setOnClickListener(this)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onClick(v: View) {
        // Without a listener, taps are ignored. Otherwise the position comes from the tag written
        // in bind.
        clickListener ?: return
        val position = v.tag as Int
        clickListener.onCellClick(list[position], v, 0)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position makes every row its own view type, so a holder is only recycled for
     * the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val title: TextView = view.findViewById(R.id.title)
        val sub_title: TextView = view.findViewById(R.id.sub_title)
        val cell: View = view.findViewById(R.id.cell)
        val view_line: View = view.findViewById(R.id.line)
        val tv_count_message: TextView = view.findViewById(R.id.tv_count_message)


        fun bind(ticket: Ticket) {

            // A count is shown only for active lists. With isActive true and 3 unread answers, the
            // badge reads 3 and the subtitle turns accent-coloured. Otherwise the subtitle is grey
            // and the badge is hidden.
            if (isActive && ticket.unread_answers_for_user_count > 0) {
                tv_count_message.setVisible(true)
                tv_count_message.text = ticket.unread_answers_for_user_count.toString()
                sub_title.text = localData.getStringForLayoutByKey("mobile.tickets.updated")
                context?.let { sub_title.setTextColor(ContextCompat.getColor(it, R.color.colorAccent)) }
            } else {
                context?.let { sub_title.setTextColor(ContextCompat.getColor(it, R.color.textColorGreyMiddle)) }
                tv_count_message.setVisible(false)
            }
            title.text = ticket.title
            sub_title.text = localData.getStringForLayoutByKey(ticket.status)
            cell.tag = adapterPosition
        }
    }
}
