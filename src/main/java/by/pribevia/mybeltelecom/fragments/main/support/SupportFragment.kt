/*
 * Hosts the support screen: a two-tab pager with active and closed ticket lists, a button that
 * loads ticket applications and opens a new-ticket form, and a handler for chat-closed events that
 * reloads both lists. onViewCreated calls setupViewPager, which builds both pages, hands idTicket
 * to the active page and then resets it to zero, so a later rebuild passes zero. The fragment
 * registers with EventBus in onResume and unregisters in onStop. It is the activity's back-press
 * listener only between onStart and onStop. The trigger flag, set in onCreate and cleared just
 * before the new-ticket form opens, decides whether the exit animation is suppressed.
 */
package by.pribevia.mybeltelecom.fragments.main.support

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.viewpager.widget.ViewPager
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.eventbus.CloseChatEvent
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.ApplicationTicket
import by.pribevia.mybeltelecom.ui.BackPressedListener
import by.pribevia.mybeltelecom.ui.CustomFragmentStatePagerAdapter
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener
import kotlinx.android.synthetic.main.fragment_support.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SupportFragment : BaseAnimatedFragment(), BackPressedListener {

    var adapter: CustomFragmentStatePagerAdapter? = null
    /**
     * Ticket id given through newInstance; zero means no ticket, and it is forwarded to the active
     * page only once.
     */
    var idTicket = 0

    /**
     * Assigned in setupViewPager; onMessageEvent needs them set, which holds because EventBus
     * registration happens in onResume, after onViewCreated.
     */
    lateinit var page1: SupportPage1Fragment
    lateinit var page2: SupportPage2Fragment

    override fun getTitle(): String {
        return getStringForLayoutByKey("ios.other_support")
    }

    override fun getLayoutRes(): Int = R.layout.fragment_support

    override fun isAnimatedForAllInserts(): Boolean  = true

    override fun isAnimatedForFirstInsert(): Boolean   = false

    /**
     * True from onCreate, so isDisabledAnimationForExit makes onCreateAnimation return null on
     * exit; it becomes false only when the new-ticket form is opened, so that transition gets a
     * real exit animation.
     */
    internal var trigger = false
    override fun isDisabledAnimationForExit(): Boolean = trigger

    /**
     * Always allows back, and marks the next transition as a back one so onCreateAnimation picks
     * enter_from_bottom or exit_to_top.
     */
    override fun isBackCanBePressed() : Boolean {
        isBackTransition = true
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        trigger = true
    }

    override fun initViews(view: View) {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.ic_left_menu_black)
        baseActivity.setTitleColorBlack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fetches ticket applications first; the form is opened only from the success callback,
        // after the loading dialog is cancelled.
        bt_add_ticket?.setSafeOnClickListener {
            enqueue(client.ticketApplications, object :
                RestFactory.CallbackResponse<ArrayList<ApplicationTicket>>() {
                override fun result(data: ArrayList<ApplicationTicket>) {
                    cancelDialog()
                    trigger = false
                    // A placeholder with the localized empty label is put at index 0, ahead of the
                    // fetched items, before the list is passed to the form.
                    data.add(0, ApplicationTicket(
                        getStringForLayoutByKey("ios.choose_ticket_contract_empty"))) // Добавлена пустая заявка
                    replaceFragment(NewTicketFragment.newInstance(data), true)
                }

            })
        }
        setupViewPager()
    }

    override fun onResume() {
        super.onResume()
        if (mainActivity != null) {
            // onResume runs each time the screen returns to the foreground, and EventBus refuses
            // to register the same subscriber twice, so registration is checked first.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        }
    }

    private fun setupViewPager() {
        adapter = CustomFragmentStatePagerAdapter(activity?.supportFragmentManager)
        page1 = SupportPage1Fragment.newInstance(idTicket)
        page2 = SupportPage2Fragment.newInstance()
        adapter?.addFragment(page1, getStringForLayoutByKey("mobile.tickets.active_requests"))
        adapter?.addFragment(page2, getStringForLayoutByKey("mobile.tickets.closed_requests"))

        if (viewPager != null) {
            viewPager.adapter = adapter
            // Keeps the pager out of its parent's state saving, so its page state is not restored
            // from the parent's saved state.
            viewPager.isSaveFromParentEnabled = false
            // Tab labels come from the titles passed to addFragment, so tab order matches page
            // order.
            statisticsTabs.setupWithViewPager(viewPager)


            //Listener
            viewPager.addOnPageChangeListener(ActionListener())
            viewPager.currentItem = 0

            statisticsAppBarLayout.visibility = View.VISIBLE
            viewPager.visibility = View.VISIBLE
        }
        page2.handleScrollToHideFab()
        // Cleared after the pages are built, so the id reaches only the first active page.
        idTicket = 0
    }

    /**
     * Delivered on the main thread. A snackbar appears only for status "closed", e.g. title Foo
     * gives the create-ticket label, then "Foo" in quotes, then the has-been-closed label. Both
     * pages reload for every status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CloseChatEvent) {
        if (event.status == "closed") {
            showSnackbar("${getStringForLayoutByKey("ios.create_ticket_title")} \"${event.title}\" ${getStringForLayoutByKey("mobile.has_been_closed")}")
        }
        page1.getActiveByPushIfUserHere()
        page2.getInactiveByPushIfUserHere()
    }

    override fun setInitViewStack(initViewStack: Boolean) {isInitViewStack = initViewStack}
    override fun setBackTransition(backTransition: Boolean) {isBackTransition = backTransition}
    /**
     * Marks the move as a back transition before delegating, so the animations run in the back
     * direction.
     */
    override fun moveToFragmentInBackStack (tagSCN: String?) {
        setBackTransition(true)
        super.moveToFragmentInBackStack(tagSCN)
    }

    override fun onStart() {
        super.onStart()
        baseActivity.backPressedListener = this
        baseActivity.navigationView.setCheckedItem(R.id.support)
    }

    /**
     * Pairs with onStart and onResume: after a stop and restart, the listener is set again and
     * onResume registers again.
     */
    override fun onStop() {
        super.onStop()
        baseActivity.backPressedListener = null
        EventBus.getDefault().unregister(this)
    }




    /**
     * None of its callbacks changes any state.
     */
    private inner class ActionListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            viewPager.adapter
        }
    }

    companion object {
        fun newInstance(): SupportFragment {
            return SupportFragment()
        }

        /**
         * The id reaches the active page, which opens that ticket's chat when a loaded list
         * contains a matching id.
         */
        fun newInstance(idTicket: Int): SupportFragment {
            val fragment = SupportFragment()
            fragment.idTicket = idTicket
            return fragment
        }
    }

    /**
     * Checks run in order: global switch, initial-stack insert, per-fragment switch, then
     * direction. Example: after a back press, isBackTransition is true, so an entering fragment
     * gets enter_from_bottom and the flag is reset to false.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (DISABLE_ALL_ANIMATION) return null

        // isAnimatedForFirstInsert is false here, so any insert into the initial stack is
        // unanimated and clears the flag.
        if (isInitViewStack && !isAnimatedForFirstInsert()) {
            isInitViewStack = false
            return null
        }

        if (!isAnimatedForAllInserts()) {
            isInitViewStack = false
            return null
        }

        // Loaded before the exit checks; when exit animation is disabled, the loaded animation is
        // discarded.
        val animation: Animation? = AnimationUtils.loadAnimation(activity,
                if (enter) if (isBackTransition) R.anim.enter_from_bottom else R.anim.enter_from_top
                else if (isBackTransition) R.anim.exit_to_top else R.anim.exit_to_bottom)

        // Both exit paths set isBackTransition to true, so if this fragment comes back after a
        // pop, it enters with enter_from_bottom.
        if (isDisabledAnimationForExit() && !enter) { isBackTransition = !enter; return null }
        if (!enter) { isBackTransition = !enter; return animation }
        // An enter consumes the back flag, so the next forward move animates top-to-bottom.
        isBackTransition = false

        return animation
    }
}
