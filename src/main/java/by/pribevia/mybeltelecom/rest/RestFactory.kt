package by.pribevia.mybeltelecom.rest

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper

import by.pribevia.mybeltelecom.App
import by.pribevia.mybeltelecom.activities.BaseActivity
import by.pribevia.mybeltelecom.activities.LoginActivity
import by.pribevia.mybeltelecom.activities.Rest503ErrorActivity
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.dialogs.DialogInternetUtils
import by.pribevia.mybeltelecom.localData

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import java.io.IOException

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the ApiClient on NetworkConstants.baseUrl + "api/v2/" and runs its calls, handing each
 * outcome to a CallbackResponse.
 */
class RestFactory private constructor() {

    val client: ApiClient

    init {
        val httpClient = OkHttpClient.Builder()
                // A 302 gets its own screen in enqueue, so it must reach the app unfollowed.
                .followRedirects(false)
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                    // The token is read for every request, so a log-in or log-out applies at once.
                    // Without a token the request goes out as a guest's.
                    val token = UserStorage.getInstance(App.instance).token
                    if (!token.isNullOrEmpty()) request.header(AUTHORIZATION, BEARER + token)
                    chain.proceed(request.build())
                }
                .build()
        client = Retrofit.Builder()
                .baseUrl(NetworkConstants.baseUrl + "api/v2/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Callbacks touch views, so they run on the main thread.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .create(ApiClient::class.java)
    }

    /**
     * Outcome of one call. result gets the parsed body; the other members have defaults that
     * show and close the host screen's progress dialog and show the error text.
     */
    abstract class CallbackResponse<T> {

        /**
         * Set by enqueue: the screen (or widget context) that made the call.
         */
        internal var hostContext: Context? = null
        internal var hostIsWidget = false

        abstract fun result(data: T)

        /**
         * Called with a text ready to show, after the dialog was closed.
         */
        open fun showIfFailure(message: String) {
            if (!hostIsWidget) (hostContext as? BaseActivity)?.showSnackbar(message)
        }

        open fun showProgressDialogCallback() {
            showProgressDialogCallback(false)
        }

        open fun showProgressDialogCallback(cancelable: Boolean) {
            (hostContext as? BaseActivity)?.showProgressDialog(cancelable)
        }

        /**
         * Runs when the call has finished, whatever its outcome, before result or showIfFailure.
         */
        open fun cancelDialog() {
            (hostContext as? BaseActivity)?.cancelProgressDialog()
        }

        /**
         * The user gave up a call that could not reach the server.
         */
        open fun cancelFromUser() {
            cancelDialog()
        }

        /**
         * The requested item no longer exists (HTTP 404).
         */
        open fun onDeleted() {
        }
    }

    companion object {
        const val BEARER = "Bearer "
        const val AUTHORIZATION = "Authorization"

        private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()

        private val factory by lazy { RestFactory() }

        @JvmStatic
        fun getInstance(): RestFactory = factory

        /**
         * A null call is ignored. isWidget marks calls made for a home-screen widget: they show no
         * dialog, text or screen of their own.
         */
        @JvmStatic
        fun <T> enqueue(call: Call<T>?, callback: CallbackResponse<T>, context: Context, isWidget: Boolean) {
            if (call == null) return
            callback.hostContext = context
            callback.hostIsWidget = isWidget
            if (!isWidget) callback.showProgressDialogCallback()
            call.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    callback.cancelDialog()
                    if (response.isSuccessful) {
                        // A success without a body (204) has nothing to hand on.
                        response.body()?.let { callback.result(it) }
                    } else {
                        onError(response, callback, context, isWidget)
                    }
                }

                override fun onFailure(call: Call<T>, t: Throwable) {
                    callback.cancelDialog()
                    if (t is IOException && !isWidget && context is BaseActivity) {
                        // The server could not be reached: the user repeats the call or gives up.
                        DialogInternetUtils.showOkDialog(context, null,
                                localData.getStringForLayoutByKey("mobile.connection_problems.only.widget"), false) { _, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) enqueue(call.clone(), callback, context, isWidget)
                            else callback.cancelFromUser()
                        }
                    } else {
                        callback.showIfFailure(localData.getStringForLayoutByKey(
                                if (t is IOException) "mobile.connection_problems.only.widget" else "unknown_error"))
                    }
                }
            })
        }

        private fun <T> onError(response: Response<T>, callback: CallbackResponse<T>, context: Context, isWidget: Boolean) {
            if (!isWidget) {
                when (response.code()) {
                    // The token is no longer accepted: it is dropped and the user logs in again. A
                    // 401 without a token (a failed log-in) is an ordinary failure.
                    401 -> if (!UserStorage.getInstance(context).token.isNullOrEmpty()) {
                        UserStorage.getInstance(context).logout()
                        context.startActivity(Intent(context, LoginActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        return
                    }
                    // Maintenance.
                    503 -> {
                        startErrorScreen(Intent(context, Rest503ErrorActivity::class.java), context)
                        return
                    }
                    // The service is not offered where the user is.
                    302 -> {
                        startErrorScreen(Intent(context, Rest503ErrorActivity::class.java)
                                .putExtra("REST_302", "REST_302"), context)
                        return
                    }
                }
            }
            if (response.code() == 404) callback.onDeleted()
            callback.showIfFailure(errorText(response))
        }

        private fun startErrorScreen(intent: Intent, context: Context) {
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * The error body's "message" is a key: its text is looked up in the auth errors, the
         * validation errors and the layout strings, in that order. A message found in none of them
         * is shown as it came; a body without one gives "unknown_error".
         */
        private fun errorText(response: Response<*>): String {
            val key = try {
                gson.fromJson(response.errorBody()?.string(), JsonObject::class.java).get("message").asString
            } catch (e: Exception) {
                null
            }
            if (key.isNullOrEmpty()) return localData.getStringForLayoutByKey("unknown_error")
            for (lookup in listOf(localData::getStringForAuthErrorByKey,
                    localData::getStringForValidationErrorByKey, localData::getStringForLayoutByKey)) {
                // The error sections may be missing from the dictionary, and then a lookup throws.
                val text = try {
                    lookup(key)
                } catch (e: Exception) {
                    ""
                }
                if (text.isNotEmpty()) return text
            }
            return key
        }
    }
}
