/*
 * Entry screen that decides where the app goes first. It applies the logo font, sends the Firebase
 * token, loads the bundled dictionaries into localData and then asks the server about the version.
 * The version result routes to VersionActivity on a forced update, to onboarding on first launch,
 * and to MainActivity after getUserData when a token is stored or passed in the intent. Otherwise
 * it opens login, or the guest main screen for a news extra. Every route goes through
 * startActivityAndFinish, which clears the task and closes the splash.
 */
package by.pribevia.mybeltelecom.activities

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.fcm.MBTFirebaseInstanceIdService
import by.pribevia.mybeltelecom.fragments.tutorial.OnBoardingActivity
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.rest.models.response.VersionResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException
import java.nio.charset.Charset

import org.json.JSONException
import org.json.JSONObject

class SplashActivity : BaseActivity(), ProviderInstaller.ProviderInstallListener {

    companion object {
        private const val ERROR_DIALOG_REQUEST_CODE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // localData is checked before getDictionariesLocal runs below, so the app name is replaced
        // only from data saved earlier; the typeface is applied in either case.
        if(localData.getData() != null) {
            val view = findViewById<LocalizedTextView>(R.id.textLogo)
            view.text = localData.getStringForLayoutByKey("ios.app_name")
        }
        val view = findViewById<LocalizedTextView>(R.id.textLogo)
        val typeFace = Typeface.createFromAsset(assets, "prg76__c.ttf")
        view.typeface = typeFace

        // Any failure while sending the push token is swallowed, so the version check and routing
        // still run.
        try {
            val instance = FirebaseInstanceId.getInstance()
            MBTFirebaseInstanceIdService.setTokenToServer(instance.token, this@SplashActivity)
        } catch (e: Exception) {
            e.message
        }
        try {
            // Dictionaries are saved synchronously before the version request is queued; an
            // exception in either call skips the calls after it in this block.
            getDictionariesLocal()
            getVersion()
            Utils.getIdFromCctv(this)
        }catch (_e: Exception) {
            _e.printStackTrace()
        }
    }

    private fun getVersion(){
        enqueue(client.getVersion("2.3.6"), object : RestFactory.CallbackResponse<VersionResponse>() {
            override fun result(data: VersionResponse) {
                try {
                    // force_update true sends the user to VersionActivity, and none of the login
                    // routing runs.
                    if (!data.force_update) {
                        val token = UserStorage.getInstance(this@SplashActivity).token

                        // show tutorial screens at first application start
                        if (localData.isFirstLaunch()) {
                            // Marking the first launch as done before showing the tutorial makes
                            // the next start skip it.
                            localData.firstLaunchLoaded()
                            showTutorial()
                        } else if (!TextUtils.isEmpty(token)) {
                            getUserData()
                        } else {
                            // Used only when storage has no token: a non-empty TOKEN_FROM_CCTV
                            // extra is stored as the user token and logs the user in.
                            val cctvToken = intent.getStringExtra("TOKEN_FROM_CCTV")
                            if (cctvToken != null && cctvToken.isNotEmpty()) {
                                // put token from intent to storage
                                // and login user
                                UserStorage.getInstance(this@SplashActivity).token = cctvToken
                                val instance = FirebaseInstanceId.getInstance()
                                // The push token is sent again now that a user token is stored.
                                MBTFirebaseInstanceIdService.setTokenToServer(instance.token, this@SplashActivity)
                                getUserData()
                            } else {
                                // no stored token and none passed in the intent
                                val loginIntent = Intent(context, LoginActivity::class.java)
                                // guest mode
                                if (intent.hasExtra("NEWS_SCREEN")) {
                                    // For guest mode the target switches from LoginActivity to
                                    // MainActivity with guest=true, and the NEWS_SCREEN payload is
                                    // forwarded.
                                    loginIntent.putExtra("NEWS_SCREEN", intent.getSerializableExtra("NEWS_SCREEN"))
                                    loginIntent.setClass(context, MainActivity::class.java).putExtra("guest", true)
                                }
                                startActivityAndFinish(loginIntent)
                            }
                        }

                    } else {
                        startActivityAndFinish(Intent(context, VersionActivity::class.java))
                    }
                } catch (e: Exception) {
                    // A routing exception is only printed, and the splash stays on screen.
                    e.printStackTrace()
                }
            }

            override fun cancelFromUser() {
                super.cancelFromUser()
                // When the user cancels the request, the splash closes with no navigation.
                finish()
            }

            // The empty body means nothing runs for the progress callback during this request.
            override fun showProgressDialogCallback() {

            }
        })
    }

    /**
     * Reads the whole dictionaries.json asset into a buffer sized by available() in a single read,
     * decodes it as UTF-8, and returns null on IOException.
     */
    fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            val `is` = assets.open("dictionaries.json")
            val size = `is`.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            json = String(buffer, Charset.forName("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }

    fun getDictionariesLocal() {
        try {
            // The text is parsed with org.json and the result is reparsed into a Gson JsonObject
            // for localData; only JSONException is caught here, and other errors reach onCreate's
            // catch.
            val json = JSONObject(loadJSONFromAsset())
            val responseStrAuth = JsonParser().parse(json.toString()) as JsonObject
            localData.saveData(responseStrAuth)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    fun getDictionariesServer() {
        // Replaces localData with the server dictionaries; save errors and request failures
        // produce no output.
        enqueue(client.dictionaries, object : RestFactory.CallbackResponse<JsonObject>(){
            override fun result(data: JsonObject) {
                try {
                    localData.saveData(data)
                }catch (_e : Exception){

                }
            }

            override fun showIfFailure(message: String) {

            }
        })
    }

    private fun showTutorial(){
        startActivityAndFinish(Intent(context, OnBoardingActivity::class.java))
    }

    private fun startActivityAndFinish(intent: Intent){
        // The target becomes the only activity in a new task, and finish also removes the splash.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
    }

    private fun getUserData(){
        enqueue(client.getSelfUserData(), object : RestFactory.CallbackResponse<User>() {
            override fun result(data: User) {
                            // Saves the user, then opens MainActivity with guest=false and
                            // forwards the CONTRACTS and NEWS_SCREEN extras from the splash
                            // intent.
                            UserStorage.getInstance(context).saveUserData(data)

                                val startIntent = Intent(context, MainActivity::class.java).putExtra("guest", false)
                                if (intent.hasExtra("CONTRACTS"))startIntent.putExtra("CONTRACTS", intent.getSerializableExtra("CONTRACTS"))
                                if (intent.hasExtra("NEWS_SCREEN"))startIntent.putExtra("NEWS_SCREEN", intent.getSerializableExtra("NEWS_SCREEN"))

                            startActivityAndFinish(startIntent)

            }

            override fun showIfFailure(message: String) {
                // A failed user request drops the session through logout(false) and sends the user
                // to login.
                UserStorage.getInstance(context).logout(false)
                val loginIntent = Intent(context, LoginActivity::class.java)
                startActivityAndFinish(loginIntent)
            }

            override fun showProgressDialogCallback() {

            }
        })
    }

    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent) {
        var apiAvailability = GoogleApiAvailability.getInstance()
        // A user-resolvable error shows the Google Play services dialog, and its cancel listener
        // falls back to onProviderInstallerNotAvailable; any other error goes there directly.
        if (apiAvailability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            apiAvailability.showErrorDialogFragment(
                    this,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE
            ) {
                onProviderInstallerNotAvailable()
            }
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable()
        }
    }

    override fun onProviderInstalled() {
    }

    override fun initViews() {

    }

    /**
     * Only shows a toast; no other action follows.
     */
    fun onProviderInstallerNotAvailable() {
        // This is reached if the provider cannot be updated for some reason.
        showToastMessage("This is reached if the provider cannot be updated for some reason.")
    }

    override fun openChatByPush(instance: String?) {

    }
}
