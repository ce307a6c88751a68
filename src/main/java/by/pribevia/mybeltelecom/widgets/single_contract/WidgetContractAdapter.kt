/*
 * Shows the user's contracts as rows with radio buttons, only one of them checked, and reports the
 * tapped contract to a Listener. onBindViewHolder keeps `oldIndex` and `oldHolder` as the chosen
 * position and its holder. A tap unchecks the old holder's button, checks the tapped one and
 * passes that contract on. Each row shows a name taken from the contract's applications or its
 * login, plus its balance.
 */
package by.pribevia.mybeltelecom.widgets.single_contract

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.models.Contract
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class WidgetContractAdapter(
    private val listener: Listener,
    var list: ArrayList<Contract>
) : RecyclerView.Adapter<WidgetContractAdapter.ContractConfigViewHolder>() {

    /**
     * Holder of the currently checked row. The click handler uses it to uncheck the previous
     * button without rebinding.
     */
    private var oldHolder: WidgetContractAdapter.ContractConfigViewHolder? = null
    /**
     * Adapter position of the chosen contract, where -1 means nothing has been chosen or bound
     * yet.
     */
    private var oldIndex = -1

    interface Listener {
        fun onItemClick(contract: Contract)
    }

    class ContractConfigViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val lnrWidgetContract: LinearLayout = itemView.findViewById(R.id.lnrWidgetContract)
        val radioBt: RadioButton = itemView.findViewById(R.id.radioBt)
        val txtContractName: LocalizedTextView = itemView.findViewById(R.id.txtContractName)
        val txtContractBalance: TextView = itemView.findViewById(R.id.txtContractBalance)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetContractAdapter.ContractConfigViewHolder {
        val itemView: View = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_widget_contract_config, parent, false)
        return WidgetContractAdapter.ContractConfigViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: WidgetContractAdapter.ContractConfigViewHolder, position: Int) {
        try {
            // Binding the first row marks it as the chosen contract while nothing is chosen; the
            // row of the chosen contract keeps its holder tracked, also after scrolling.
            if (oldIndex == -1 && position == 0 || oldIndex == position) {
                oldHolder = holder
                oldIndex = position
            }

            holder.lnrWidgetContract.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // `position` is the value captured when this row was bound. The listener
                    // receives the contract at that index, and then the radio buttons are swapped
                    // so one row stays checked.
                    oldIndex = position

                    listener.onItemClick(list.get(position))

                    if (oldHolder != null &&
                        oldHolder!!.radioBt != null)
                        oldHolder!!.radioBt.setChecked(false)

                    holder.radioBt.setChecked(true)
                    oldHolder = holder
                }
            })

            // Set on every bind, because a recycled holder keeps the checked state of the row it
            // showed before. With `oldIndex` 2, only position 2 binds as checked.
            holder.radioBt.setChecked(oldIndex != -1 && oldIndex == position)

            // Name shown: tariff for phone contracts, login when there are no applications,
            // otherwise tariff with the application's login as fallback
            val appList = list.get(position).applications
            var name: CharSequence?
            if (appList != null &&
                appList.isNotEmpty() &&
                list.get(position).isPhoneMetal) {
                // Phone contracts always take the first application's tariff name.
                name = appList[0].tariff.name
            } else if (appList.isNullOrEmpty()) {
                name = list.get(position).login
            }
            else {
                // If reading the first application's tariff throws, that application's `btkLogin`
                // is shown instead.
                try {
                    name = appList!![0].tariff.name
                } catch (e : Exception) {
                    name = appList!![0]?.btkLogin
                }
            }

            holder.txtContractName.text = name
            // Shown through Float.toString, so a balance of 10 reads "10.0"; no balance shows empty.
            holder.txtContractBalance.text = list.get(position).balance?.toString() ?: ""
        }
        catch (e : Exception) {
            e.message
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }
}
