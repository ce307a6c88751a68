/*
 * Lists PhoneVerification numbers as single-choice buttons. bind highlights the row whose id
 * matches phoneVerificationId, or, when that is null, the row whose phone equals phone. The
 * selection lives in the row views, not in a model. previousItemView points at the highlighted
 * row, so a click can reset that row to grey, highlight the new one and report it through onClick.
 */
package by.pribevia.mybeltelecom.fragments.contract.options

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.models.PhoneVerification

import kotlinx.android.synthetic.main.item_sms_number.view.*

class SmsOptionAdapter(private val list: List<PhoneVerification>, var phoneVerificationId: Int?,
                       val context: Context,
                       val phone: String?) : RecyclerView.Adapter<SmsOptionAdapter.ContractViewHolder>() {
    // The row currently highlighted. bind sets it for the preselected item and each click sets it
    // for the new item, and the next click reads it to undo the old highlight.
    var previousItemView: View? = null
    var onClick: ((phoneVerification: PhoneVerification) -> Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContractViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sms_number, parent, false)
        return ContractViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ContractViewHolder, position: Int) {
        val item = list[position]
        holder.bind(item, phoneVerificationId, context)
    }

    inner class ContractViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: PhoneVerification, phoneVerificationId: Int?, context: Context) {
            itemView.setOnClickListener {
                val phoneVerification = item
                // a white number marks the item that is already selected
                if (itemView.txt_number.currentTextColor != ContextCompat.getColor(context, R.color.white)) {
                    // onClick runs only for a row that is not already highlighted, so tapping the
                    // selected row reports nothing.
                    onClick?.invoke(phoneVerification)
                    previousItemView?.let {
                        it.lnrMainSmsPhone?.setBackgroundResource(R.drawable.bg_button_sms)
                    }
                    previousItemView?.let {
                        it.txt_number?.setTextColor(ContextCompat.getColor(context, R.color.textColorGrey))
                    }
                    itemView.lnrMainSmsPhone.setBackgroundResource(R.drawable.bg_button_sms_blue)
                    itemView.txt_number.setTextColor(ContextCompat.getColor(context, R.color.white))
                    previousItemView = itemView
                }
            }
            itemView.txt_number.text = item.phone
            if (phoneVerificationId != null && item.id == phoneVerificationId) {
                previousItemView = itemView
                itemView.lnrMainSmsPhone.setBackgroundResource(R.drawable.bg_button_sms_blue)
                itemView.txt_number.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else if ((phoneVerificationId == null) && phone == item.phone) {
                previousItemView = itemView
                itemView.lnrMainSmsPhone.setBackgroundResource(R.drawable.bg_button_sms_blue)
                itemView.txt_number.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else {
                itemView.lnrMainSmsPhone.setBackgroundResource(R.drawable.bg_button_sms)
                itemView.txt_number.setTextColor(ContextCompat.getColor(context, R.color.textColorGrey))
            }
        }
    }

}
