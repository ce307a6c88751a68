/*
 * Shows a list of contracts as cards in a RecyclerView and sends the user's actions on them to an
 * RVClickListener as numeric target codes defined in the companion object. Each bind takes one of
 * two paths. A pending contract gets only a spinning placeholder with its login. Any other
 * contract gets its icon, title, tariff subtitle, balance, termination days, error or blocking
 * state, and a settings popup. Drag reordering swaps entries in the backing list as the item
 * moves, and onIdle later sends the resulting id order to the server. The adapter registers with
 * EventBus when it is built and unregisters when detached, and balance-update events switch the
 * shimmer effect on and off. context is only set in the first onCreateViewHolder call, so code
 * that uses context!! relies on at least one holder having been created.
 */
package by.pribevia.mybeltelecom.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.adapters.helpers.ItemTouchHelperAdapter
import by.pribevia.mybeltelecom.adapters.helpers.ItemTouchHelperViewHolder
import by.pribevia.mybeltelecom.adapters.helpers.OnStartDragListener
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.data.eventbus.UpdateBalanceEventStatus
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.TariffGroup
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.Contract
import by.pribevia.mybeltelecom.rest.models.requests.ReorderContractRequest
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.getCalendarTimeInMillis
import by.pribevia.mybeltelecom.utils.extentions.isVisible
import by.pribevia.mybeltelecom.utils.extentions.setGone
import by.pribevia.mybeltelecom.utils.extentions.setVisible
import by.pribevia.mybeltelecom.utils.extentions.showPopupMenu

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.facebook.shimmer.ShimmerFrameLayout

import java.util.ArrayList
import java.util.Collections

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ContractsAdapter(
    private val contractsArrayList: ArrayList<Contract>,
    internal val listener: RVClickListener<Contract>?,
    private val provideRecycler: () -> RecyclerView
) : RecyclerSwipeAdapter<ContractsAdapter.ViewHolder>(), View.OnClickListener, View.OnLongClickListener, ItemTouchHelperAdapter {

    /**
     * Set through setDragStartListener. The cell's long-press handler calls it with !!, so it must
     * be set before a row can be long-pressed.
     */
    private var dragStartListener: OnStartDragListener? = null

    /**
     * Set by onItemMove and read by onIdle to decide whether the new order is sent. Each move
     * overwrites it, so a final move with equal positions clears it.
     */
    private var isNeedReorder: Boolean = false

    /**
     * Cached from the first parent seen in onCreateViewHolder and reused for every later
     * inflation.
     */
    private var inflater: LayoutInflater? = null

    private var menu: PopupMenu? = null

    internal var context: Context? = null
    /**
     * Becomes true when a drag move involves position 0. onIdle then posts a full refresh and
     * clears it.
     */
    private var shouldNotifyFirstItem = false

    /**
     * Mirrors the last UpdateBalanceEventStatus.isUpdating. While it is true, binding starts the
     * shimmer; while false, binding stops it.
     */
    private var animateViews = true

    /**
     * Highest position whose shimmer has already run, so each row shimmers only once per pass. For
     * example, from -1, binding rows 0, 1 and 2 shimmers each one and leaves 2; scrolling back to
     * row 1 then shows no shimmer.
     */
    private var lastPosition = -1

    /**
     * The isRegistered check avoids registering the same subscriber twice, which EventBus rejects.
     * The matching unregister is in onDetachedFromRecyclerView.
     */
    init {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Lets the caller reset the shimmer threshold, for example back to -1, so that rows shimmer
     * again on their next bind.
     */
    fun setLastPosition(lastPosition: Int) {
        this.lastPosition = lastPosition
    }

    fun setDragStartListener(dragStartListener: OnStartDragListener) {
        this.dragStartListener = dragStartListener
    }

    override fun getSwipeLayoutResourceId(position: Int): Int {
        return 0
    }

    /**
     * Inflates item_contract without attaching it to the parent. The first call also captures the
     * context that later bindings and callbacks need.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
            context = parent.context
        }
        val v = inflater!!.inflate(R.layout.item_contract, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val contract = contractsArrayList[position]
        try {
            with(holder) {
                // Pending contracts show only the pending cell with the login and the rotating
                // icon. Everything in the else branch is skipped for them.
                val isPendingCell = contract.isStatusInitContract
                mainLayout.setGone(isPendingCell)
                pendingCell.setVisible(isPendingCell)

                // Cancels any property animation left on a recycled icon before deciding whether
                // this row needs the rotation.
                iconPending.animate()?.cancel()
                if (contract.isStatusInitContract) {
                    loginPending.text = contract.login
                    iconPending.startAnimation(
                        AnimationUtils
                            .loadAnimation(
                                itemView.context,
                                R.anim.rotation
                            )
                    )
                } else {
                    // Shimmer is only touched when the row's view is visible. Whether it starts or
                    // stops follows the latest balance-update event.
                    if (itemView.isVisible) {
                        if (animateViews) {
                            startAnimation(position)
                        } else {
                            stopAnimation()
                        }
                    }

                    // onClick reads the Contract back from this tag to find out which row was
                    // tapped.
                    cell.tag = contract

                    // A long press on the card starts a drag through dragStartListener instead of
                    // opening a menu.
                    cell.setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(view: View): Boolean {
                            dragStartListener!!.onStartDrag(holder)
                            return true
                        }
                    })

                    delayAction.tag = contract
                    iconDays.visibility = if (contract.isHasDelayedActions) View.VISIBLE else View.GONE
                    if (contract.isHasDelayedActions) {
                        delayAction.setOnClickListener(this@ContractsAdapter)
                    }

                    cell.setOnClickListener(this@ContractsAdapter)
                    // the "new" badge is hidden once the contract is older than one minute
                    contract.createdAt
                    // Example: a contract created 30 s ago gives 30000, which is not above 60000,
                    // so the badge shows; one created 90 s ago gives 90000, so the badge is
                    // hidden.
                    newItem.setGone(System.currentTimeMillis() - getCalendarTimeInMillis(contract.createdAt) > 60L * 1000L)


                    // Subtitle rules: a phone-metal contract with applications shows "tariff name,
                    // newline, login"; an empty list shows the login; any other case shows the
                    // first tariff's name. A null list or a failed lookup falls back to the fixed
                    // unknown-tariff text.
                    val applications: ArrayList<Application>? = contract.applications
                    if (applications != null && !applications.isEmpty() && contract.isPhoneMetal) {
                        val tariff = applications[0].tariff
                        val name = tariff.name
                        val fullTitle = "$name\n${contract.login}"
                        subTitle.text = fullTitle
                    } else if (applications != null && applications.isEmpty()) {
                        subTitle.text = contract.login
                    } else {
                        try {
                            subTitle.text = applications!![0]!!.tariff.name
                        } catch (e: Exception) {
                            subTitle.text = "Неизвестный тариф"
                        }

                    }

                    // Icon and title input comes from the first application's tariff group, whose
                    // name is passed as both the group name and the id, together with btkId. A
                    // tariff with no group throws at !!, and the outer catch then leaves the rest
                    // of this row unbound. Contracts without applications use "ims".
                    if (applications != null && !applications.isEmpty()) {
                        val tariff = applications[0]!!.tariff
                        if (tariff != null) {
                            val group: TariffGroup = tariff.group!!
                            applyImageForCell(contract, holder, group.name, group.name, tariff.btkId)
                        } else {
                            applyImageForCell(contract, holder, "", "", "")
                        }
                    } else {
                        applyImageForCell(contract, holder, "ims", "ims", null)
                    }

                    // A null balance hides the amount and shows the iron_no_deb view instead.
                    if (contract.balance == null) {
                        balanceLayout.visibility = View.GONE
                        ironNoDeb.visibility = View.VISIBLE
                    } else {
                        if (contract.isPhoneMetal && contract.balance == 0.0f) {
                            ironNoDeb.visibility = View.VISIBLE
                            balanceLayout.visibility = View.GONE
                        } else {
                            ironNoDeb.visibility = View.GONE
                            balanceLayout.visibility = View.VISIBLE
                        }

                        // With a zero balance, applications are scanned in order. An IMS tariff
                        // (isIms == 1) shows iron_no_deb, while the first non-IMS tariff shows the
                        // balance and stops the scan. So [IMS, regular] ends with the balance
                        // visible and [IMS, IMS] ends with iron_no_deb. The result overrides the
                        // phone-metal decision above.
                        if (applications != null && !applications.isEmpty() && contract.balance == 0.0f) {
                            for (application in applications) {
                                if (application.tariff != null && application.tariff!!.isIms == 1) {
                                    ironNoDeb.visibility = View.VISIBLE
                                    balanceLayout.visibility = View.GONE
                                } else {
                                    ironNoDeb.visibility = View.GONE
                                    balanceLayout.visibility = View.VISIBLE
                                    break
                                }
                            }
                        }

                        // Formats to two decimals in the default locale and then turns dots into
                        // commas, so 12.5f becomes "12,50".
                        balanceInt.text = java.lang.String.format("%.2f", contract.balance).replace(".", ",")
                    }

                    // Phone-metal contracts never show the termination row. For others,
                    // terminateIn of at least 1 gives grey day text. Otherwise a negative balance
                    // gives 0 days in red: for example, terminateIn null with balance -3.2 shows 0
                    // days in red. In all remaining cases the row is hidden.
                    lnr_terminate.setVisible(!contract.isPhoneMetal)
                    if (contract.terminateIn != null && contract.terminateIn!! >= 1) {
                        days_contract.text = Utils.getDayAddition(contract.terminateIn!!)
                        days_contract.setTextColor(ContextCompat.getColor(context!!, R.color.textColorGrey))
                    } else if ((contract.balance ?: 0f) < 0) {
                        days_contract.text = Utils.getDayAddition(0)
                        days_contract.setTextColor(ContextCompat.getColor(context!!, R.color.red_error))
                    } else {
                        lnr_terminate.setVisible(false)
                    }

                    // An error state shows the error message and hides the balance, blocking label
                    // and price rows. Without an error, the row shows the localized "has_blocking"
                    // label only when the contract is blocked.
                    if (contract.error != null && contract.error!!.isError) {
                        layoutError.visibility = View.VISIBLE
                        tvError.text = contract.error!!.message
                        tvHasBlocking.setVisible(false)
                        balanceLayout.setVisible(false)
                        ironNoDeb.setVisible(false)
                        line_item_price.setVisible(false)
                        card_days_price.setVisible(false)
                    } else {
                        if (contract.isHasBlocking) {
                            tvHasBlocking.text = localData.getStringForLayoutByKey("has_blocking")
                            tvHasBlocking.visibility = View.VISIBLE
                            layoutError.setVisible(false)
                            line_item_price.setVisible(true)
                            card_days_price.setVisible(true)
                        } else {
                            layoutError.setVisible(false)
                            tvHasBlocking.setVisible(false)
                            line_item_price.setVisible(true)
                            card_days_price.setVisible(true)
                        }
                    }

                    // A null price gives empty text. Otherwise the price is passed to the sum_byn
                    // string as a float's toString, so 12.5 becomes "12.5".
                    cost_contract.text = if (contract.price != null) context?.resources?.getString(R.string.sum_byn, contract.price!!.toFloat().toString()) else ""

                    // This runs after the error and blocking block, so its result is the final
                    // visibility of both price rows.
                    if (contract.isPhoneMetal) {
                        line_item_price.setVisible(false)
                        card_days_price.setVisible(false)
                    } else {
                        line_item_price.setVisible(true)
                        card_days_price.setVisible(true)
                    }

                    // The listener is set again on every bind and captures this row's contract.
                    // Each menu item maps to a target code for the listener, and unknown items
                    // return false so they are not consumed.
                    iconSettings.setOnClickListener { view ->
                        context?.let {
                            val popupMenu = it.showPopupMenu(R.menu.contract_menu, view) { item ->
                                when (item.itemId) {
                                    R.id.item_delete -> {
                                        listener!!.onCellClick(contract, view, TRASH_TARGET)
                                        true
                                    }
                                    R.id.item_details -> {
                                        listener!!.onCellClick(contract, view, INFO_TARGET)
                                        true
                                    }
                                    R.id.item_pay -> {
                                        listener!!.onCellClick(contract, view, PAY_TARGET)
                                        true
                                    }
                                    else -> false
                                }
                            }

                            // Replaces the menu's titles with localized strings, each capitalized
                            // and prefixed with a space.
                            popupMenu?.menu?.let { menu ->
                                for (index in 0.until(menu.size())) {
                                    val item = menu.getItem(index)
                                    when (item.itemId) {
                                        R.id.item_details -> {
                                            item.title = " ${LocalData.getStringForLayoutByKey("ios.show_contract_details").capitalize()}"
                                        }
                                        R.id.item_delete -> {
                                            item.title = " ${LocalData.getStringForLayoutByKey("ios.delete_contract_confirm").capitalize()}"
                                        }
                                        R.id.item_pay -> {
                                            item.title = " ${LocalData.getStringForLayoutByKey("replenish").capitalize()}"
                                        }
                                        else -> Unit
                                    }
                                }

                                // Because && binds tighter than ||, hideDetails is true when the
                                // balance is null, or when a phone-metal or telephony contract has
                                // exactly 0. Details are hidden only on error, while Pay is also
                                // hidden for hideDetails, non-users and phone-metal contracts with
                                // zero. Example: a user's telephony contract shows Pay at a
                                // balance of 5 but not at 0.
                                val isError = contract.error?.isError ?: false
                                val hideDetails =
                                    (contract.balance == null || (contract.isPhoneMetal || contract.isTelephony) && contract.balance == 0f)
                                menu.findItem(R.id.item_details).isVisible = !isError
                                menu.findItem(R.id.item_pay).isVisible = !hideDetails && !isError

                                if (!contract.isUser || contract.isPhoneMetal && contract.balance == 0f) {
                                    menu.findItem(R.id.item_pay).isVisible = false
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during binding is caught here, so the row keeps whatever state it had
            // reached instead of crashing the list.
            e.message
        }

    }

    /**
     * Utils.matchGroupById returns -1 when there is no match, and the icon is then made INVISIBLE
     * so it still takes up space. The title uses the contract's own name first, then the localized
     * name for the group, then the "no_tariff" label.
     */
    private fun applyImageForCell(
        contract: Contract,
        holder: ViewHolder,
        groupName: String,
        groupId: String,
        btkId: String?
    ) {
        val id: Int = Utils.matchGroupById(groupId, btkId)
        val contractName = localData.getContractName(groupName)
        if (id != -1) {
            holder.icon.setImageResource(id)
            holder.icon.visibility = View.VISIBLE
        } else {
            holder.icon.visibility = View.INVISIBLE
        }
        if (!TextUtils.isEmpty(contract.contractName)) {
            holder.title.text = contract.contractName
        } else {
            if (TextUtils.isEmpty(contractName)) {
                holder.title.text = localData.getStringForLayoutByKey("no_tariff")
            } else {
                holder.title.text = contractName
            }
        }
    }


    /**
     * Closes every open swipe item through RecyclerSwipeAdapter's item manager.
     */
    fun closeAll() {
        mItemManger.closeAllItems()
    }

    override fun getItemCount(): Int {
        return contractsArrayList.size
    }

    /**
     * Does nothing when there is no listener. A cell tap whose error has a non-null isAuthError of
     * false sends TRASH_ERROR_DIALOG; every other cell tap sends SHOW_TARGET. Afterwards the swipe
     * item at the contract's index is closed if it is open.
     */
    override fun onClick(v: View) {

        if (listener == null) {
            return
        }

        val contract = v.tag as Contract
        val index = contractsArrayList.indexOf(contract)

        when (v.id) {
            R.id.cell -> if (contract.error != null && contract.error!!.isAuthError != null) {
                if (!contract.error!!.isAuthError!!) {
                    listener.onCellClick(contract, v, TRASH_ERROR_DIALOG)
                } else {
                    listener.onCellClick(contract, v, SHOW_TARGET)
                }
            } else {
                listener.onCellClick(contract, v, SHOW_TARGET)
            }
            R.id.info -> listener.onCellClick(contract, v, INFO_TARGET)
        }

        if (mItemManger.isOpen(index)) {
            mItemManger.closeItem(index)
        }
    }

    /**
     * Expects the view's tag to be the row index. Builds a fresh popup anchored to the row's icon
     * after dismissing any previous one. Item ids are the target constants, so a click passes the
     * id straight to the listener. Info, and Pay for users only, appear only when there is no
     * error; Delete always appears.
     */
    override fun onLongClick(v: View): Boolean {
        val index = v.tag as Int
        val contract = contractsArrayList[index]
        val view = v.findViewById<View>(R.id.icon)

        if (menu != null) {
            menu!!.dismiss()
        }

        menu = PopupMenu(context!!, view ?: v)
        menu!!.setOnMenuItemClickListener { item ->
            val id = item.itemId
            listener!!.onCellClick(contract, v, id)
            true
        }

        if (contract.error == null || !contract.error!!.isError) {
            menu!!.menu.add(Menu.NONE, INFO_TARGET, Menu.NONE, localData.getStringForLayoutByKey("ios.ticket_show_contract_title"))
            if (contract.isUser) {
                menu!!.menu.add(Menu.NONE, PAY_TARGET, Menu.NONE, localData.getStringForLayoutByKey("s_payment"))
            }
        }
        menu!!.menu.add(Menu.NONE, TRASH_TARGET, Menu.NONE, localData.getStringForLayoutByKey("ios.delete_contract_confirm"))
        menu!!.show()
        return true
    }

    /**
     * Equal positions are not a move, so the method returns false and clears the reorder flag.
     * Otherwise it swaps the two entries in the backing list and moves the row on screen.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition == toPosition) {
            isNeedReorder = false
            return false
        }
        isNeedReorder = true
        Collections.swap(contractsArrayList, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        // Once set, this stays true until onIdle handles it, even if later moves do not touch
        // position 0.
        if (!shouldNotifyFirstItem) {
            shouldNotifyFirstItem = toPosition == 0 || fromPosition == 0
        }
        return true
    }

    /**
     * Removes the contract from the local list and view only; no request is sent from here.
     */
    override fun onItemDismiss(position: Int) {
        contractsArrayList.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * The full refresh is posted to the RecyclerView's queue so it runs after the current callback
     * rather than inside it. The ids are collected in the list's current order, and each contract
     * must have a non-null id or the !! throws.
     */
    override fun onIdle() {
        if (shouldNotifyFirstItem) {
            shouldNotifyFirstItem = false
            with(provideRecycler.invoke()) {
                post {
                    adapter?.notifyDataSetChanged()
                }
            }
        }
        val list = ArrayList<Int>()
        for (c in contractsArrayList) {
            list.add(c.id!!.toInt())
        }
        // send the new order of contracts to the server after a drag
        if (isNeedReorder) {
            // On success the request's callback closes any dialog. Failures and progress callbacks
            // are left empty, so a failed reorder only keeps the local order. The flag is cleared
            // after enqueueing, whatever the outcome.
            RestFactory.enqueue(RestFactory.getInstance().client.updateOrderSequence(ReorderContractRequest(list)),
                object : RestFactory.CallbackResponse<ResponseBody>() {
                    override fun result(data: ResponseBody) {
                        cancelDialog()
                    }

                    override fun showIfFailure(message: String) {}
                    override fun showProgressDialogCallback() {}
                }, context!!, false)
            isNeedReorder = false
        }
    }

    /**
     * Pairs with the registration in init.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread. Only a start event triggers a full rebind to begin the
     * shimmer. A stop event only changes the flag, so running shimmers end through their own
     * 2-second stop or at the next bind.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateStarted(status: UpdateBalanceEventStatus) {
        animateViews = status.isUpdating
        if (animateViews) {
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up every child view once when the holder is created. The pending views and the
     * contract views live in the same item layout.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), ItemTouchHelperViewHolder {
        val mainLayout: ViewGroup = itemView.findViewById(R.id.mainLayout)
        val pendingCell: ViewGroup = itemView.findViewById(R.id.pendingCell)
        val iconPending: View = itemView.findViewById(R.id.iconPending)
        val shimmerFrameLayout: ShimmerFrameLayout = itemView.findViewById(R.id.shimmerFrameLayout)
        val loginPending: TextView = itemView.findViewById(R.id.login)

        val title: TextView = view.findViewById(R.id.title)
        val iconDays: ImageView = view.findViewById(R.id.iconDelay)
        val subTitle: TextView = view.findViewById(R.id.subTitle)
        val balanceInt: TextView = view.findViewById(R.id.balance)
        val layoutError: View = view.findViewById(R.id.layoutError)
        val tvError: TextView = view.findViewById(R.id.tv_error)
        val tvHasBlocking: LocalizedTextView = view.findViewById(R.id.tvHasBlocking)
        val icon: ImageView = view.findViewById(R.id.icon)
        val cell: View = view.findViewById(R.id.cell)
        val info: View? = view.findViewById(R.id.info)
        val ironNoDeb: View = view.findViewById(R.id.iron_no_deb)
        val balanceLayout: View = view.findViewById(R.id.layoutBalance)
        val delayAction: View = view.findViewById(R.id.delayAction)
        val newItem: View = view.findViewById(R.id.newItem)
        val iconSettings: ImageView = view.findViewById(R.id.icSettings)
        val line_item_price: View = view.findViewById(R.id.line_item_price)
        val card_days_price: LinearLayout = itemView.findViewById(R.id.card_days_price)
        val days_contract: TextView = itemView.findViewById(R.id.days_contract)
        val cost_contract: TextView = itemView.findViewById(R.id.cost_contract)
        val lnr_terminate: LinearLayout = itemView.findViewById(R.id.lnr_terminate)

        /**
         * Runs the shimmer only for rows beyond lastPosition. It stops the shimmer 2000 ms later
         * through a Handler on the current thread's looper and records the position.
         */
        internal fun startAnimation(position: Int) {
            if (position > lastPosition) {
                shimmerFrameLayout.startShimmerAnimation()
                Handler().postDelayed({ stopAnimation() }, 2000)
                lastPosition = position
            }
        }

        internal fun stopAnimation() {
            shimmerFrameLayout.stopShimmerAnimation()
        }

        /**
         * Tints the card light grey while it is dragged and white when it is released. Both casts
         * require the cell view to be a CardView.
         */
        override fun onItemSelected() {
            (cell as CardView).setCardBackgroundColor(Color.LTGRAY)
        }

        override fun onItemClear() {
            (cell as CardView).setCardBackgroundColor(Color.WHITE)
        }
    }

    /**
     * Target codes passed as the third argument of onCellClick. onLongClick also uses them as
     * popup item ids.
     */
    companion object {

        const val SHOW_TARGET = 13
        const val TRASH_TARGET = 14
        const val INFO_TARGET = 15
        const val PAY_TARGET = 16
        const val FORCE_UPDATE = 17
        const val TRASH_ERROR_DIALOG = 18
    }
}
