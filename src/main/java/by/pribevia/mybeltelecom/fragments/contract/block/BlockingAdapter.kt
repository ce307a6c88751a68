/*
 * Shows a list of applications, one row each, with the block state, its start date, the login and
 * the tariff name. It also controls an unlock button on each row. For forced blocks the button is
 * disabled and greyed out. For other blocks it is re-enabled and passes the row's item to onClick.
 * The context is captured in onCreateViewHolder and reused by bind, so holders must be created
 * before they are bound.
 */
package by.pribevia.mybeltelecom.fragments.contract.block

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.rest.models.Application

import kotlinx.android.synthetic.main.fragment_block_item.view.*

class BlockingAdapter(private val list: List<Application>) :
    RecyclerView.Adapter<BlockingAdapter.ContractViewHolder>() {
    // Set only in onCreateViewHolder; bind dereferences it with !! when greying the button, so
    // bind depends on a holder having been created first.
    var context: Context? = null
    var onClick: ((Application) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContractViewHolder {
        context = parent.context

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_block_item, parent, false)
        return ContractViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ContractViewHolder, position: Int) {
        holder.bind(list[position])
    }


    inner class ContractViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Taken once per holder, before any bind changes the background, so a recycled row that
         * was greyed for a forced block can get its original look back.
         */
        private val unlockBackground = itemView.img_unlock?.background?.constantState

        fun bind(item: Application) {
            // A missing block state shows as-is; one of the five known keys, e.g. "partial", is
            // swapped for its localized label.
            val state = item.blocking.app_block_state

            // Known block states are shown localized, others as they come
            itemView.resolution?.text = if (state == "voluntary" || state == "technical" || state == "partial" || state == "started" || state == "forced")
                LocalData.getStringForLayoutByKey(state)
            else
                state
            itemView.start?.text = item.blocking.app_block_state_fd
            itemView.txt_contract_id_blocking.text = item.btkLogin
            itemView.txt_contract_name_blocking.text =
                item.tariff?.name ?: LocalData.getStringForLayoutByKey("no_tariff")

            // Unlike the localization check above, this comparison ignores case, so "Forced" also
            // disables the button.
            if (item.blocking.app_block_state.equals("forced", ignoreCase = true)) {
                itemView.img_unlock.isClickable = false
                itemView.img_unlock.isEnabled = false
                itemView.img_unlock.setBackgroundColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color._DCE0E5
                    )
                )
            } else {
                // Holders are reused across rows, so the enabled state, background and listener
                // must be reset here, or a row left greyed by a forced item would stay unusable.
                itemView.img_unlock?.isEnabled = true
                itemView.img_unlock?.isClickable = true
                itemView.img_unlock?.background = unlockBackground?.newDrawable()
                // A new listener is set on each bind, so the click always sends the item currently
                // bound.
                itemView.img_unlock?.setOnClickListener {
                    onClick?.invoke(item)
                }

            }
        }
    }

}
