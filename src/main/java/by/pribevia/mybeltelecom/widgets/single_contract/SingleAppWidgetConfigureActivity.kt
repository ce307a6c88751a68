/*
 * Lets the user pick which contract and which visual style a single-contract home-screen widget
 * shows, then stores that choice in SharedPreferences under keys tied to the widget id. On start
 * the activity reads the widget id and fetches contracts page by page, appending later pages to
 * the same list adapter. It preselects the first contract so that saving without a tap still has
 * data. Tapping a contract or a skin cell overwrites the held selection, and the add button
 * persists it, redraws the widget and returns RESULT_OK. The companion helpers write, update, read
 * and delete those per-widget keys for use elsewhere.
 */
package by.pribevia.mybeltelecom.widgets.single_contract

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.BaseActivity
import by.pribevia.mybeltelecom.activities.MainActivity
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Contract
import by.pribevia.mybeltelecom.rest.models.WidgetModelData
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse
import kotlin.jvm.JvmStatic

/**
 * The configuration screen for the [SingleAppWidget] AppWidget.
 */
class SingleAppWidgetConfigureActivity : BaseActivity(), WidgetSkinAdapter.Listener,
        WidgetContractAdapter.Listener {

    /**
     * Stays INVALID_APPWIDGET_ID until read from the launch extras; every preference key written
     * on save ends with this id.
     */
    internal var mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    internal lateinit var rvWidgetSkin: RecyclerView
    internal lateinit var rvContracts: RecyclerView

    /**
     * Current selection, first filled from the first contract of page one and then replaced by
     * taps; saveWidget stores these strings as they are.
     */
    internal var idContract = ""
    internal var nameContract = ""
    internal var balanceContract = ""
    /**
     * Style is a skin grid position kept as a string, so "0" means the first cell is used when no
     * skin is tapped.
     */
    internal var style = "0"

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(Activity.RESULT_CANCELED)

        setContentView(R.layout.activity_single_app_widget_configure)


        rvWidgetSkin = findViewById(R.id.rvWidgetSkin)
        rvContracts = findViewById(R.id.rvContracts)

        // Find the widget id from the intent.
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // A missing extra falls back to INVALID_APPWIDGET_ID, which the next check treats the
            // same as no extras at all.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // RESULT_CANCELED was already set, so finishing here makes the host drop the
            // half-placed widget.
            finish()
            return
        }
        initToolbar()
        supportActionBar?.let { actionBar ->
            actionBar.title = "Настройки виджета"
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)

        }


        val adapterWidgetSkin = WidgetSkinAdapter(this,this)

        rvWidgetSkin.setHasFixedSize(true)
        // Three columns, so positions 0 to 2 fill the first row of skins.
        rvWidgetSkin.layoutManager = GridLayoutManager(this, 3)
        rvWidgetSkin.adapter = adapterWidgetSkin

        // Requests page 1; later pages are chained from this callback through loadNextPage.
        RestFactory.enqueue(RestFactory.getInstance().client.getContractsWidget(1),
                object : RestFactory.CallbackResponse<PaginationResponse<Contract>>() {
                    override fun result(result: PaginationResponse<Contract>) {
                        cancelDialog()
                        if (result.data != null && !result.data.isEmpty()) {

                            // Preselecting the first contract keeps the saved fields non-empty if
                            // the user saves without choosing.
                            val contract = result.data[0]
                            idContract = contract.id
                            // A null balance is stored as an empty string, which still counts as
                            // present when loadWidgetModelData checks for nulls.
                            balanceContract = contract.balance?.toString() ?: ""
                            nameContract = contract.defineContractName()

                            val adapterContract = WidgetContractAdapter(this@SingleAppWidgetConfigureActivity,result.data)
                            rvContracts.setHasFixedSize(true)
                            rvContracts.layoutManager = LinearLayoutManager(this@SingleAppWidgetConfigureActivity)
                            rvContracts.adapter = adapterContract

                            // A non-null nextPageUrl means more pages exist, so paging continues
                            // from page 2.
                            if (result.nextPageUrl != null) {
                                loadNextPage(2)
                            }

                        } else {
                            // With no contracts there is nothing to bind, so the app's main screen
                            // is opened in a fresh task that clears the existing one, and this
                            // activity ends with the result still CANCELED.
                            val intent = Intent(this@SingleAppWidgetConfigureActivity, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        }

                    }

                    override fun showIfFailure(message: String) {
                        // Without the contract list there is nothing to bind; the result stays CANCELED.
                        finish()
                    }
                }, this, true)

        findViewById<View>(R.id.bt_add_widget).setOnClickListener {
            saveWidget()

        }

    }

    /**
     * Fetches one page and, if it has rows, appends them to the adapter created for page 1, then
     * calls itself with pageNum + 1 until nextPageUrl is null.
     */
    private fun loadNextPage(pageNum: Int) {
        RestFactory.enqueue(RestFactory.getInstance().client.getContractsWidget(pageNum),
                object : RestFactory.CallbackResponse<PaginationResponse<Contract>>() {
                    override fun result(result: PaginationResponse<Contract>) {
                        if (result.data != null && !result.data.isEmpty()) {

                            val adapter = rvContracts.adapter as WidgetContractAdapter?
                            val from = adapter!!.list.size
                            adapter.list.addAll(result.data)
                            // The range starts at the old list size; with 20 rows already shown
                            // and 15 appended, rows 20 to 34 are announced when itemCount matches
                            // the list.
                            adapter.notifyItemRangeInserted(from, adapter.itemCount - from)

                            if (result.nextPageUrl != null) {
                                loadNextPage(pageNum + 1)
                            }
                        }

                    }

                    // Cancel and failure do nothing here, so paging just stops and the rows
                    // already loaded stay in the list.
                    override fun cancelFromUser() {
                    }

                    override fun showIfFailure(message: String) {

                    }
                }, this, true)
    }

    /**
     * Order matters: the preferences are written first so the widget redraw that follows sees the
     * new values, and the result is set just before finishing.
     */
    private fun saveWidget() {

        saveSingleWidgetPref(
            this,
            mAppWidgetId.toString(),
            idContract, nameContract,
            balanceContract,
            style)

        // It is the responsibility of the configuration activity to update the app widget
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // apply() updates the in-memory preferences at once, so this redraw can already read the
        // new entries.
        SingleAppWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId)

        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        // The host matches the result to the widget through this extra.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        setResult(Activity.RESULT_OK, resultValue)
        finish()
    }

    /**
     * Contract overload: copies id, balance and display name of the tapped contract into the
     * fields saved later, with the same empty-string rule for a null balance.
     */
    override fun onItemClick(contract: Contract) {
        try {
            idContract = contract.id
            balanceContract = contract.balance?.toString() ?: ""
            nameContract = contract.defineContractName()

        }catch (e: Exception){
            e.message
        }

    }

    override fun onItemClick(position: Int) {
        // Tapping the third skin cell stores "2".
        style = position.toString()
    }

    override fun initViews() {

    }

    override fun openChatByPush(instance: String?) {
    }

    companion object {

        /**
         * Every widget's data shares this one preferences file; keys are a prefix plus the widget
         * id digits, e.g. "PREF_SINGLE_STYLE42" for widget 42.
         */
        const val PREFS_NAME = "by.pribevia.mybeltelecom.widgets.single_contract.SingleAppWidget"
        const val PREF_PREFIX_KEY = "appwidget_"
        const val PREF_PREFIX_ID = "PREF_PREFIX_ID"
        const val PREF_SINGLE_NAME = "PREF_PREFIX_NAME"
        const val PREF_SINGLE_BALANCE = "PREF_PREFIX_BALANCE"
        const val PREF_SINGLE_STYLE = "PREF_SINGLE_STYLE"



        // Write the selected contract and style to the SharedPreferences object for this widget

        @JvmStatic
        fun saveSingleWidgetPref(context: Context,
                                 appWidgetId: String,
                                 idContract: String,
                                 nameContract: String,
                                 balanceContract: String,
                                 style: String
        ) {
            // Mode 0 is MODE_PRIVATE; all four entries go into one editor and are applied
            // together.
            val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
            prefs.putString(PREF_PREFIX_ID + appWidgetId, idContract)
            prefs.putString(PREF_SINGLE_NAME + appWidgetId, nameContract)
            prefs.putString(PREF_SINGLE_BALANCE + appWidgetId, balanceContract)
            prefs.putString(PREF_SINGLE_STYLE + appWidgetId, style)
            prefs.apply()

        }

        @JvmStatic
        fun updateSingleBalancePref(context: Context, appWidgetId: Int, balanceContract: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
            prefs.putString(PREF_SINGLE_BALANCE + appWidgetId, balanceContract)
            prefs.apply()
        }

        @JvmStatic
        fun updateSingleContractNamePref(context: Context, appWidgetId: Int, contractName : String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
            prefs.putString(PREF_SINGLE_NAME + appWidgetId, contractName)
            prefs.apply()
        }

        @JvmStatic
        fun updateSingleStylePref(context: Context, appWidgetId: Int, style: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
            prefs.putString(PREF_SINGLE_STYLE + appWidgetId, style)
            prefs.apply()
        }

        @JvmStatic
        fun loadWidgetModelData(
                context: Context,
                appWidgetId: Int
        ): WidgetModelData {
            try {
                val prefs = context.getSharedPreferences(PREFS_NAME, 0)
                val idContract = prefs.getString(PREF_PREFIX_ID + appWidgetId, null)
                val nameContract = prefs.getString(PREF_SINGLE_NAME + appWidgetId, null)
                val balanceContract = prefs.getString(PREF_SINGLE_BALANCE + appWidgetId, null)
                val style = prefs.getString(PREF_SINGLE_STYLE + appWidgetId, null)


                // All four entries must exist; if any one is missing the empty WidgetModelData()
                // is returned, so a partly written widget reads as unconfigured.
                return if (idContract != null && nameContract != null && balanceContract != null && style != null) {
                    WidgetModelData(
                            appWidgetId.toString(),
                            idContract,
                            nameContract,
                            balanceContract,
                            style
                    )
                } else {
                    WidgetModelData()
                }
            } catch (e: Exception) {
                // Any failure while reading is logged and also yields the empty model rather than
                // propagating.
                e.printStackTrace()
                return WidgetModelData()
            }

        }

        @JvmStatic
        fun deleteTitlePref(context: Context, appWidgetId: Int) {
            // Removes the contract id, name, balance and style entries stored for this widget id.
            val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
            // Removing a key that was never written is harmless, so this runs safely for widgets
            // that were never saved.
            prefs.remove(PREF_PREFIX_KEY + appWidgetId)
            prefs.remove(PREF_PREFIX_ID + appWidgetId)
            prefs.remove(PREF_SINGLE_NAME + appWidgetId)
            prefs.remove(PREF_SINGLE_BALANCE + appWidgetId)
            prefs.remove(PREF_SINGLE_STYLE + appWidgetId)
            prefs.apply()
        }
    }
}
