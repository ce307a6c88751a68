/*
 * Keeps one server-supplied JSON document in memory and in private SharedPreferences, and looks up
 * localized strings and config values from it. saveData stores the object, reads its configs and
 * zala sections into fields, then writes it to prefs. getData reloads it from prefs when memory is
 * empty. The lookup methods walk nested objects keyed by the language from localeManager and fall
 * back to EN. The same prefs file also holds first-launch flags, rating prompts and counters;
 * removeCurrentState clears only memory, while logout also wipes the prefs.
 */
package by.pribevia.mybeltelecom.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import by.pribevia.mybeltelecom.App
import by.pribevia.mybeltelecom.localeManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

@SuppressLint("StaticFieldLeak")
object LocalData {

    /**
     * The prefs file is named after this object's simple class name. It is opened on first access
     * to LocalData, so App.instance must already be set by then.
     */
    private val prefs: SharedPreferences = App.instance.getSharedPreferences(
        this::class.java.simpleName,
        Context.MODE_PRIVATE
    )
    /**
     * Parsed copy of the whole saved document. It stays null until saveData runs or getData
     * restores it from prefs.
     */
    private var data: JsonObject? = null
    /**
     * The only lookup result reused across calls; saveData resets it so the next layout lookup
     * reads the new document. The auth and validation objects are rebuilt on every call.
     */
    private var layoutData: JsonObject? = null
    private var authData: JsonObject? = null
    private var cctv_service: JsonObject? = null
    private var validationData: JsonObject? = null

    private val gson = Gson()

    /**
     * Filled from the configs array by applyConfigsVars and null until a matching key is seen; the
     * public getters supply defaults.
     */
    private var configAssistMaxPayment: Float? = null
    private var configUserPasswordMinLength: Int? = null
    private var configUserPasswordMaxLength: Int? = null


    const val ALL = "all"
    const val BY = "by"
    const val RU = "ru"
    const val EN = "en"

    /**
     * Starts as RU and is only ever set to EN by the fallbacks. First lookups take the language
     * from getLocalization(), not from this field.
     */
    private var localization = RU

    /**
     * The getter reads prefs every time and ignores the backing field; the setter writes both.
     */
    var locale: String? = null
        get() = prefs.getString(LOCALE, null)
        set(value) {
            field = value
            prefs.edit().putString(LOCALE, value).apply()
        }

    /**
     * Path is errors → validation → language, with a retry in EN when the language object is
     * absent. Any exception, such as a missing errors object or no data at all, ends in null.
     */
    private fun getValidationDataData(): JsonObject? {
        try {
            data = if (data == null) getData() else data
            validationData = data!!
                .getAsJsonObject(ERRORS).getAsJsonObject(VALIDATION)
                .getAsJsonObject(getLocalization())
            if (validationData != null) return validationData
            localization = EN
            validationData = data!!
                .getAsJsonObject(ERRORS).getAsJsonObject(VALIDATION)
                .getAsJsonObject(localization)
            return validationData
        } catch (e: Exception) {
            e.message
        }
        return null
    }

    /**
     * Returns the top-level cctv_service object. There is no try block, so a null document throws
     * here.
     */
    private fun getCctvData(): JsonObject? {
        data = if (data == null) {
            getData()
        } else data
        cctv_service = data!!
            .getAsJsonObject(CCTV_SERVICE)
        return cctv_service
    }

    /**
     * Reads passwords.validation.<language>.short with no EN fallback. Any missing level throws to
     * the caller.
     */
    fun getPwdInfoData(): String {
        data = if (data == null) getData() else data
        return data!!
            .getAsJsonObject(PASSWORDS).getAsJsonObject(VALIDATION)
            .getAsJsonObject(getLocalization())
            .get(SHORT).asString
    }


    /**
     * Order matters: memory is replaced and the layout cache cleared before parsing. If configs or
     * zala are missing and parsing throws, the new data is in memory but never written to prefs.
     */
    fun saveData(data: JsonObject) {
        this.data = data
        layoutData = null
        applyConfigsVars(data)
        applyZalaVars(data)
        prefs.edit().putString(
            DATA,
            gson.toJson(data)
        ).apply()
    }

    private fun applyZalaVars(data: JsonObject) {
        data.getAsJsonObject(ZALA).let {
            // The TypeToken keeps the generic type, so Gson builds an ArrayList<String> from each
            // JSON array.
            val tt = object : TypeToken<ArrayList<String>>() {}.type
            SMART_ARRAY = gson.fromJson(it.get(SMART), tt)
            ON_AIR_ARRAY = gson.fromJson(it.get(ON_AIR), tt)
            INTERACTIVE_ARRAY = gson.fromJson(it.get(INTERACTIVE), tt)
        }
    }

    private fun applyConfigsVars(data: JsonObject) {
        // Each element must be an object with key and value, and keys match ignoring case. If a
        // key repeats, the last value wins; unknown keys are skipped.
        for (jsonElement in data.getAsJsonArray(CONFIGS)) {
            if (jsonElement.asJsonObject[KEY].asString
                    .equals(ASSIST_MAX_PAYMENT, true)
            ) {
                configAssistMaxPayment = jsonElement.asJsonObject[VALUE].asFloat
                continue
            }
            if (jsonElement.asJsonObject[KEY].asString
                    .equals(USER_PASSWORD_MIN_LENGTH, true)
            ) {
                configUserPasswordMinLength = jsonElement.asJsonObject[VALUE].asInt
                continue
            }
            if (jsonElement.asJsonObject[KEY].asString
                    .equals(USER_PASSWORD_MAX_LENGTH, true)
            ) {
                configUserPasswordMaxLength = jsonElement.asJsonObject[VALUE].asInt
                continue
            }
            jsonElement.asJsonObject[KEY].asString
                .equals(USER_PASSWORD_MAX_LENGTH, true)
        }
    }


    /**
     * Defaults apply while the config was never seen. For example, with no assist_max_payment
     * entry this returns 199.99.
     */
    fun getConfigAssistMaxPayment(): Float? = configAssistMaxPayment ?: 199.99f
    fun getConfigUserPasswordMaxLength(): Int? = configUserPasswordMaxLength ?: 16
    fun getConfigUserPasswordMinLength(): Int? = configUserPasswordMinLength ?: 6
    /**
     * The change-password minimum reuses the same user_password_min_length value.
     */
    fun getConfigUserChangePasswordMinLength(): Int? = configUserPasswordMinLength ?: 6


    /**
     * Restores from prefs only when memory is empty. If nothing is stored, Gson returns null for
     * the null string, so data stays null. A parse error prints the stack trace and returns null.
     */
    fun getData(): JsonObject? {
        try {
            if (data == null) {
                val str = prefs.getString(
                    DATA,
                    null
                )
                val type = object : TypeToken<JsonObject>() {}.type
                data = gson.fromJson<Any>(
                    str,
                    type
                ) as JsonObject?
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return null
        }
        return this.data
    }

    private fun getAuthData(): JsonObject? {
        data = if (data == null) getData() else data
        authData = data!!
            .getAsJsonObject(ERRORS).getAsJsonObject(AUTH)
            .getAsJsonObject(getLocalization())
        if (authData != null) return authData
        localization = EN
        authData = data!!
            .getAsJsonObject(ERRORS).getAsJsonObject(AUTH)
            .getAsJsonObject(localization)
        return this.authData
    }

    /**
     * Reads layout.all.<language> with an EN fallback, and caches the result in layoutData. With
     * no document at all it returns a fresh empty JsonObject, which is not cached.
     */
    private fun getLayoutData(): JsonObject? {
        try {

            if (data == null) getData()
            layoutData?.let { return it }
            val source = this.data ?: return JsonObject()
            layoutData = source
                .getAsJsonObject(LAYOUT)
                .getAsJsonObject(ALL)
                .getAsJsonObject(getLocalization())
            if (layoutData == null) {
                localization = EN
                layoutData = this.data!!
                    .getAsJsonObject(LAYOUT)
                    .getAsJsonObject(ALL)
                    .getAsJsonObject(localization)
            }
        } catch (e: Exception) {
                // Exceptions are swallowed; the method then returns whatever layoutData holds,
                // possibly null.
                e.message
        }
        return layoutData
    }

    fun getPWDValidation(key: String) =
        getLayoutData(VALIDATIONS, key)


    fun getStringForTicketCategoryByKey(key: String) =
        getLayoutData(TICKET_CATEGORIES, key)

    fun getStringForBillStatus(key: String) =
        getLayoutData(ASSIST_STATUS, key)

    fun getStringForBillData(key: String) =
        getLayoutData(ASSIST_BILL, key)

    fun getStringForOrderStatus(key: String) =
        getLayoutData(ORDER, key)



    /**
     * Unlike the other layout getters, this one can return null, which happens when the lookup
     * throws.
     */
    fun getContractName(index: String) =
        getLayoutDataNullable(CONTACT_NAMES, index)

    /**
     * Turns the null from an exception into an empty string.
     */
    private fun getLayoutData(field: String, key: String) =
        getLayoutDataNullable(field, key) ?: ""

    /**
     * Looks up field.key in the layout object and returns the key itself when the entry is
     * missing. For example, getStringForOrderStatus("paid") with no order.paid gives "paid". It
     * returns null only when something throws, such as field not being an object.
     */
    private fun getLayoutDataNullable(field: String, key: String) =
        try {
            getLayoutData()?.get(field)?.asJsonObject?.get(key)?.asString
                ?: key
        } catch (e: Exception) {
            null
        }

    /**
     * Rebuilds the auth object on every call, with an EN fallback. With no document loaded, data!!
     * throws to the caller.
     */
    fun getStringForAuthErrorByKey(key: String) =
        getByKeyOrKeySave(getAuthData(), key) ?: ""

    fun getStringForValidationErrorByKey(key: String) =
        getByKeyOrKeySave(getValidationDataData(), key) ?: ""

    fun getStringForLayoutByKey(key: String) =
        getLayoutData()?.let { getByKeyOrKeySave(it, key) } ?: ""

    /**
     * getByKeyOrKeySave returns "" for a missing key, so this gives back the key only when the
     * lookup throws. For example, a missing "cam" gives "", not "cam".
     */
    fun getStringForCctvByKey(key: String) =
        getByKeyOrKeySave(getCctvData(), key) ?: key


    /**
     * A missing object or key gives an empty string, and null comes only from an exception, such
     * as a value that is not a primitive. Each caller then maps that null in its own way.
     */
    private fun getByKeyOrKeySave(obj: JsonObject?, key: String) =
        try {
            obj?.get(key)?.asString ?: ""
        } catch (e: Exception) {
            null
        }


    fun getLocalization(): String {
        return localeManager.lang
    }

    /**
     * Clears memory only; the next lookup restores data from prefs. cctv_service and the zala
     * arrays are not reset here.
     */
    fun removeCurrentState() {
        data = null
        layoutData = null
        authData = null
        validationData = null
        configAssistMaxPayment = null
        configUserPasswordMinLength = null
        configUserPasswordMaxLength = null
    }

    /**
     * Clearing prefs also drops the locale, the launch flags and the rating counters.
     */
    fun logout() {
        removeCurrentState()
        prefs.edit().clear().apply()
    }

    /**
     * Both launch flags read true until their matching ...Loaded method stores false.
     */
    fun isFirstLaunchForLocal() = prefs.getBoolean(
        FIRST_LAUNCH_FOR_LOCAL,
        true
    )

    fun firstLaunchLoadedForLocal() = prefs.edit().putBoolean(
        FIRST_LAUNCH_FOR_LOCAL,
        false
    ).apply()

    fun isFirstLaunch() = prefs.getBoolean(
        FIRST_LAUNCH,
        true
    )

    fun firstLaunchLoaded() = prefs.edit().putBoolean(
        FIRST_LAUNCH,
        false
    ).apply()


    /**
     * These properties read and write prefs directly on every access, with no in-memory copy.
     */
    var countClickNotNow: Int
        get() = prefs.getInt(COUNT_CLICK_NOT_NOW, 0)
        set(count) = prefs.edit().putInt(COUNT_CLICK_NOT_NOW, count).apply()

    var neverAskRate: Boolean
        get() = prefs.getBoolean(NEVER_ASK_RATE, false)
        set(never) = prefs.edit().putBoolean(NEVER_ASK_RATE, never).apply()

    var countSessionLaunch: Int
        get() = prefs.getInt(COUNT_SESSION_LAUNCH, 0)
        set(count) = prefs.edit().putInt(COUNT_SESSION_LAUNCH, count).apply()

    var contractWasAdded: Boolean
        get() = prefs.getBoolean(CONTRACT_WAS_ADDED, false)
        set(v) = prefs.edit().putBoolean(CONTRACT_WAS_ADDED, v).apply()

    /**
     * Stored under the COUNT_SESSION_PAYMENT_BACK key; changing any key constant loses values that
     * were saved under the old name.
     */
    var wasSessionPaymentBack: Boolean
        get() = prefs.getBoolean(COUNT_SESSION_PAYMENT_BACK, false)
        set(was) = prefs.edit().putBoolean(COUNT_SESSION_PAYMENT_BACK, was)
            .apply()

    var wasShowFirstTimeRate: Boolean
        get() = prefs.getBoolean(WAS_SHOW_FIRST_TIME_RATE, false)
        set(was) = prefs.edit().putBoolean(WAS_SHOW_FIRST_TIME_RATE, was)
            .apply()

    var neverAskWriteUs: Boolean
        get() = prefs.getBoolean(NEVER_ASK_WRITE_US, false)
        set(never) = prefs.edit().putBoolean(NEVER_ASK_WRITE_US, never)
            .apply()

    /**
     * Filled only by saveData; getData does not rebuild them from prefs, so they stay empty after
     * a restart until saveData runs again.
     */
    var SMART_ARRAY: ArrayList<String> = arrayListOf()
    var ON_AIR_ARRAY: ArrayList<String> = arrayListOf()
    var INTERACTIVE_ARRAY: ArrayList<String> = arrayListOf()

    /**
     * Member names in the saved JSON document and keys in the prefs file.
     */
    private const val DATA = "data"
    private const val SMART = "smart"
    private const val INTERACTIVE = "interactive"
    private const val ON_AIR = "on-air"

    private const val LOCALIZATION = "localization"

    private const val ZALA = "zala"

    private const val CONFIGS = "configs"
    private const val ASSIST_MAX_PAYMENT = "assist_max_payment"
    private const val USER_PASSWORD_MAX_LENGTH = "user_password_max_length"
    private const val USER_PASSWORD_MIN_LENGTH = "user_password_min_length"
    private const val KEY = "key"
    private const val VALUE = "value"
    private const val ERRORS = "errors"
    private const val PASSWORDS = "passwords"
    private const val SHORT = "short"
    private const val AUTH = "auth"
    private const val VALIDATIONS = "validations"
    private const val VALIDATION = "validation"


    private const val LAYOUT = "layout"
    private const val TICKET_CATEGORIES = "ticket_categories"
    private const val ASSIST_STATUS = "assist_status"
    private const val ASSIST_BILL = "assist_bill"
    private const val ORDER = "order"

    private const val CCTV_SERVICE = "cctv_service"
    private const val CCTV_INDIVIDUAL_PRICE = "cctv_individual_price"

    private const val FIRST_LAUNCH = "FIRST_LAUNCH"
    private const val FIRST_LAUNCH_FOR_LOCAL = "FIRST_LAUNCH_FOR_LOCAL"
    private const val LOCALE = "LOCALE"


    private const val CONTACT_NAMES = "contact_names"
    private const val FILTERS = "filters"

    private const val COUNT_CLICK_NOT_NOW = "COUNT_CLICK_NOT_NOW"
    private const val NEVER_ASK_RATE = "NEVER_ASK_RATE"
    private const val NEVER_ASK_WRITE_US = "NEVER_ASK_WRITE_US"
    private const val CONTRACT_WAS_ADDED = "CONTRACT_WAS_ADDED"

    private const val COUNT_SESSION_LAUNCH = "COUNT_SESSION_CAMERA_LAUNCH"
    private const val COUNT_SESSION_PAYMENT_BACK = "COUNT_SESSION_CAMERA_BACK"

    private const val WAS_SHOW_FIRST_TIME_RATE = "WAS_SHOW_FIRST_TIME_RATE"

}
