/*
 * Sets up the process when the app starts. It publishes shared singletons through the companion
 * object, configures the image loader, and registers broadcast receivers. It also starts Sentry
 * error reporting and tags it with the stored user, then counts the session launch. After startup
 * it observes the process lifecycle, so the pusher connection follows whether any activity is
 * visible. Other code can read the companion fields once onCreate has run; AppKt wraps them in
 * non-null getters.
 */
package by.pribevia.mybeltelecom

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.data.LocaleManager
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.fcm.PusherSocket
import by.pribevia.mybeltelecom.receiver.ScreenReceiver
import by.pribevia.mybeltelecom.utils.Utils
import by.pribevia.mybeltelecom.widgets.TestWidgetReceiver

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.utils.StorageUtils

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

import java.util.Locale

class App : Application(), LifecycleObserver {
    private val TAG: String = App::class.java.simpleName

    /**
     * Process-wide references that onCreate fills in. Until then the nullable ones are null and
     * instance is uninitialised, so reading instance throws.
     */
    companion object {
        @JvmStatic
        lateinit var instance: App

        /**
         * Exposed as a plain static field so Java code can read it. It is true between process
         * ON_START and ON_STOP.
         */
        @JvmField
        var isVisible = false
        var pusher: PusherSocket? = null
        var localData: LocalData? = null
        var localeManager: LocaleManager? = null
    }

    override fun onCreate() {
        // The observer is registered first, so the ON_START and ON_STOP callbacks below drive
        // isVisible and the pusher connection.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        super.onCreate()
        // This must be assigned before the LocaleManager is built, because the manager receives
        // instance.
        instance = this
        pusher = PusherSocket
        localData = LocalData
        localeManager = LocaleManager(instance)

        val lan = Locale.getDefault().language
        val locale = localeManager?.locale
        val originLang =
                localeManager?.langForView

        initImageLoader()

        // The screen receiver is registered only on API 26 and above, for ACTION_USER_PRESENT. Any
        // exception here is swallowed, so startup carries on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try {
            val receiver = ScreenReceiver()
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_USER_PRESENT)
            registerReceiver(receiver, filter)
        } catch (e: Exception) {
            val error = e.message
        }

        // This receiver handles "AUTO_UPDATE" broadcasts on every API level and is not wrapped in
        // try.
        val receiver = TestWidgetReceiver()
        val filter = IntentFilter()
        filter.addAction("AUTO_UPDATE")
        registerReceiver(receiver, filter)

        // Sentry must be initialised before the block below, because that block can call
        // Sentry.capture.
        Sentry.init(
            "https://SENTRY_PUBLIC_KEY@sentry.example/11",
            AndroidSentryClientFactory(this)
        )

        // Attaches the stored user's id, name, IP address and email to later Sentry events. If no
        // user is stored, the context is left alone, and any failure is itself reported to Sentry.
        try {
            val user =
                UserStorage.getInstance(this).userData
                if (user != null) {
                    val userObj = io.sentry.event.User(
                        user.id.toString(),
                        user.name,
                        Utils.getIPAddress(true),
                        user.email
                    )
                    Sentry.getContext().user = userObj
                }
        } catch (e: Exception) {
            val error = e.message
            Sentry.capture(e)
        }

        Utils.upCountSessionLaunch()
    }

    // Applies the app's selected locale to the base context
    override fun attachBaseContext(base: Context) {
        // attachBaseContext runs before onCreate, so on a fresh process localeManager is still
        // null and base is used unchanged.
        super.attachBaseContext(App.localeManager?.updateResources(base) ?: base);
        MultiDex.install(this);
    }

    /**
     * Caches images in memory and on disk by default. The disk cache is unlimited and uses the app
     * cache directory as both main and reserve directory. Each file is named Utils.md5 of its URI.
     * With LIFO order, the most recently requested image loads first.
     */
    private fun initImageLoader() {
        val context: Context = this
        val config = ImageLoaderConfiguration.Builder(context)
        val defaultOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build()
        config.defaultDisplayImageOptions(defaultOptions)
        config.diskCache(UnlimitedDiskCache(StorageUtils.getCacheDirectory(context), StorageUtils.getCacheDirectory(context), object : Md5FileNameGenerator() {
            override fun generate(imageUri: String): String {
                return Utils.md5(imageUri)
            }
        }))
        config.tasksProcessingOrder(QueueProcessingType.LIFO)
        config.threadPriority(Thread.MAX_PRIORITY)
        ImageLoader.getInstance().init(config.build())
    }

    /**
     * Fires when the first activity of the process starts, marks the app visible and connects the
     * pusher.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        isVisible = true
        pusher?.onConnect()
    }

    /**
     * Fires once no activity of the process is started, marks the app hidden and disconnects the
     * pusher.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        isVisible = false
        pusher?.onDisconnect()
    }
}
