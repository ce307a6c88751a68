/*
 * Lists a bill's per-phone details. Each row shows a name and an amount formatted with the sum_byn
 * string resource. The list it is given is read directly, so any change to it shows up only after
 * the adapter is notified.
 */
package by.pribevia.mybeltelecom.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.models.BillPhoneDetails

class BillDetailAdapter(private val data: ArrayList<BillPhoneDetails>) : RecyclerView.Adapter<BillDetailAdapter.ViewHolder>() {
    /**
     * The inflater is created from the first parent's context and then reused for all later rows.
     */
    private var inflater: LayoutInflater? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }

        val view = inflater!!.inflate(R.layout.item_bill_detail, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]

        holder.name.text = item.name
        // The amount is passed to the format string as is, so the resource decides how it appears.
        holder.sum.text = holder.itemView.context.getString(R.string.sum_byn, item.amount)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tvName)
        val sum: TextView = itemView.findViewById(R.id.tvSum)

    }
}
