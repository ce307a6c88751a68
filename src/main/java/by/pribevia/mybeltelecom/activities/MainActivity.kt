/*
 * Hosts the app's main screen. It chooses a starting fragment from the guest state, then routes
 * each incoming intent (push taps, widget taps, payment and contract extras, language change) to a
 * fragment, a browser tab or ContractDetailsActivity. `isGuest` is settled before `initMenu` and
 * `fragmentTransition` run, because both depend on it. The `UserStorage` singleton supplies user
 * data, survey, stock and permission flags to most methods. `onResume` registers for EventBus and
 * may offer the survey; `onPause` unregisters. A cancelled survey sets `skipSurveyOffer` in
 * `onActivityResult`, which runs before the next `onResume` and so suppresses exactly one offer.
 */
package by.pribevia.mybeltelecom.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.data.eventbus.EventEmailConfirmed
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.fragments.main.ContractsFragment
import by.pribevia.mybeltelecom.fragments.main.news.NewsFragment
import by.pribevia.mybeltelecom.fragments.main.profile.ProfileFragment
import by.pribevia.mybeltelecom.fragments.main.settings.SettingsFragment
import by.pribevia.mybeltelecom.fragments.main.statistics.email.StatisticsEmailFragment
import by.pribevia.mybeltelecom.fragments.main.support.SupportFragment
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.localeManager
import by.pribevia.mybeltelecom.rest.RestFactory.CallbackResponse
import by.pribevia.mybeltelecom.rest.models.Contract
import by.pribevia.mybeltelecom.rest.models.NewsItem
import by.pribevia.mybeltelecom.rest.models.Stock
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.rest.models.requests.UserLang
import by.pribevia.mybeltelecom.rest.models.response.ContractDetailsResponse
import by.pribevia.mybeltelecom.utils.Utils
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging
import com.nostra13.universalimageloader.core.ImageLoader
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {
    companion object {
        val TAG = MainActivity::class.java.simpleName
        private const val TOPIC_PUSH_CLICK = "topic_push_click"
        /**
         * Request code for SurveyActivity; `onActivityResult` uses it to tell the survey's result
         * apart from the other results it handles.
         */
        private const val SURVEY = 18
    }

    /**
     * Bound to the fragment container in onCreate, so it is null before then; only this class can
     * assign it.
     */
    var activityRootView: FrameLayout? = null
        private set

    /**
     * Set by a cancelled survey result and cleared again at the end of the next onResume, so it
     * suppresses exactly one survey offer.
     */
    private var skipSurveyOffer = false

    override fun initViews() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A missing extra means guest, but stored user data always wins: with no "guest" extra and
        // a saved user, isGuest ends up false.
        isGuest = intent.getBooleanExtra("guest", true)
        if (UserStorage.getInstance(this)!!.userData != null && isGuest) {
            isGuest = false
        }
        activityRootView = findViewById(by.pribevia.my.R.id.container)
        initToolbar()
        initMenu()
        Utils.hideKeyboard(this)
        Utils.updateWidgetsNews(this)
        fragmentTransition(intent)
        checkStock()
        subscribeForTopics()
        // Runs the write-us session check 5000 ms later on the main thread, and only if the
        // activity is still alive, because by then it may be finishing or destroyed.
        Handler().postDelayed({
            if (!isFinishing && !isDestroyed) {
                Utils.checkSessionForWriteUs(this, supportFragmentManager)
            }
        }, 5000)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Unlike onCreate, a missing extra keeps the current state, so an intent without "guest"
        // never turns a signed-in session into a guest one. The menu is rebuilt because the state
        // may have changed.
        isGuest = intent.getBooleanExtra("guest", isGuest)
        if (UserStorage.getInstance(this)!!.userData != null && isGuest) {
            isGuest = false
        }
        initMenu()
        fragmentTransition(intent)
    }

    override fun onResume() {
        super.onResume()
        // The guard keeps a second register call from happening on a repeated resume, since
        // EventBus refuses to register the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this@MainActivity)) {
            EventBus.getDefault().register(this@MainActivity)
        }
        // The survey dialog is offered on every resume while userData still holds a survey, except
        // the resume right after the survey screen was cancelled. A null
        // result declines it on the server; any other result opens SurveyActivity.
        if (!isGuest && !skipSurveyOffer) {
            if (UserStorage.getInstance()?.userData != null && UserStorage.getInstance()?.userData?.survey != null) {
                InfoFragmentDialog
                        .newInstance(getStringForLayoutByKey("survey_title"), true)
                        .setOnResultListener(object : BaseFragmentDialog.ResultListener<Any?> {
                            override fun onResult(data: Any?) {
                                if (data == null) {
                                    declineSurvey()
                                } else {
                                    startActivityForResult(Intent(this@MainActivity, SurveyActivity::class.java), SURVEY)
                                }
                            }
                        })
                        .show(supportFragmentManager)
            }
        }
        // Reset after the check so that only the resume directly following a cancelled survey is
        // skipped.
        skipSurveyOffer = false
    }

    override fun onPause() {
        super.onPause()
        // While unregistered, a sticky EventEmailConfirmed is held by EventBus and delivered on
        // the next register in onResume.
        EventBus.getDefault().unregister(this@MainActivity)
    }

    override fun onBackPressed() {
        // A listener that reports it cannot go back consumes the press entirely, before the drawer
        // or back stack are touched.
        if (backPressedListener != null) {
            if (backPressedListener?.isBackCanBePressed() == false) {
                return
            }
        }
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        val entryAt = supportFragmentManager.getBackStackEntryAt(backStackEntryCount - 1)
        val name = entryAt.name
        // The statistics-email screen must save its state and navigate itself, so it gets
        // saveToPrefsAndBack instead of the default pop.
        if (name == "StatisticsEmailFragment") {
            val fragment = supportFragmentManager.findFragmentByTag(name)
            (fragment as StatisticsEmailFragment?)!!.saveToPrefsAndBack()
            return
        }
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else {
            // With one entry or none left, the activity finishes instead of popping the last
            // fragment and leaving an empty container.
            if (supportFragmentManager.backStackEntryCount <= 1) {
                finish()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SURVEY) {
            // A cancel both skips the next resume offer and declines on the server. Any other
            // result clears the survey locally, so onResume stops offering it.
            if (resultCode == Activity.RESULT_CANCELED) {
                skipSurveyOffer = true
                declineSurvey()
            } else {
                UserStorage.getInstance()?.userData!!.survey = null
            }
        }
        // After a successful registration the activity switches to signed-in mode. Passing null to
        // fragmentTransition shows only the contracts screen and ignores the old intent's extras.
        if (requestCode == REGISTRATION && resultCode == Activity.RESULT_OK) {
            isGuest = false
            initMenu()
            fragmentTransition(null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reacts only while a map fragment with a location view exists and a non-empty result
        // arrived; only the first permission's result is checked.
        if (mapFragment != null && mapFragment.userLocation != null && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                when (requestCode) {
                    Utils.REQUEST_CODE_SET_LOCATION -> mapFragment.checkPermissionToShowLocation()
                    Utils.REQUEST_CODE_CREATE_ROUTE -> mapFragment.openCreateRoute()
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A denial with no rationale to show means "don't ask again" was chosen. The
                    // flag is saved and both the location button and the route cell are hidden.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        UserStorage.getInstance(this)!!.setPermissionNeverAskAgain(true)
                        mapFragment.userLocation.visibility = View.GONE
                        mapFragment.hideCreateRouteCell()
                    } else if (UserStorage.getInstance(this)!!.permissionStateNeverAskAgain) {
                        UserStorage.getInstance(this)!!.setPermissionNeverAskAgain(true)
                        mapFragment.userLocation.visibility = View.GONE
                        mapFragment.hideCreateRouteCell()
                    } else {
                        UserStorage.getInstance(this)!!.setPermissionNeverAskAgain(false)
                        mapFragment.userLocation.visibility = View.VISIBLE
                    }
                } else {
                    mapFragment.userLocation.visibility = View.VISIBLE
                    mapFragment.showCreateRouteCell()
                }
            } else {
                mapFragment.userLocation.visibility = View.VISIBLE
                mapFragment.showCreateRouteCell()
            }
        }
    }

    override fun openChatByPush(pushMessage: String?) {
        if (pushMessage.isNullOrEmpty()) {
            return
        }
        // Example: `{"ticket_id":"42","x":"y"}` becomes `ticket_id:42,x:y`, then splits into two
        // pairs. The ticket_id pair splits on ':' to give 42. A message without ticket_id returns
        // silently.
        val message = pushMessage.replace("[\"{}]".toRegex(), "")
        val array = message.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val ticketIdStr = array.firstOrNull { it.startsWith("ticket_id") } ?: return
        val ticketId = ticketIdStr.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // A non-numeric id throws here; when called from fragmentTransition, its try block catches
        // it.
        val chatId = Integer.parseInt(ticketId[1])
        replaceFragment(by.pribevia.my.R.id.container, SupportFragment.newInstance(chatId), true)
    }

    private fun fragmentTransition(intent: Intent?) {
        // The base screen is placed first, so every later replaceFragment stacks on top of it in
        // the back stack. Signed-in users also get the rate-app check here.
        val fragment = if (isGuest) {
            NewsFragment.newInstance()
        } else {
            Utils.checkSessionForRateApp(this@MainActivity, supportFragmentManager)
            ContractsFragment()
        }
        replaceFragment(by.pribevia.my.R.id.container, fragment, true)
        // A null intent, as after registration, stops after the base screen.
        if (intent == null) {
            return
        }
        if (isTopicPush(intent)) {
            val newsFragment = NewsFragment.newInstance()
            replaceFragment(by.pribevia.my.R.id.container, newsFragment, true)
        }
        if (intent.hasExtra("EXTRA_RATE")) {
            Utils.checkSessionForRateApp(this@MainActivity, supportFragmentManager)
        }
        if (intent.hasExtra("type")) {
            val type = intent.getStringExtra("type")
            // These three push types open the item by its "id" extra in a browser tab; the rest of
            // the method still runs.
            if ("news".equals(type, ignoreCase = true)
                    || "promo".equals(type, ignoreCase = true)
                    || "maintenance".equals(type, ignoreCase = true)) {
                Utils.showNewsInChromeTab(context, intent.getStringExtra("id"))
            }

            try {
                // A ticket answer opens its chat and returns early, skipping the contract, payment
                // and language handling below. Other types open a chat only when TYPE_CHAT_ID is
                // non-zero, with 0 meaning absent.
                if ("ticket_answers".equals(type, ignoreCase = true)) {
                    openChatByPush(intent.getStringExtra("instance"))
                    return
                } else {
                    val ticketId = intent.getIntExtra("TYPE_CHAT_ID", 0)
                    if (ticketId != 0) {
                        replaceFragment(by.pribevia.my.R.id.container, SupportFragment.newInstance(ticketId), true)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Read before the chain below. Only the first matching branch runs, in this order:
        // NEWS_SCREEN, CONTRACTS, NEED_CHOOSE_FRAGMENT, stored CCTV contract id, widget contract.
        val contractIdFromDialogAdd = UserStorage.getInstance(this)!!.getContractIdAddedCctv()
        if (intent.hasExtra("NEWS_SCREEN")) {
            val fragmentContracts = NewsFragment.newInstance()
            replaceFragment(by.pribevia.my.R.id.container, fragmentContracts, true)
            val item = intent.getSerializableExtra("NEWS_SCREEN") as NewsItem
            Utils.showNewsInChromeTab(context, item.id)
        } else if (intent.hasExtra("CONTRACTS")) {
            val contract = intent.getSerializableExtra("CONTRACTS") as Contract
            // Details are fetched first and parked in ContractContainer, which the started
            // ContractDetailsActivity receives instead of an intent extra.
            enqueue(client.getContractDetails(contract.id), object : CallbackResponse<ContractDetailsResponse>() {
                public override fun result(data: ContractDetailsResponse) {
                    cancelDialog()
                    ContractDetailsActivity.ContractContainer.getInstance(data.contract)
                    val intent = Intent(this@MainActivity, ContractDetailsActivity::class.java)
                    // A phone-metal contract gets BILL when the details list bill phones and INFO
                    // when they don't; any other contract gets neither extra.
                    if (contract.isPhoneMetal && (data.contract.billPhones != null && data.contract.billPhones!!.isNotEmpty())) {
                        intent.putExtra("BILL", true)
                    } else if (contract.isPhoneMetal) {
                        intent.putExtra("INFO", true)
                    }
                    startActivityForResult(intent, ContractsFragment.CONTRACT_DETAILS)
                }
            })

        } else if (intent.hasExtra(NEED_CHOOSE_FRAGMENT)) {
            val type = intent.getIntExtra(NEED_CHOOSE_FRAGMENT, 0)
            // The payment id arrives as a string. If it doesn't parse, for example "abc", panId
            // stays 0 and chooseFragment still runs.
            if (intent.hasExtra("TYPE_PAYMENT_ID") && intent.hasExtra("TYPE_PAYMENT_NAME")) {
                val paymentTypeId = intent.getStringExtra("TYPE_PAYMENT_ID")
                val paymentTypeName = intent.getStringExtra("TYPE_PAYMENT_NAME")
                val pan = intent.getStringExtra("TYPE_PAYMENT_NUMBER")
                var panId = 0
                try {
                    panId = Integer.parseInt(paymentTypeId)
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }

                chooseFragment(type, panId, paymentTypeName, pan)
            } else {
                chooseFragment(type, 0, null, null)
            }
        } else if (contractIdFromDialogAdd != null && !contractIdFromDialogAdd.isEmpty()) {
            enqueue(client.getContractDetails(contractIdFromDialogAdd), object : CallbackResponse<ContractDetailsResponse>() {
                public override fun result(data: ContractDetailsResponse) {
                    cancelDialog()
                    ContractDetailsActivity.ContractContainer.getInstance(data.contract)
                    val intent = Intent(this@MainActivity, ContractDetailsActivity::class.java)
                    startActivityForResult(intent, ContractsFragment.CONTRACT_DETAILS)
                }
            })

            // Cleared right after the request is queued, not in the callback, so the stored id is
            // consumed once even if the request fails.
            UserStorage.getInstance(this)!!.setContractIdAddedCctv("")
        } else if (intent.hasExtra("EXTRA_WIDGET_ID_CONTRACT")) {
            val contractId = intent.getStringExtra("EXTRA_WIDGET_ID_CONTRACT")
            val isPhone = intent.getBooleanExtra("EXTRA_WIDGET_IS_PHONE_ONLY", false)
            enqueue(client.getContractDetails(contractId), object : CallbackResponse<ContractDetailsResponse>() {
                public override fun result(data: ContractDetailsResponse) {
                    cancelDialog()
                    ContractDetailsActivity.ContractContainer.getInstance(data.contract)
                    val intent = Intent(this@MainActivity, ContractDetailsActivity::class.java)
                    // Same BILL/INFO rule as the CONTRACTS branch, but driven by the widget's
                    // phone-only flag instead of the contract.
                    if (isPhone && (data.contract.billPhones != null && data.contract.billPhones!!.isNotEmpty())) {
                        intent.putExtra("BILL", true)
                    } else if (isPhone) {
                        intent.putExtra("INFO", true)
                    }
                    startActivityForResult(intent, ContractsFragment.CONTRACT_DETAILS)
                }
            })

        }

        /*изменение языка в настройках*/
        if (intent.hasExtra("EXTRA_CHANGE_LANG")) {
            // Checked outside the chain, so a language change can follow any branch above. The new
            // language goes to the server for signed-in users only, and settings are shown on top.
            if (!isGuest) {
                getUserData()
            }
            replaceFragment(by.pribevia.my.R.id.container, SettingsFragment(), true)
        }
    }

    /**
     * отправка текущего языка пользователя на сервер
     */
    private fun getUserData() {
        // Without stored user data the id falls back to "0". Overriding the progress callback
        // keeps the request silent, and its result is ignored.
        val id = UserStorage.getInstance(this)!!.userData?.id ?: "0"
        val lang = localeManager.lang
        enqueue(client.putUserData(id, UserLang(lang)), object : CallbackResponse<User>() {

            override fun showProgressDialogCallback() {
                //do nothing
            }

            override fun result(data: User) {
                //do nothing result
            }
        })
    }

    /**
     * при клике по новости в нотификации
     */
    private fun isTopicPush(intent: Intent): Boolean {
        // True only for a non-empty action equal to TOPIC_PUSH_CLICK, ignoring case.
        return (!TextUtils.isEmpty(intent.action)
                && intent.action.equals(TOPIC_PUSH_CLICK, ignoreCase = true))

    }

    private fun checkStock() {
        // A null stored flag counts as not shown, so the stock is requested until one has actually
        // been displayed. The progress dialog is suppressed below.
        if (!isGuest && UserStorage.getInstance()!!.getStockShowed() != true && UserStorage.getInstance(this)!!.userData != null) {
            enqueue(client.getStock(), object : CallbackResponse<Stock>() {
                public override fun result(data: Stock) {
                    if (data != null && data.item != null) {
                        showShockView(data.item)
                        // Marked only after a stock item was shown, so an empty response leaves
                        // the offer pending for the next start.
                        UserStorage.getInstance()?.setStockShowed()
                    }
                }

                public override fun showProgressDialogCallback() {
                    //do nothing progress dialog
                }
            })

        }
    }

    private fun showShockView(item: NewsItem) {
        // A 5000 ms snackbar is reused as a container. Its own text is hidden, and a news item
        // layout is inserted at index 0 to show the stock.
        val snackbar = Snackbar.make(findViewById(R.id.activity_root_view), "", 5000)
        val snackbarLayout = snackbar.view as Snackbar.SnackbarLayout
        snackbarLayout.setBackgroundColor(Color.WHITE)
        val textView = snackbarLayout.findViewById<View>(R.id.snackbar_text)
        textView.visibility = View.INVISIBLE

        val inflater = LayoutInflater.from(this)
        val sbView = inflater.inflate(R.layout.item_news, null)
        val cell = sbView.findViewById<View>(R.id.cell)
        val action = sbView.findViewById<View>(R.id.action)
        val line = sbView.findViewById<View>(R.id.line)
        line.visibility = View.GONE
        val label = sbView.findViewById<TextView>(R.id.label)
        val content = sbView.findViewById<TextView>(R.id.content)
        val subText = sbView.findViewById<TextView>(R.id.subText)
        val image = sbView.findViewById<ImageView>(R.id.image)
        label.text = item.title
        content.text = item.shortContent
        if (item.images != null && item.images.size > 0) {
            // Only the first image is loaded; with no images the view keeps its layout default.
            ImageLoader.getInstance().displayImage(item.images[0].src, image)
        }
        subText.text = item.createdAt

        // Tapping the card dismisses the snackbar before opening the news item, so it doesn't
        // linger over the browser tab.
        cell.setOnClickListener {
            snackbar.dismiss()
            Utils.showNewsInChromeTab(context, item.id)
        }

        // The action marker appears only for items that carry a stock id.
        action.visibility = if (item.stockId != null) View.VISIBLE else View.GONE

        snackbarLayout.addView(sbView, 0)
        snackbar.show()
    }

    /**
     * подписка на общий канал, и на публичные, только после логина
     */
    private fun subscribeForTopics() {
        // A signed-in user with news pushes disabled subscribes to nothing. Guests, and signed-in
        // users without loaded data, get only the localized news topic.
        if (!isGuest) {
            if (UserStorage.getInstance(this)!!.userData != null) {
                if (!UserStorage.getInstance(this)!!.userData!!.getIsNewsPushEnabled()) {
                    return
                }
            }

            FirebaseMessaging.getInstance().subscribeToTopic("news." + localData!!.getLocalization())

            if (UserStorage.getInstance(this)!!.userData != null) {
                // Each public channel from the user data becomes its own topic subscription; a
                // null list adds none.
                val topics = UserStorage.getInstance()?.userData?.public_channels
                topics?.let {
                    topics.forEach {
                        FirebaseMessaging.getInstance().subscribeToTopic(it)
                    }
                }
            }
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("news." + localData!!.getLocalization())
        }
    }

    /**
     * отказ от опроса на сервере
     */
    private fun declineSurvey() {
        // With no pending survey nothing is sent. The local survey is cleared only after the
        // server confirms the decline.
        val survey = UserStorage.getInstance()?.userData?.survey ?: return
        enqueue(client.declineSurvey(UserStorage.getInstance()?.userData!!.survey!!.id), object : CallbackResponse<ResponseBody>() {

            override fun result(data: ResponseBody) {
                this@MainActivity.cancelProgressDialog()
                UserStorage.getInstance()?.userData?.survey = null
            }
        })
    }

    /**
     * Sticky delivery lets a confirmation posted while paused still arrive once onResume registers
     * again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventEmailConfirmed?) {
        val message = getStringForLayoutByKey("email_confirmed")
        showSnackbar(message)
        // Locally sets the user's email again and marks it verified with 1, so screens reflect
        // the confirmation without reloading the user.
        UserStorage.getInstance()?.userData!!.setEmail(UserStorage.getInstance()?.userData!!.email).setIsEmailVerified(1)
        // Only the visible container fragment is refreshed, and only if it is one of the two
        // screens that display the email state.
        val fragment = supportFragmentManager.findFragmentById(by.pribevia.my.R.id.container)
        if (fragment is StatisticsEmailFragment) {
            fragment.setOrUpdateData()
        } else if (fragment is ProfileFragment) {
            fragment.applyDataForUser()
        }
        // The sticky event is removed so the same confirmation isn't redelivered on every later
        // resume.
        if (event != null) EventBus.getDefault().removeStickyEvent(event)
    }
}
