/*
 * Defines an abstract base activity that the app's screens extend for common setup, the navigation
 * drawer, feedback messages and push-driven notices. onCreate pins the font scale and adjusts the
 * status bar, while attachBaseContext applies the app's locale before any resources are read.
 * Subclasses must call initToolbar before initMenu, because the drawer toggle is built around the
 * toolbar and the menu depends on isGuest. Drawer items are routed through
 * onNavigationItemSelected to chooseFragment, or to MainActivity when another activity is showing.
 * While the activity is started it is registered on the default EventBus, and each
 * NotificationEvent becomes a snackbar or a chat-aware action.
 */
package by.pribevia.mybeltelecom.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import by.pribevia.mybeltelecom.App
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.data.eventbus.NotificationEvent
import by.pribevia.mybeltelecom.fragments.FragmentUtils
import by.pribevia.mybeltelecom.fragments.add_service.AddServiceFragment
import by.pribevia.mybeltelecom.fragments.main.ContractsFragment
import by.pribevia.mybeltelecom.fragments.main.MapFragment
import by.pribevia.mybeltelecom.fragments.main.news.NewsFragment
import by.pribevia.mybeltelecom.fragments.main.payments.PaymentFragment
import by.pribevia.mybeltelecom.fragments.main.profile.ProfileFragment
import by.pribevia.mybeltelecom.fragments.main.settings.SettingsFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.StatisticsFragment
import by.pribevia.mybeltelecom.fragments.main.support.SupportChatFragment
import by.pribevia.mybeltelecom.fragments.main.support.SupportFragment
import by.pribevia.mybeltelecom.fragments.main.tariffs.TariffsFragment
import by.pribevia.mybeltelecom.rest.ApiClient
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.ui.BackPressedListener
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.utils.extentions.changeStatusBar

import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call

/**
 * Subclasses supply the drawer's item handling through the OnNavigationItemSelectedListener it
 * implements, and must provide initViews and openChatByPush.
 */
abstract class BaseActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Returns the activity itself, so the subtype checks in onMessageEvent look at the concrete
     * activity class.
     */
    protected val context: Context
        get() = this
    /**
     * Assigned only by initToolbar; reading it earlier, which includes calling initMenu or the
     * title colour helpers first, throws because it is lateinit.
     */
    lateinit var toolbar: Toolbar
        protected set
    /**
     * Stays null until initMenu runs, so every toggle helper checks it before use.
     */
    var toggle: ActionBarDrawerToggle? = null
        protected set
    /**
     * Holds at most one dialog: it is set by showProgressDialog and cleared only by
     * cancelProgressDialog, which lets a later show create a new one.
     */
    protected var progressDialog: ProgressDialog? = null

    /**
     * Assigned in initMenu, which also fills it with the chosen menu.
     */
    lateinit var navigationView: NavigationView
        protected set
    protected lateinit var drawer: DrawerLayout
    /**
     * Chooses between the registered and unregistered drawer menus, so it must be set before
     * initMenu is called.
     */
    protected var isGuest: Boolean = false
    var backPressedListener: BackPressedListener? = null
    /**
     * Set only when the map item is chosen in chooseFragment; reading it before that throws.
     */
    protected lateinit var mapFragment: MapFragment
    /**
     * Cached by initStatisticScreen, so the statistics screen is built only once per activity
     * instance.
     */
    protected var statisticsFragment: StatisticsFragment? = null

    /**
     * Read from the RestFactory singleton on each access rather than stored.
     */
    val client: ApiClient
        get() = RestFactory.getInstance().client

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate and before any subclass inflates views, so layouts are
        // measured with the fixed font scale.
        setUpConfig()
        setMiuiStatusBarDarkMode(this, true)
        changeStatusBar(this)
    }

    override fun attachBaseContext(newBase: Context) {
        // Falls back to the unchanged context when App.localeManager is null or returns null.
        val context = App.localeManager?.updateResources(newBase)
        super.attachBaseContext(context ?: newBase)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps an open dialog from outliving the activity's window.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // The check makes a repeated onStart harmless, since registering twice on EventBus throws;
        // onStop undoes it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        Utils.hideKeyboard(this)
    }

    override fun onStop() {
        super.onStop()
        Utils.hideKeyboard(this)
        // Pairs with the registration in onStart, so events are delivered only while the activity
        // is started.
        EventBus.getDefault().unregister(this)
    }


    /**
     * Requires a view with id toolbarInclude in the subclass layout and turns on the up arrow
     * right away.
     */
    protected fun initToolbar() {
        toolbar = findViewById(R.id.toolbarInclude)
        setSupportActionBar(toolbar)
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowHomeEnabled(true)
        }

        // Toolbar navigation clicks act as a back press, and any exception from it is printed
        // rather than thrown.
        toolbar.setNavigationOnClickListener {
            try {
                onBackPressed()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        toolbar.setPadding(2, 2, 2, 2)
    }

    fun setTitleColorWhite() {
        toolbar.setTitleTextColor(Color.WHITE)
    }

    fun setTitleColorBlack() {
        toolbar.setTitleTextColor(Color.BLACK)
    }


    // Ignores the system font scale
    private fun setUpConfig() {
        val config = resources.configuration
        config.fontScale = 1f
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = config.fontScale * metrics.density
        baseContext.resources.updateConfiguration(config, metrics)
    }

    /**
     * The null check skips the call when a dialog is already held; the dialog itself is created on
     * the UI thread, so this can be called from a background callback.
     */
    fun showProgressDialog() {
        if (progressDialog == null) {
            runOnUiThread {
                try {
                    // A finishing activity can no longer host a window, so no dialog is created
                    // then.
                    if (!isFinishing) {
                        // The dialog is indeterminate and cannot be cancelled by the user, and its
                        // text is the localized "loading" string.
                        progressDialog = ProgressDialog.show(this@BaseActivity, "", getStringForLayoutByKey("loading"), true, false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Same as the overload without arguments, but it also skips destroyed activities and lets the
     * caller decide whether back can cancel the dialog.
     */
    fun showProgressDialog(cancelable: Boolean) {
        if (progressDialog == null) {
            runOnUiThread {
                try {
                    if (!isFinishing && !isDestroyed) {
                        progressDialog = ProgressDialog.show(this@BaseActivity, "", getStringForLayoutByKey("loading"), true, cancelable)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Clearing the field after cancel lets the next showProgressDialog create a fresh dialog;
     * calling this with no dialog does nothing.
     */
    fun cancelProgressDialog() {
        runOnUiThread {
            try {
                if (progressDialog != null) {
                    progressDialog!!.cancel()
                    progressDialog = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun showToastMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun showToastMessageCenter(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Takes a string resource id, not a literal number.
     */
    fun showToastMessage(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Takes a string resource id; if the layout has no activity_root_view, nothing is shown.
     */
    fun showSnackbar(message: Int) {
        val baseActivityView = findViewById<View>(R.id.activity_root_view)
        if (baseActivityView != null) {
            val snackBar = Snackbar.make(baseActivityView, message, Snackbar.LENGTH_SHORT)
            snackBar.show()
        }
    }

    /**
     * Inner class, so each click calls openChatByPush on the activity that created the snackbar,
     * passing the stored instance.
     */
    inner class ActionListener(private val instance: String) : View.OnClickListener {
        override fun onClick(v: View) {
            openChatByPush(instance)
        }
    }

    fun showSnackbar(message: String?, listener: View.OnClickListener) {
        // Null or empty messages, and any message starting with "Invalid", are dropped with no
        // snackbar shown.
        if (TextUtils.isEmpty(message))
            return
        if (message!!.startsWith("Invalid"))
            return
        val baseActivityView = findViewById<View>(R.id.activity_root_view)
        if (baseActivityView != null) {
            val snackBar = Snackbar.make(baseActivityView, message, BaseTransientBottomBar.LENGTH_LONG)
            snackBar.view.setBackgroundColor(resources.getColor(R.color.blueText))
            val textView = snackBar.view.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(textView.resources.getColor(R.color.white))
            // Sets the size in pixels from the _14sp dimension, so the text follows that resource
            // and not the default snackbar size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.resources.getDimension(R.dimen._14sp))
            textView.maxLines = 8
            snackBar.setActionTextColor(resources.getColor(R.color.white))
            // The action button reads the localized "wot_now" string, and tapping it runs the
            // given listener.
            snackBar.setAction(getStringForLayoutByKey("wot_now"), listener)
            snackBar.show()
        }
    }

    @JvmOverloads
    fun showSnackbar(message: String?, callback: Snackbar.Callback? = null) {
        if (TextUtils.isEmpty(message))
            return
        if (message!!.startsWith("Invalid"))
            return
        val baseActivityView = findViewById<View>(R.id.activity_root_view)
        if (baseActivityView != null) {
            val snackBar = Snackbar.make(baseActivityView, message, BaseTransientBottomBar.LENGTH_LONG)
            snackBar.view.setBackgroundColor(resources.getColor(R.color.blueText))
            if (callback != null) {
                snackBar.setCallback(callback)
            }
            val textView = snackBar.view.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(textView.resources.getColor(R.color.white))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.resources.getDimension(R.dimen._14sp))
            textView.maxLines = 8
            snackBar.show()
        }
    }

    /**
     * A null call is ignored, with no callback run; otherwise RestFactory.enqueue gets this
     * activity as the host, along with the false flag.
     */
    fun <T> enqueue(call: Call<T>?, result: RestFactory.CallbackResponse<T>) {
        if (call != null) {
            RestFactory.enqueue(call, result, this, false)
        }
    }

    fun simpleReplaceFragment(container: Int, fragment: Fragment, addToBackStack: Boolean) {
        FragmentUtils.simpleReplaceFragment(container, fragment, supportFragmentManager, addToBackStack)
    }

    fun replaceFragment(container: Int, fragment: Fragment, addToBackStack: Boolean) {
        FragmentUtils.replaceFragment(container, fragment, supportFragmentManager, addToBackStack)
    }

    /**
     * The three string getters delegate to localData, the single source of the app's localized
     * text, keyed by strings such as "loading".
     */
    fun getStringForLayoutByKey(key: String): String {
        return localData.getStringForLayoutByKey(key)
    }

    fun getStringForBillStatus(key: String): String {
        return localData.getStringForBillStatus(key)
    }

    fun getStringForBillData(key: String): String {
        return localData.getStringForBillData(key)
    }

    /**
     * Applies the drawable as the action bar up indicator when there is an action bar, and returns
     * the same drawable instance either way.
     */
    protected fun changeBackButtonImage(res: Int): Drawable {
        val upArrow = resources.getDrawable(res)
        val supportActionBar = supportActionBar
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        return upArrow
    }


    protected abstract fun initViews()

    protected abstract fun openChatByPush(instance: String?)

    /**
     * Called on the main thread, so the fragment lookups and snackbars here are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NotificationEvent) {
        // With an empty title only the body is shown; with title "Reply" and body "Done" the
        // message is "Reply\nDone".
        val message: String? = if (TextUtils.isEmpty(event.title)) event.body else event.title + "\n" + event.body
        // Only "ticket_answers" events enter this branch, and only in MainActivity or
        // ContractDetailsActivity.
        if (event.type == "ticket_answers" && (this.context is MainActivity || this.context is ContractDetailsActivity)) {
            // Reads whatever fragment is currently in the main container to decide how the notice
            // is shown.
            val fragment = supportFragmentManager.findFragmentById(by.pribevia.my.R.id.container)
            // When the chat itself is open, no snackbar is shown.
            if (fragment is SupportChatFragment)
                return
            if (fragment !is SupportFragment) {
                if (event.instance != null)
                    // With an instance present, the snackbar gets an action that opens that chat;
                    // without one it is plain.
                    showSnackbar(message, ActionListener(event.instance ?: ""))
                else
                    showSnackbar(message)
                return
            }
            // When the support list is open, it is told about the answer and then execution falls
            // through to the plain snackbar below.
            fragment.page1.getActiveByPushIfUserHere()
        }
        // Every event that does not return above, any other type included, ends here as a plain
        // snackbar.
        showSnackbar(message)

    }

    /**
     * Despite its name it turns the drawer indicator back on, so the toolbar shows the menu icon
     * again.
     */
    fun hideToggleBackButton() {
        if (toggle != null) {
            toggle!!.setDrawerIndicatorEnabled(true)
        }
    }

    /**
     * Turning the indicator off makes the toggle show the up arrow, and the listener makes that
     * arrow act as back; both steps do nothing before initMenu.
     */
    fun showToggleBackButtonAndHandle() {
        if (toggle != null) {
            toggle!!.isDrawerIndicatorEnabled = false
        }
        if (toggle != null) {
            toggle!!.setToolbarNavigationClickListener {
                try {
                    onBackPressed()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun hideBackButton() {
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false)
            supportActionBar.setDisplayShowHomeEnabled(false)
        }
    }

    fun showBackButton() {
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Hides the soft keyboard when a touch ends outside the focused EditText, except for the
     * messageEdit field, which keeps it open.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        try {
            val focusedView = currentFocus
            // The event is dispatched first so views handle it normally, and the focus captured
            // before dispatch decides whether to check the keyboard.
            val result = super.dispatchTouchEvent(event)
            if (null != focusedView && by.pribevia.my.R.id.messageEdit == focusedView.id) {
                return result
            }
            if (focusedView is EditText) {
                val focus = currentFocus
                val scrcoords = IntArray(2)
                if (focus != null) {
                    focus.getLocationOnScreen(scrcoords)
                    // Converts the raw screen point into the focused view's parent coordinates.
                    // For example, a view at screen x 100 with left 20 and a tap at rawX 50 gives
                    // x = -30, which is left of 20, so it counts as outside.
                    val x = event.rawX + focus.getLeft() - scrcoords[0]
                    val y = event.rawY + focus.getTop() - scrcoords[1]
                    // Only ACTION_UP is checked, so a drag that ends inside the field keeps the
                    // keyboard open.
                    if (event.action == MotionEvent.ACTION_UP && (x < focus.left || x >= focus.right || y < focus.top || y > focus.bottom)) {
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        if (this.window.currentFocus != null) {
                            imm.hideSoftInputFromWindow(this.window.currentFocus!!.windowToken, 0)
                        }
                    }
                }
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
            // When dispatch throws, the event is reported as consumed rather than passed on.
            return true
        }

    }

    /**
     * Needs toolbar and isGuest to be set already, and a layout with drawer_layout and nav_view.
     */
    protected fun initMenu() {
        drawer = findViewById(R.id.drawer_layout)
        toggle = object : ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                // Keeps the sliding drawer drawn above the content while it moves.
                drawer.bringChildToFront(drawerView)
                drawer.requestLayout()
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                // Opening the drawer closes the keyboard so it does not cover the menu.
                Utils.hideKeyboardFrom(context, drawerView)
            }
        }
        drawer.addDrawerListener(toggle!!)
        if (toggle != null) {
            toggle!!.syncState()
        }

        navigationView = findViewById(R.id.nav_view)
        // Clearing first lets a repeated call replace the menu instead of appending a second copy.
        navigationView.menu.clear()

        var menu = if (!isGuest) R.menu.navigation_reg_menu else R.menu.navigation_unreg_menu
        try{
            // Without Google Play services the map-free menu variant is used; if the check throws,
            // the map variant is kept.
            if (!Utils.isGooglePlayServicesAvailable(this)) {
                menu = if (!isGuest) R.menu.navigation_reg_menu_without_map else R.menu.navigation_unreg_menu_without_map
            }
        }catch (e: Exception){
            // keeps the menu with the map
        }


        navigationView.inflateMenu(menu)
        // A null tint list shows the menu icons in their own colours.
        navigationView.itemIconTintList = null
        navigationView.setNavigationItemSelectedListener(this)
        try {
            val headerLayout = navigationView.getHeaderView(0)
            if (headerLayout != null) {
                val nameOfHeader = headerLayout.findViewById<TextView>(R.id.nameOfHeader)
                if (nameOfHeader != null) {
                    nameOfHeader.text = localData.getStringForLayoutByKey("ios.app_name")
                    nameOfHeader.typeface = Typeface.createFromAsset(assets, "prg76__c.ttf")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Must follow inflateMenu, because it relabels the items that were just inflated.
        applyLanguageForMenu()
    }

    /**
     * The drawer is closed and true returned in both branches, so the tapped item is shown as
     * selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (this is MainActivity) {
            // Passes id 0 and null name, so a payments tap always opens the general payments
            // screen.
            chooseFragment(item.itemId, 0, null, null)
        } else {
            val intentMain = Intent(this, MainActivity::class.java)
            // Other activities hand the item id to MainActivity through this extra instead of
            // showing the fragment themselves.
            intentMain.putExtra(NEED_CHOOSE_FRAGMENT, item.itemId)
            startActivity(intentMain)
        }
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Replaces the titles from the menu XML with localized strings; items not listed here keep
     * their XML titles.
     */
    private fun applyLanguageForMenu() {
        for (i in 0 until navigationView.menu.size()) {
            val item = navigationView.menu.getItem(i)
            when (item.itemId) {
                R.id.phone_support -> item.title = getStringForLayoutByKey("help")
                R.id.statistics -> item.title = getStringForLayoutByKey("statistic")
                R.id.settings -> item.title = getStringForLayoutByKey("setings")
                R.id.account -> item.title = getStringForLayoutByKey("android.my_account")
                R.id.tariffs -> item.title = getStringForLayoutByKey("ios.menu_tariff")
                R.id.registration -> item.title = getStringForLayoutByKey("ios.tabbar_login")
                R.id.payments -> item.title = getStringForLayoutByKey("ios.tabbar_payment")
                R.id.profile -> item.title = getStringForLayoutByKey("ios.profile_menu")
                R.id.add_service -> item.title = getStringForLayoutByKey("ios.menu_add_service")
                R.id.support -> item.title = getStringForLayoutByKey("ios.other_support")
                R.id.news -> item.title = getStringForLayoutByKey("ios.tabbar_news")
                R.id.map -> item.title = getStringForLayoutByKey("ios.menu_map")
            }
        }
    }

    /**
     * Each item swaps the main container's fragment and adds it to the back stack; registration
     * and phone support start activities instead, and unknown ids do nothing.
     */
    protected fun chooseFragment(itemId: Int, id: Int, name: String?, number: String?) {
        when (itemId) {
            R.id.account -> {
                val contractsFragment = ContractsFragment.newInstance()
                replaceFragment(by.pribevia.my.R.id.container, contractsFragment, true)
            }
            R.id.news -> {
                val newsFragment = NewsFragment.newInstance()
                replaceFragment(by.pribevia.my.R.id.container, newsFragment, true)
            }
            R.id.map -> {
                mapFragment = MapFragment.newInstance()
                replaceFragment(by.pribevia.my.R.id.container, mapFragment, true)
            }
            R.id.tariffs -> {
                val tariffsFragment = TariffsFragment.newInstance()
                replaceFragment(by.pribevia.my.R.id.container, tariffsFragment, true)
            }
            R.id.payments -> {
                // A specific payment screen needs both a nonzero id and a name, while number may
                // be null; otherwise the general list opens.
                if (id != 0 && name != null) {
                    val paymentFragmentInstance = PaymentFragment.newInstance(id, name, number, true)
                    replaceFragment(by.pribevia.my.R.id.container, paymentFragmentInstance, true)
                } else {
                    val paymentsFragment = PaymentFragment.newInstance()
                    replaceFragment(by.pribevia.my.R.id.container, paymentsFragment, true)
                }
            }
            R.id.add_service -> {
                val addServiceFragment = AddServiceFragment.newInstance()
                replaceFragment(by.pribevia.my.R.id.container, addServiceFragment, true)
            }
            R.id.profile -> {
                val profileFragment = ProfileFragment.newInstance()
                replaceFragment(by.pribevia.my.R.id.container, profileFragment, true)
            }
            R.id.support -> {
                val supportFragment = SupportFragment.newInstance()
                replaceFragment(by.pribevia.my.R.id.container, supportFragment, true)
            }
            R.id.settings -> {
                val settingsFragment = SettingsFragment()
                replaceFragment(by.pribevia.my.R.id.container, settingsFragment, true)
            }
            R.id.statistics -> {
                val statisticsFragment = initStatisticScreen()
                replaceFragment(by.pribevia.my.R.id.container, statisticsFragment, true)
            }
            R.id.registration -> {
                val intent = Intent(this, LoginActivity::class.java)
                // The REGISTRATION request code lets the subclass recognise the login result.
                startActivityForResult(intent, REGISTRATION)
            }
            R.id.phone_support -> {
                val intentPhone = Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"))
                try {
                    startActivity(intentPhone)
                } catch (ex: android.content.ActivityNotFoundException) {
                    ex.printStackTrace()
                }

            }
            else -> {
            }
        }
    }

    /**
     * The first call creates the fragment and places it in the container itself; later calls
     * return the cached instance without replacing anything.
     */
    fun initStatisticScreen(): StatisticsFragment {
        if (statisticsFragment == null) {
            statisticsFragment = StatisticsFragment().newInstance()
            replaceFragment(by.pribevia.my.R.id.container, statisticsFragment!!, true)
        }
        return statisticsFragment as StatisticsFragment
    }

    companion object {

        @JvmStatic
        protected val REGISTRATION = 23
        const val TAG = "TAG_"
        const val NEED_CHOOSE_FRAGMENT = "NEED_CHOOSE_FRAGMENT"

        init {
            // Runs once when the companion is first loaded, before any activity inflates vector
            // drawables.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * Uses reflection to find a vendor LayoutParams class and a setExtraFlags method on the
         * window; where they do not exist, the exception is caught and nothing changes.
         */
        @JvmStatic
        fun setMiuiStatusBarDarkMode(activity: Activity, darkmode: Boolean) {
            val clazz = activity.window.javaClass
            try {
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field: Int
                field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams)
                val extraFlagField = clazz.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                // The flag value is also passed as the mask, so darkmode true sets that bit and
                // false clears it by writing 0 under the same mask.
                extraFlagField.invoke(activity.window, if (darkmode) field else 0, field)
            } catch (e: Exception) {
                e.message
            }
        }
    }
}
