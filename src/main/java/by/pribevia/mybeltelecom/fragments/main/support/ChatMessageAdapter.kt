/*
 * Lays out one date group's chat messages as bubbles, choosing between two row layouts. Because
 * getItemViewType returns the position, the view type equals the index. Only the last index
 * (data.size - 1) uses the first-message layout with the tariff name, and only when needShowTariff
 * is set. ViewHolder colours and aligns each bubble by whether the current user wrote it, while
 * ViewHolderFirst is always aligned like the user's own message.
 */
package by.pribevia.mybeltelecom.fragments.main.support

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.rest.models.Answer
import by.pribevia.mybeltelecom.utils.getHoursAndMinutesByDateServerToChat
import by.pribevia.mybeltelecom.utils.extentions.setGone
import by.pribevia.mybeltelecom.utils.extentions.setVisible
import by.pribevia.mybeltelecom.utils.extentions.toPx

import kotlinx.android.synthetic.main.item_chat_message.view.*
import kotlinx.android.synthetic.main.item_chat_message_first.view.*

class ChatMessageAdapter(
    private val data: ArrayList<Answer>,
    private val needShowTariff: Boolean,
    private val tariffName: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private var inflater: LayoutInflater? = null
    private var dateForCompare: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.context)
        }
        // viewType is the position, so with 3 answers and needShowTariff true, only position 2
        // inflates item_chat_message_first.
        return if (viewType == (data.size - 1) && needShowTariff) {
            val v = inflater!!.inflate(R.layout.item_chat_message_first, parent, false)
            ViewHolderFirst(v)
        } else {
            val v = inflater!!.inflate(R.layout.item_chat_message, parent, false)
            ViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Must use the same test as onCreateViewHolder, or the cast below fails with a
        // ClassCastException.
        if (holder.itemViewType == (data.size - 1) && needShowTariff) {
            (holder as ViewHolderFirst).bind(data[position])
        } else (holder as ViewHolder).bind(data[position])
    }

    override fun getItemCount() = data.size

    override fun getItemId(position: Int) = position.toLong()

    override fun getItemViewType(position: Int) = position

    override fun onClick(v: View) {}

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Answer) {
            dateForCompare = item.createdAt
            // Compares the stored user id with the answer's author ignoring case; throws if the
            // storage instance or its user data is null.
            val isMe = UserStorage.getInstance()!!.userData!!.id.equals(
                item.userId,
                true
            )

            itemView.tv_time.text = getHoursAndMinutesByDateServerToChat(item.createdAt)
            itemView.tv_message.text = item.message
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Own messages sit at the end with the wide 92 margin on the start side; others mirror
            // this at the start.
            if (isMe) {
                itemView.lnr_bubble.setBackgroundResource(R.drawable.bg_chat_bubble_blue)
                params.gravity = Gravity.END
                params.setMargins(92.toPx(), 2.toPx(), 16.toPx(), 2.toPx())
            } else {
                itemView.lnr_bubble.setBackgroundResource(R.drawable.bg_chat_bubble_gray)
                params.gravity = Gravity.START
                params.setMargins(16.toPx(), 2.toPx(), 92.toPx(), 2.toPx())
            }
            // Short messages keep the time on the same line
            if (item.message.length < 18) {
                // A 17-character message lays out horizontally, an 18-character one vertically.
                itemView.lnr_bubble.orientation = LinearLayout.HORIZONTAL
            } else itemView.lnr_bubble.orientation = LinearLayout.VERTICAL
            // Params are built fresh on every bind, so margins and gravity never carry over from
            // an earlier answer.
            itemView.lnr_bubble.layoutParams = params

            itemView.lnr_bubble.setVisible(true)
        }
    }

    inner class ViewHolderFirst(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Answer) {
            dateForCompare = item.createdAt
            itemView.tv_time_first.text = getHoursAndMinutesByDateServerToChat(item.createdAt)
            // A null or empty message leaves tv_message_first as the layout had it; only a
            // non-empty one gets setGone(false) and its text.
            if (!item.message.isNullOrEmpty()) {
                itemView.tv_message_first.setGone(false)
                itemView.tv_message_first.text = item.message
            }
            itemView.tv_tariff_first.text = tariffName
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Uses the same blue, end-aligned bubble and margins as the user's own messages in
            // ViewHolder.
            itemView.lnr_bubble_first.setBackgroundResource(R.drawable.bg_chat_bubble_blue)
            params.gravity = Gravity.END
            params.setMargins(92.toPx(), 2.toPx(), 16.toPx(), 2.toPx())
            itemView.lnr_bubble_first.layoutParams = params
            itemView.lnr_bubble_first.setVisible(true)
        }
    }
}
