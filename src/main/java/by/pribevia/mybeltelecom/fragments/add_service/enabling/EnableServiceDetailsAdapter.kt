/*
 * Lists AddressUser entries by nameData and lets the user pick one row. A tap shows that row's
 * check mark, hides the check on the row tapped before and passes the picked entry to the
 * Listener.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R

class EnableServiceDetailsAdapter(
    private val list: List<AddressUser>,
    private val itemClick: Listener
) :
    RecyclerView.Adapter<EnableServiceDetailsAdapter.DetailingViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailingViewHolder {
        return DetailingViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_enable_service_details, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * oldHolder and oldIndex remember the last tapped row, and an oldIndex of -1 means nothing has
     * been picked yet.
     */
    private var oldHolder: DetailingViewHolder? = null
    private var oldIndex=-1
    override fun onBindViewHolder(holder: DetailingViewHolder, position: Int) {
        holder.txt_address.text = list[position].nameData
        holder.lnr_address.setOnClickListener {
            holder.img_enable_check.visibility = View.VISIBLE
            oldIndex=position
            itemClick.onItemClick(list[position])
            if (oldHolder == null) {
                oldHolder = holder
            } else {
                // This hides the check on the holder tapped before. Holders are recycled, so that
                // holder may by now show a different position, which is why onBindViewHolder works
                // out visibility again from oldIndex.
                if (oldHolder !== holder) oldHolder?.img_enable_check?.visibility = View.GONE
                oldHolder = holder
            }

        }
        // Until the first tap, check visibility is left as the layout sets it. After a tap, only
        // the row whose position equals oldIndex shows the check. For example, after tapping
        // position 2, rebinding position 2 shows the check and rebinding position 5 hides it.
        if (oldHolder != null) {
            if (oldIndex != -1 && oldIndex == position) {
                holder.img_enable_check.visibility = View.VISIBLE
            } else {
                holder.img_enable_check.visibility = View.GONE
            }
        }
    }

    interface Listener {
        fun onItemClick(addressUser: AddressUser)
    }

    class DetailingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lnr_address = itemView.findViewById<LinearLayout>(R.id.lnr_address)
        val img_enable_check = itemView.findViewById<ImageView>(R.id.img_enable_check)
        val txt_address = itemView.findViewById<TextView>(R.id.txt_address)
    }
}
