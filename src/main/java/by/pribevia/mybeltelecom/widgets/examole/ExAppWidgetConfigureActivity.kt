package by.pribevia.mybeltelecom.widgets.examole

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import by.pribevia.mybeltelecom.R

/**
 * The configuration screen for the [ExAppWidget] AppWidget.
 */
class ExAppWidgetConfigureActivity : Activity() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the extra. The click listener saves under
     * whatever id is held at click time.
     */
    internal var mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    internal lateinit var mAppWidgetText: EditText
    internal var mOnClickListener: View.OnClickListener = View.OnClickListener {
        val context = this@ExAppWidgetConfigureActivity

        // When the button is clicked, store the string locally
        val widgetText = mAppWidgetText.text.toString()
        // Saved under "appwidget_" plus the id, so each widget keeps its own title.
        saveTitlePref(context, mAppWidgetId, widgetText)

        // It is the responsibility of the configuration activity to update the app
        // widget
        val appWidgetManager = AppWidgetManager.getInstance(context)
        ExAppWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId)

        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.ex_app_widget_configure)
        mAppWidgetText = findViewById<View>(R.id.appwidget_text) as EditText
        findViewById<View>(R.id.add_button).setOnClickListener(mOnClickListener)

        // Find the widget id from the intent.
        val intent = intent
        val extras = intent.extras
        // Missing extras leave the id INVALID, which ends the activity below.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // If this activity was started with an intent without an app widget ID,
        // finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result is still RESULT_CANCELED from the start of onCreate, so the host drops
            // the placement.
            finish()
            return
        }

        // Shows an empty field when no title was saved for this id.
        mAppWidgetText.setText(loadTitlePref(this@ExAppWidgetConfigureActivity, mAppWidgetId))
    }

    companion object {

        private const val PREFS_NAME = "by.pribevia.mybeltelecom.widgets.examole.ExAppWidget"
        /**
         * Key example: widget id 12 is stored as "appwidget_12".
         */
        private const val PREF_PREFIX_KEY = "appwidget_"

        // Write the title text to the SharedPreferences object for this widget
        @JvmStatic
        fun saveTitlePref(context: Context, appWidgetId: Int, text: String) {
            // Mode 0 is Context.MODE_PRIVATE. apply() writes to disk in the background, but later
            // reads in this process already see the new value.
            val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
            prefs.putString(PREF_PREFIX_KEY + appWidgetId, text)
            prefs.apply()
        }

        // Read the title text from the SharedPreferences object for this widget.
        // If there is no preference saved, return an empty string
        @JvmStatic
        fun loadTitlePref(context: Context, appWidgetId: Int): String {
            val prefs = context.getSharedPreferences(PREFS_NAME, 0)
            val titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null)
            return titleValue ?: ""
        }

        /**
         * After removal, loadTitlePref returns "" for this id.
         */
        @JvmStatic
        fun deleteTitlePref(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
            prefs.remove(PREF_PREFIX_KEY + appWidgetId)
            prefs.apply()
        }
    }
}
