/*
 * Lists contract tickets as rows showing the contract name, an optional name with a bracketed
 * login, and a check mark on the row equal to the ticket passed in as the current one.
 * onBindViewHolder hands each ticket to ViewHolder.bind, which fills the views, picks which text
 * views to hide and sets a click handler that updates the check marks and then reports the
 * position and ticket to the Listener.
 */
package by.pribevia.mybeltelecom.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.models.ApplicationTicket

class ContractChooserAdapter(
    private val list: List<ApplicationTicket>,
    private val itemClick: Listener,
    private val itemContract: ApplicationTicket
) :
    RecyclerView.Adapter<ContractChooserAdapter.ViewHolder>() {
    interface Listener {
        fun onItemClick(position: Int, item: ApplicationTicket)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_contract_chooser, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Any exception from bind is caught here, so a failing row keeps whatever views it already
        // had and the rest of the list still binds.
        try {
            holder.bind(itemClick, list[position])
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var oldItemView: View? = null
        fun bind(itemClick: Listener, item: ApplicationTicket) {
            itemView.setOnClickListener {
                changeChecked(itemView)
                // adapterPosition is read when the click happens, so it gives the row's current
                // place rather than its place at bind time.
                itemClick.onItemClick(adapterPosition, item)
            }
            val contractName = item.contractName
            val name = item.name
            val btkLogin = item.btkLogin

            if (contractName != null && contractName.isNotEmpty()) {
                itemView.findViewById<TextView>(R.id.tvContract).text = contractName
            }
            // && binds tighter than ||, so the compact layout is used when row 0 has a null
            // btkLogin, or when any row has a null or empty name; e.g. row 3 with name "" is
            // compact even if it has a login.
            if (adapterPosition == 0 && item.btkLogin == null || name == null || name.isEmpty()) {
                itemView.findViewById<TextView>(R.id.tvName).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tvNumber).visibility = View.GONE
                // The ticket itself is changed: its name becomes the contract name, and the
                // listener later receives this changed object.
                item.name = contractName

            } else {
                itemView.findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvName).text = item.name

                // tvNumber shows only a non-empty btkLogin; every other row hides it, so a
                // recycled view keeps no earlier number.
                if (btkLogin != null && btkLogin.isNotEmpty()) {
                    itemView.findViewById<TextView>(R.id.tvNumber).visibility = View.VISIBLE
                    val s = "($btkLogin)"
                    itemView.findViewById<TextView>(R.id.tvNumber).text = s
                } else {
                    itemView.findViewById<TextView>(R.id.tvNumber).visibility = View.GONE
                }
            }
            // Uses ==, so the mark depends on ApplicationTicket's equals; every bind sets it
            // either way, so a recycled row keeps no earlier mark.
            if (itemContract == item)
                itemView.findViewById<ImageView>(R.id.imgCheck).visibility = View.VISIBLE
            else
                itemView.findViewById<ImageView>(R.id.imgCheck).visibility = View.GONE
        }

        // Hides the check mark on the previously remembered view and shows it on the clicked one
        private fun changeChecked(itemView: View?) {
            // oldItemView belongs to each holder and is set only while null, so it stays the first
            // view passed here.
            if (oldItemView == null) {
                oldItemView = itemView
            }
            oldItemView?.findViewById<ImageView>(R.id.imgCheck)?.visibility = View.GONE
            itemView?.findViewById<ImageView>(R.id.imgCheck)?.visibility = View.VISIBLE
        }
    }

}
