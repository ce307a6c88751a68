/*
 * Shows a fixed error layout. When the intent carries REST_302 with the same value, the message
 * becomes a localized restriction text, and back closes the whole app.
 */
package by.pribevia.mybeltelecom.activities

import android.os.Bundle

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.extentions.changeStatusBar

import kotlin.system.exitProcess

class Rest503ErrorActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        changeStatusBar(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rest_error)

        if (intent?.getStringExtra("REST_302") == "REST_302"){
            val text = getStringForLayoutByKey("mobile.country_usage_restricted")
                .replace("\\n","\n")

            val findViewById = findViewById<LocalizedTextView>(R.id.error_message)
            findViewById.text = text
        }
    }

    override fun onBackPressed() {
        // finishAffinity closes every activity of this task, and exitProcess then ends the
        // process, so back never reaches an earlier screen.
        finishAffinity()
        exitProcess(0)
    }

    override fun initViews() {

    }

    override fun openChatByPush(instance: String?) {

    }
}
