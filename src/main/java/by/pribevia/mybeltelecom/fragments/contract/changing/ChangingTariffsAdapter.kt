/*
 * Shows a list of tariffs as expandable rows, each with a price chosen by customer type and
 * buttons to change the tariff or act on a delayed change. onBindViewHolder fills each row and
 * wires a row click that toggles the expandable part with a short animation. The open state lives
 * in tags on collapsedView, and inProgress blocks a second toggle while one runs. Both action
 * buttons share the adapter's onClick, which reads the row position from the view tag and passes
 * the tariff to the listener with a target code. application.isCanChangeTariff decides whether the
 * buttons respond or an availability message is shown instead.
 */
package by.pribevia.mybeltelecom.fragments.contract.changing

import android.content.Context
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.adapters.RVClickListener
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.Tariff
import by.pribevia.mybeltelecom.utils.extentions.setVisible
import by.pribevia.mybeltelecom.utils.getDateClientByDateServer
import com.transitionseverywhere.AutoTransition
import com.transitionseverywhere.Transition
import com.transitionseverywhere.TransitionManager
import java.text.ParseException

class ChangingTariffsAdapter(val recyclerView: RecyclerView,
                             private val tariffsList: ArrayList<Tariff>,
                             private val listener: RVClickListener<Tariff>?,
                             private val isIndividual: Boolean,
                             private val application: Application) : RecyclerView.Adapter<ChangingTariffsAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Target codes passed to listener.onCellClick so the receiver can tell which button was
     * pressed.
     */
    companion object {
        const val TARGET_CHANGE_TARIFF = 28
        const val TARGET_DELAY_ACTION = 12
    }

    /**
     * Set when the first holder is created; onBindViewHolder uses it only to colour
     * delayActionView.
     */
    private var context: Context? = null

    // if a animation is Running
    var inProgress = false

    /**
     * Refills the same list object that was passed to the constructor, so the caller's list
     * changes as well. notifyDataSetChanged then rebinds every row.
     */
    fun setData(data: ArrayList<Tariff>) {
        tariffsList.clear()
        tariffsList.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tariff, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = tariffsList[position]

        holder.tariffName.text = item.name
        holder.description.text = Html.fromHtml(item.description?: "")
        holder.description.movementMethod = LinkMovementMethod.getInstance()
        holder.cell.tag = position

        // Business price applies only to non-individual customers who have one. For example,
        // isIndividual=false with businessPrice=null falls back to individualPrice.
        val priceToViewInVolubles = if (!isIndividual && item.businessPrice != null) item.businessPrice else item.individualPrice

        holder.price.text = "$priceToViewInVolubles ${localData.getStringForLayoutByKey("rub")}"

        // get the current Collapse State
        val isCollapsed = holder.collapsedView.tag != null && holder.collapsedView.tag as Boolean
                && position == ((holder.collapsedView.getTag(R.integer.key_tag) ?: -2) as Int)

        // show or hide the expandable part
        holder.collapsedView.visibility = if (isCollapsed) View.VISIBLE else View.GONE

        // set the arrow direction for the current state
        holder.arrow.setImageResource(if (isCollapsed) R.drawable.arrow_up else R.drawable.arrow_down)


        // The open state is stored as a Boolean tag plus the position it belongs to under
        // R.integer.key_tag. The -2 default never matches a real position, so a holder without a
        // matching position binds as closed.
        holder.cell.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // if the animation is running just quit
                if (inProgress) return

                // Blocks further taps for 100 ms, the same length as the transition below; the
                // posted runnable turns taps back on.
                v.isEnabled = false
                v.isClickable = false
                recyclerView.isEnabled = false
                recyclerView.isClickable = false
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        v.isEnabled = true
                        v.isClickable = true
                        recyclerView.isEnabled = true
                        recyclerView.isClickable = true
                    }
                }, 100)

                // get the View visibility
                val newCollapsedState = holder.collapsedView.visibility == View.GONE

                // create the transition and track whether it is running
                val anim = AutoTransition()
                // Kept equal to the 100 ms re-enable delay so taps come back about when the
                // animation ends.
                anim.duration = 100
                anim.addListener(object : Transition.TransitionListener {
                    override fun onTransitionStart(transition: Transition) {
                        inProgress = true
                        recyclerView.isEnabled = false
                        recyclerView.isClickable = false
                    }

                    // Scrolling is posted so it runs after the new layout; position is the one
                    // captured when this row was bound.
                    override fun onTransitionEnd(transition: Transition) {
                        inProgress = false // update boolean for not running
                        recyclerView.isEnabled = true
                        recyclerView.isClickable = true
                        recyclerView.post {
                            recyclerView.smoothScrollToPosition(position)
                        }
                    }

                    // A cancelled transition restores input the same way, but it does not scroll.
                    override fun onTransitionCancel(transition: Transition) {
                        inProgress = false // update boolean for not running
                        recyclerView.isEnabled = true
                        recyclerView.isClickable = true
                    }

                    override fun onTransitionPause(transition: Transition) {}
                    override fun onTransitionResume(transition: Transition) {}
                })
                // Must run before the visibility change so the transition captures the before and
                // after layouts and animates between them.
                TransitionManager.beginDelayedTransition(recyclerView, anim)
                // set the visibility
                holder.collapsedView.visibility = if (newCollapsedState) View.VISIBLE else View.GONE


                // update the boolean for the next event
                holder.collapsedView.tag = newCollapsedState
                // Saving the position with the state lets a later bind accept the state only for
                // this same position.
                holder.collapsedView.setTag(R.integer.key_tag, position)

                // change the direction of the arrow
                holder.arrow.setImageResource(if (newCollapsedState) R.drawable.arrow_up else R.drawable.arrow_down)
            }
        })

        // onClick reads these tags to find which tariff the tapped button belongs to.
        holder.delayActionView.tag = position
        holder.changeTariff.tag = position


        // A pending delayed change swaps the change button for the delay action view and also
        // hides the info text.
        if (item.delayedData == null) {
            holder.changeTariff.setVisible(true)
            holder.delayActionView.setVisible(false)
        } else {
            holder.changeTariff.setVisible(false)
            holder.changeTariffInfo.setVisible(false)
            holder.delayActionView.setVisible(true)
        }


        // When changing is allowed, both buttons route to onClick. Otherwise their listeners are
        // removed. If changeTariffAvailableSince is null, the visibility set above stays as it is.
        when (application.isCanChangeTariff) {
            true -> {
                holder.changeTariff.setOnClickListener(this)
                holder.delayActionView.setOnClickListener(this)
                context?.let {
                    holder.delayActionView.setTextColor(ContextCompat.getColor(it, R.color.blueText))
                }
            }
            else -> {
                holder.changeTariff.setOnClickListener(null)
                holder.delayActionView.setOnClickListener(null)

                application.changeTariffAvailableSince?.let {
                    if (item.delayedData != null) {
                        holder.delayActionView.visibility = View.VISIBLE
                        holder.changeTariff.visibility = View.GONE
                        holder.changeTariffInfo.visibility = View.GONE
                    } else {
                        holder.changeTariff.visibility = View.GONE
                        holder.changeTariffInfo.visibility = View.VISIBLE
                        try {
                            // If the server date cannot be parsed, the stack trace is printed and
                            // changeTariffInfo keeps its previous text.
                            val availableSinceDateAppSuffix = getDateClientByDateServer(it)
                            val changeTariffWillAvailable = LocalData.getStringForLayoutByKey(
                                    "mobile.tariff_change_will_available") + "\n" + availableSinceDateAppSuffix
                            holder.changeTariffInfo.text = changeTariffWillAvailable
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        // Rows with a delayed change open themselves. performClick runs the same animated toggle,
        // and it only fires while the part is still hidden, so a rebind does not close the row.
        if (holder.collapsedView.visibility != View.VISIBLE && item.delayedData != null) {
            holder.cell.performClick()
        }
    }


    override fun getItemCount(): Int {
        return tariffsList.size
    }

    /**
     * Any exception from the tag cast or the list lookup is caught and the click is dropped. Views
     * with other ids do nothing.
     */
    override fun onClick(v: View) {
        if (listener == null) return
        try {
            val position = v.tag as Int
            when (v.id) {
                R.id.changeTariff -> listener.onCellClick(tariffsList[position], null, TARGET_CHANGE_TARIFF)
                R.id.delayActionView -> listener.onCellClick(tariffsList[position], null, TARGET_DELAY_ACTION)
                else -> {
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * The id is the position, so ids follow positions rather than tariffs.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position gets its own view type. RecyclerView pools holders by view type, so a holder
     * is reused only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Looks up each row view once when the holder is created, so binding does not repeat the
     * lookups.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val collapsedView: View = itemView.findViewById(R.id.collapsedView)
        val cell: View = itemView.findViewById(R.id.cell)
        val tariffName: TextView = itemView.findViewById(R.id.tariffName)
        val price: TextView = itemView.findViewById(R.id.price)
        val changeTariff: TextView = itemView.findViewById(R.id.changeTariff)
        val changeTariffInfo: TextView = itemView.findViewById(R.id.changeTariffInfo)
        val description: TextView = itemView.findViewById(R.id.description)
        val delayActionView: TextView = itemView.findViewById(R.id.delayActionView)
        val arrow: ImageView = itemView.findViewById(R.id.arrow)
    }
}
