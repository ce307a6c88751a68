/*
 * Stores the user's session and settings in a private SharedPreferences file named after this
 * class, turning the User object and news filters into JSON with Gson. The device id, user and
 * filters are cached in fields after the first read, so resets go through logout, clearUUID and
 * cleanFilters, which clear both the cache and the stored values. The device id lives in a
 * separate preferences file keyed by Utils' simple name. A single instance is held in the
 * companion object, and the no-argument logout drops it.
 */
package by.pribevia.mybeltelecom.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.text.TextUtils
import by.pribevia.mybeltelecom.pusher
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.HashMap
import java.util.HashSet

class UserStorage(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(javaClass.simpleName, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getStockShowed(): Boolean = prefs.getBoolean("STOCK_SHOW", false)

    fun getContractIdAddedCctv(): String? {
        return prefs.getString("ID_CONTRACT_FROM_CCTV", "")
    }

    fun setContractIdAddedCctv(id: String?) {
        prefs.edit().putString("ID_CONTRACT_FROM_CCTV", id).apply()
    }

    /**
     * Defaults to true when nothing has been saved under SHOW_2FA.
     */
    val neverShow2FA: Boolean
        get() = prefs.getBoolean("SHOW_2FA", true)

    fun setNeverShow2FA(value: Boolean) {
        prefs.edit().putBoolean("SHOW_2FA", value).apply()
    }


    /**
     * A read that throws, for example when the key holds a non-boolean value, is printed and
     * counts as false.
     */
    val permissionStateNeverAskAgain: Boolean
        get() {

            var isChecked = false
            try {
                isChecked = prefs.getBoolean(PERMISSION_LOCATION_CHECKED, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return isChecked
        }

    private var _uuid: String? = null
    /**
     * Built once as ANDROID_ID followed by the current time in milliseconds, then saved, so it
     * stays the same across restarts until clearUUID runs. The next access after that builds a new
     * value.
     */
    val uuid: String?
        get() {

            if (TextUtils.isEmpty(_uuid)) {

                val sharedPreferences = context.getSharedPreferences(Utils::class.java.simpleName, Context.MODE_PRIVATE)
                var uuid = sharedPreferences.getString(Utils::class.java.simpleName, null)
                if (TextUtils.isEmpty(uuid)) {

                    uuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) + System.currentTimeMillis()
                    sharedPreferences.edit().putString(Utils::class.java.simpleName, uuid).apply()
                }

                _uuid = uuid
            }

            return _uuid
        }

    /**
     * The getter reads preferences on every access. Setting null stores null, which
     * SharedPreferences treats as removing the key.
     */
    var token: String? = null
        get() = prefs.getString(TOKEN, null)
        set(value) {
            field = value
            prefs.edit().putString(TOKEN, value).apply()
        }

    /**
     * Deserialized lazily on first access; when the key is missing, Gson returns null for the null
     * JSON. A parse failure is printed and leaves the field null, so the next access tries again.
     */
    var userData: User? = null
        get() {
            try {
                if (field == null) {
                    val json = prefs.getString(USER, null)
                    val type = object : TypeToken<User>() {

                    }.type
                    field = gson.fromJson<User>(json, type)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return field
        }
        set(value) {
            field = value
            prefs.edit().putString(USER, gson.toJson(value)).apply()
        }

    fun saveUserData(data: User?) {
        userData = data
    }


    /**
     * Preferences are cleared first, so the userData and token assignments that follow write into
     * an empty file.
     */
    fun logout(clearLocalizationData: Boolean) {
        if (clearLocalizationData) {
            LocalData.logout()
        }
        prefs.edit().clear().apply()
        clearUUID()
        userData = null
        token = null
    }

    /**
     * Besides clearing stored data, disconnects pusher and drops the singleton, so the next
     * getInstance(context) creates a fresh instance.
     */
    fun logout() {
        logout(false)
        pusher.onDisconnect()
        instance = null
    }

    fun setStockShowed() {
        prefs.edit().putBoolean("STOCK_SHOW", true).apply()
    }

    fun setPermissionNeverAskAgain(isChecked: Boolean) {
        prefs.edit().putBoolean(PERMISSION_LOCATION_CHECKED, isChecked).apply()
    }


    fun clearUUID() {
        _uuid = null
        context.getSharedPreferences(Utils::class.java.simpleName, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private var newsFilters: HashMap<String, MutableSet<String>>? = null
    /**
     * Returns the cached map, so callers edit it in place and persist it with saveFilters. When
     * nothing is stored, defaults are built: THEMES holds "all_news", LOCATIONS holds the user's
     * public channels or "all_Belarus" if there are none, and ACTIONS is empty. These defaults are
     * not saved until saveFilters is called.
     */
    fun getNewsFilter(): HashMap<String, MutableSet<String>> {
        if (newsFilters == null) {
            val json = prefs.getString(FILTERS, null)
            val type = object : TypeToken<HashMap<String, Set<String>>>() {

            }.type
            newsFilters = gson.fromJson(json, type)
        }

        if (newsFilters == null) {
            newsFilters = HashMap()
            newsFilters!![LOCATIONS] = HashSet()
            newsFilters!![THEMES] = HashSet()
            newsFilters!![ACTIONS] = HashSet()

            newsFilters!![THEMES]?.add("all_news")

            if (userData != null && userData!!.public_channels != null && !userData!!.public_channels!!.isEmpty()) {
                for (s in userData!!.public_channels!!) {
                    newsFilters!![LOCATIONS]?.add(s)
                }
            } else {
                newsFilters!![LOCATIONS]?.add("all_Belarus")

            }

            newsFilters!![THEMES]?.add("all_news")

        }
        return newsFilters!!
    }

    /**
     * The next getNewsFilter call rebuilds the defaults.
     */
    fun cleanFilters() {
        newsFilters = null
        prefs.edit().remove(FILTERS).apply()
    }

    /**
     * Does nothing if the filters were never loaded or were just cleaned.
     */
    fun saveFilters() {
        if (newsFilters != null) {
            val json = gson.toJson(newsFilters)
            prefs.edit().putString(FILTERS, json).apply()
        }
    }

    companion object {

        const val LOCATIONS = "LOCATIONS"
        const val THEMES = "THEMES"
        const val ACTIONS = "ACTIONS"
        const val SMS_PERMISSION_ALREADY_ASKED = "SMS_PERMISSION_ALREADY_ASKED"

        private const val DEBUG = "DEBUG"
        private const val TOKEN = "token"
        private const val REFRESH_TOKEN = "refresh_token"
        private const val USER = "user"
        private const val FILTERS = "FILTERS"
        private const val PERMISSION_LOCATION_CHECKED = "PERMISSION_LOCATION_CHECKED"
        private const val USER_SESSION = "USER_SESSION"

        private var instance: UserStorage? = null

        @JvmStatic
        fun getInstance(context: Context): UserStorage {
            if (instance == null) {
                instance = UserStorage(context)
            }

            return instance!!
        }

        @JvmStatic
        fun getInstance(): UserStorage? = instance
    }

}
