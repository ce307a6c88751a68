package by.pribevia.mybeltelecom.activities

import android.os.Bundle
import android.view.View

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.utils.Utils

/**
 * Opened by the splash when this version must be updated: the only way on is the store page.
 */
class VersionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version)
        findViewById<View>(R.id.bt_update).setOnClickListener { Utils.openAppGooglePlay(this) }
    }

    override fun initViews() {}

    /**
     * A push asking to open a chat is ignored on this screen.
     */
    override fun openChatByPush(instance: String?) {}
}
