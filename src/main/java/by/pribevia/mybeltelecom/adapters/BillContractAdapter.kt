/*
 * Shows bill entries as rows, each with an issue date, an amount and a nested list of per-phone
 * details. onBindViewHolder copies an entry into a holder, stores its amount on the holder and
 * gives the nested RecyclerView a new BillDetailAdapter. A tap on the payment-date label reports
 * that stored amount through the optional onClick callback.
 */
package by.pribevia.mybeltelecom.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.eventbus.BillPhoneDetailsEvent
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.extentions.setVisible

/**
 * When isMetal is true, the payment-date label is hidden, and since invisible views get no taps,
 * onClick is never called.
 */
class BillContractAdapter(var isMetal: Boolean, var onClick: ((Float) -> Unit)? = null
) : RecyclerView.Adapter<BillContractAdapter.ViewHolder>() {
    /**
     * The list is public and mutable. Callers fill or replace it and must notify the adapter
     * themselves.
     */
    var data = ArrayList<BillPhoneDetailsEvent>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_bill_contract, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The label is only ever set invisible, never made visible again, so one adapter should
        // keep the same isMetal value.
        if (isMetal) {
            holder.labelPaymentDate.visibility = View.INVISIBLE
        }

        val item = data[position]

        holder.date.text = item.issue_date
        holder.amount.text = holder.itemView.context.getString(R.string.sum_byn_number, item.amount)
        // This throws if the amount is null. The value is saved so that a tap on this recycled
        // holder reports the amount of the row bound last.
        holder.amountFloat = item.amount!!

        with(holder.details) {
            // The layout manager is created once per holder, but a fresh detail adapter is
            // attached on every bind.
            if (this.layoutManager == null)
                this.layoutManager = LinearLayoutManager(context)
            this.adapter = BillDetailAdapter(item.billPhoneDetails)
        }

        // The separator line is shown only when there is at least one detail entry.
        holder.line.setVisible(!(item.billPhoneDetails == null || item.billPhoneDetails!!.isEmpty()))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.tvPaymentDate)
        val amount: TextView = itemView.findViewById(R.id.tvUnpaid)
        val details: RecyclerView = itemView.findViewById(R.id.rvDetails)
        val line: View = itemView.findViewById(R.id.line)
        val labelPaymentDate: TextView = itemView.findViewById(R.id.labelPaymentDate)
        var amountFloat: Float = 0F

        /**
         * The listener is attached once, when the holder is created, and reads amountFloat when
         * tapped, so it always uses the current binding.
         */
        init {
            itemView.findViewById<LocalizedTextView>(R.id.labelPaymentDate).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onClick?.invoke(amountFloat)
                    }
                })
        }
    }
}
