/*
 * Shared static helpers for the app's screens, widgets and receivers, gathered in one singleton
 * object. They cover connectivity checks, refresh broadcasts to the three home-screen widget
 * providers, phone, email and password validation, and localized date formatting driven by
 * localData's current localization. They also cover keyboard, toast and clipboard handling,
 * launching or installing a companion app, and the session counters that decide when to offer the
 * rate-app and write-us dialogs. The only mutable state kept here is the handler field, shared by
 * both showToast overloads; everything else reads or writes localData and UserStorage.
 */
package by.pribevia.mybeltelecom.utils

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.Html
import android.text.InputFilter
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import android.view.Display
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.FragmentManager

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.MainActivity
import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.dialogs.RateAppDialogFragment
import by.pribevia.mybeltelecom.dialogs.WriteUsDialogFragment
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.receiver.InstallCctvReceiver
import by.pribevia.mybeltelecom.rest.NetworkConstants
import by.pribevia.mybeltelecom.widgets.contracts.ContractsAppWidget
import by.pribevia.mybeltelecom.widgets.news.NewsAppWidget
import by.pribevia.mybeltelecom.widgets.single_contract.SingleAppWidget

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber

import java.io.IOException
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale

object Utils {


    /**
     * Same pattern as the string literal that the server-date parsers further down build their
     * SimpleDateFormat from.
     */
    const val TIME_FORMAT_SERVER = "yyyy-MM-dd HH:mm:ss"


    const val REQUEST_CODE_CREATE_ROUTE = 8000
    const val REQUEST_CODE_SET_LOCATION = 7000
    const val REQUEST_CODE_READ_PHONE_STATE = 9000
    /**
     * Non-null only while a delayed toast is pending; both showToast overloads read and clear it,
     * so it acts as a one-slot gate.
     */
    internal var handler: Handler? = null
    /**
     * Builds a fresh list of twelve localized labels in calendar order on every read, so index 0
     * is January and index 11 is December, each being the "for_month" string, a space, then the
     * month name; because it is rebuilt each time it follows the current localization.
     */
    @JvmStatic
    val listMonth: ArrayList<String>
        get() {
            val list = ArrayList<String>()
            if (list.isEmpty()) {
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "january"
                    )
                )
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "february"
                    )
                )
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "march"
                    )
                )
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "april"
                    )
                )
                list.add(getStringByKey("for_month") + " " + getStringByKey("may"))
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "june"
                    )
                )
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "july"
                    )
                )
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "august"
                    )
                )
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "september"
                    )
                )
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "october"
                    )
                )
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "november"
                    )
                )
                list.add(
                    getStringByKey("for_month") + " " + getStringByKey(
                        "december"
                    )
                )
            }
            return list
        }


    /**
     * Only ConnectionResult.SUCCESS counts, so states such as an update being required also report
     * false.
     */
    @JvmStatic
    fun isGooglePlayServicesAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * True when the active network is connected or still connecting; false when there is no active
     * network.
     */
    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnectedOrConnecting
    }


    // Checks reachability by ping, falling back to isOnline()
    @JvmStatic
    fun isOnlineForWidget(context: Context): Boolean {
        val runtime = Runtime.getRuntime()
        try {
            // waitFor blocks the calling thread until the single ping exits; exit code 0 means a
            // reply arrived, and any other code falls back to the ConnectivityManager check.
            val ipProcess = runtime.exec("/system/bin/ping -c 1 " + NetworkConstants.pingHost)
            val exitValue = ipProcess.waitFor()
            return if (exitValue == 0)
                true
            else
                isOnline(context)

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // Reached only when exec throws IOException or the wait is interrupted.
        return isOnline(context)
    }


    /**
     * Does nothing for a null or empty id; otherwise it builds the news page address with the id
     * and the current localization as the lang parameter, and opens it in a custom tab.
     */
    @JvmStatic
    fun showNewsInChromeTab(context: Context, newsId: String?) {

        if (TextUtils.isEmpty(newsId))
            return
        openUrlInCustomTab(context, "https://my.portal.example/news/" + newsId + "?nogui=true" + "&lang=" + localData.getLocalization())
    }

    /**
     * Maps a tariff group id to a drawable resource id, returning -1 for a null or unrecognized
     * group.
     */
    @JvmStatic
    fun matchGroupById(groupId: String?, btkId: String?): Int {
        when (groupId) {
            "package" -> return R.drawable.icon_tariff_packages
            "maxiphone" -> return R.drawable.icon_tariff_maxiphone
            "byfly" -> return R.drawable.icon_tariff_internet
            "cctv" -> return R.drawable.icon_tariff_cctv

            "smarthouse" -> return R.drawable.icon_tariff_smarthouse
            "ims" -> return R.drawable.icon_tariff_ims
            "zala" -> return if (TextUtils.isEmpty(btkId)) {
                R.drawable.icon_tariff_zala
            } else {
                // Membership is checked in a fixed order (smart, interactive, on-air), so an id
                // present in several arrays gets the first match; an id in none of them gets the
                // generic icon.
                if (localData.SMART_ARRAY.contains(btkId!!)) {
                    R.drawable.icon_zala_smart_blue
                } else
                    if (localData.INTERACTIVE_ARRAY.contains(btkId)) {
                        R.drawable.icon_zala_interactive_blue
                    } else
                        if (localData.ON_AIR_ARRAY.contains(btkId)) {
                            R.drawable.icon_zala_on_air_blue
                        } else
                            R.drawable.icon_tariff_zala


            }
        }

        return -1
    }


    /**
     * Uses a default custom-tabs intent with no toolbar or colour options; the url string is
     * passed to Uri.parse as is.
     */
    @JvmStatic
    fun openUrlInCustomTab(context: Context, url: String?) {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        customTabsIntent.launchUrl(context, Uri.parse(url))


    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to the contracts provider with every currently placed instance
     * id, so each instance runs its normal update; the sibling methods below follow the same
     * pattern for other providers.
     */
    @JvmStatic
    fun updateWidgets(context: Context) {
        val intent = Intent(context, ContractsAppWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, ContractsAppWidget::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.sendBroadcast(intent)
    }

    /**
     * Same broadcast as updateWidgets plus a true "CONTRACTS" extra, which lets the provider tell
     * this request apart from a plain update.
     */
    @JvmStatic
    fun updateWidgetsUpdateViewsOnly(context: Context) {
        val intent = Intent(context, ContractsAppWidget::class.java)
        intent.putExtra("CONTRACTS", true)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, ContractsAppWidget::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.sendBroadcast(intent)
    }

    @JvmStatic
    fun updateWidgetsNews(context: Context) {
        val intent = Intent(context, NewsAppWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, NewsAppWidget::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.sendBroadcast(intent)
    }

    @JvmStatic
    fun updateWidgetsSingleContract(context: Context) {
        val intent = Intent(context, SingleAppWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, SingleAppWidget::class.java))

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.sendBroadcast(intent)
    }

    /**
     * Targets exactly one single-contract widget instance and carries the balance string in
     * extras, unlike updateWidgetsSingleContract which addresses all instances.
     */
    @JvmStatic
    fun updateWidgetsSingleUpdateViewsOnly(context: Context, balance: String?, appWidgetId: Int) {
        val intent = Intent(context, SingleAppWidget::class.java)
        intent.putExtra("PUSH_UPDATE_FOR_WIDGET_SINGLE", true)
        intent.putExtra("PUSH_UPDATE_FOR_WIDGET_SINGLE_BALANCE", balance)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        context.sendBroadcast(intent)
    }

    /**
     * Counts only single-contract widget instances; contracts and news widgets are not included.
     */
    @JvmStatic
    fun widgetsInstalled(context: Context): Int {
        val component = ComponentName(context, SingleAppWidget::class.java)
        return AppWidgetManager.getInstance(context).getAppWidgetIds(component).size

    }

    @JvmStatic
    fun getStringEditText(editText: EditText): String {
        return editText.text.toString()
    }


    @JvmStatic
    fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }


    /**
     * Besides the platform phone pattern, the input must be at least 9 characters long, so a short
     * string such as "12345" fails even if the pattern accepts it.
     */
    @JvmStatic
    fun isValidPhoneNumber(phoneNumber: String): Boolean {
        return (!TextUtils.isEmpty(phoneNumber)
                && Patterns.PHONE.matcher(phoneNumber).matches()
                && phoneNumber.length >= 9)
    }

    /**
     * Parses with "BY" as the default region, so numbers without a leading plus are read as local
     * to that region; a parse failure is logged and yields false.
     */
    @JvmStatic
    fun isValidPhone(phoneNumber: String?, context: Context): Boolean {

        var isValid = false
        val phoneNumberUtil = PhoneNumberUtil.createInstance(context)
        try {


            val numberProto = phoneNumberUtil.parse(phoneNumber, "BY")
            isValid = phoneNumberUtil.isValidNumber(numberProto)
        } catch (e: NumberParseException) {
            System.err.println("NumberParseException was thrown: $e")
        }

        return isValid


    }

    /**
     * A localization of "by" is mapped to the "bel" language code; any other value is used
     * directly as the Locale language. A null date gives an empty string.
     */
    @JvmStatic
    fun UIFormatStringDate(date: Date?): String {
        val sdf = SimpleDateFormat("EEE, dd.MM.yyyy", Locale(if (localData.getLocalization() == "by") "bel" else localData.getLocalization()))

        return if (date != null) sdf.format(date) else ""


    }


    @JvmStatic
    fun UIFormatStringDateyyyy_MM_dd(date: Date?): String {
        val sdf = SimpleDateFormat("yyyy.MM.dd", Locale(if (localData.getLocalization() == "by") "bel" else localData.getLocalization()))

        return if (date != null) sdf.format(date) else ""


    }

    @JvmStatic
    fun UIFormatStringDateWhitHHMM(date: Date?): String {
        val sdf = SimpleDateFormat("EEE, dd.MM.yyyy HH:mm", Locale(if (localData.getLocalization() == "by") "bel" else localData.getLocalization()))

        return if (date != null) sdf.format(date) else ""


    }

    /**
     * Parses and re-prints with the same pattern, which normalizes the text; an unparseable input
     * makes sdf.parse throw ParseException, which is not caught here.
     */
    @JvmStatic
    fun reformatStringDate(dateStr: String): String {

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(if (localData.getLocalization() == "by") "bel" else localData.getLocalization()))
        val date = sdf.parse(dateStr)
        return sdf.format(date)

    }


    @JvmStatic
    fun UTCFormatStringDateWhitHHMMReformat(dateStr: String?): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(if (localData.getLocalization() == "by") "bel" else localData.getLocalization()))
        return if (dateStr != null) {
            val date = sdf.parse(dateStr)
            reformatDateInTwoLines(sdf.format(date))
        } else {
            ""
        }
    }

    /**
     * Times of exactly 00:00:00 or 03:00:00 are treated as date-only and just the part before the
     * first space is returned; any other time is split onto two lines by reformatDateInTwoLines.
     */
    @JvmStatic
    fun UTCFormatStringDateWhitHHMMChecks(dateStr: String?): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(if (localData.getLocalization() == "by") "bel" else localData.getLocalization()))
        return if (dateStr != null) {
            val date = sdf.parse(dateStr)
            val string = sdf.format(date)
            if (string.endsWith("00:00:00") || string.endsWith("03:00:00"))
                string.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            else
                reformatDateInTwoLines(string)
        } else {
            ""
        }
    }


    /**
     * Joins the first two space-separated parts with a newline; input without a space makes
     * split[1] throw, and the original string is returned unchanged.
     */
    fun reformatDateInTwoLines(dateStr: String): String {
        val split = dateStr.split(" ")
        try {
            return split[0] + "\n" + split[1]
        } catch (e: Exception) {
            return dateStr
        }


    }

    /**
     * Returns epoch milliseconds for the server pattern, read in the device's default time zone;
     * on a ParseException the result stays 0.
     */
    @JvmStatic
    fun convertDateStringToInteger(date: String?): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(if (localData.getLocalization() == "by") "bel" else localData.getLocalization()))
        val myDate = Calendar.getInstance()
        var timeInMilliseconds: Long = 0
        try {
            myDate.time = sdf.parse(date)
            timeInMilliseconds = myDate.timeInMillis
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return timeInMilliseconds

    }


    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, always
     * 32 characters, or an empty string if MD5 is unavailable.
     */
    @JvmStatic
    fun md5(s: String): String {
        try {
            // Create MD5 Hash
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "ff" rather
                // than a sign-extended value; the loop then pads single digits, so 0x0A becomes
                // "0a".
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""
    }


    /**
     * Resolves the colour resource against the view's own context and applies it as a tint list,
     * through ImageViewCompat so it also works below API 21.
     */
    fun setTint(imageView: ImageView, @ColorRes colorRes: Int) = with(imageView) {
        ImageViewCompat.setImageTintList(
            this,
            ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
        )
    }

    @JvmStatic
    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example through
     * hideKeyboardFrom.
     */
    @JvmStatic
    fun showKeyboardForView(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
    }

    @JvmStatic
    fun getLine(editText: EditText) = editText.text.toString()

    /**
     * The JvmName makes Java callers see this getter as line(...) instead of getLine, which avoids
     * clashing with the getLine function above.
     */
    @get:JvmName("line")
    val EditText.line: String
        get() = text.toString()

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        try {
            // Check if no view has focus:
            val inputManager: InputMethodManager = activity.applicationContext
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // With nothing focused, a new unattached View is used so the call still has a view to
            // take a window token from; any exception is only logged.
            inputManager.hideSoftInputFromWindow(
                (activity.currentFocus ?: View(activity)).windowToken, 0
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Only minutes and seconds are printed, so 65000 ms gives "01:05", and an hour or more shows
     * only the remainder within the hour.
     */
    @JvmStatic
    fun UIFormatStringDateMMSS(time: Long): String {
        val sdf = SimpleDateFormat("mm:ss")
        return sdf.format(Date(time))
    }

    /**
     * Copies the existing input filters and appends a LengthFilter, so earlier filters keep
     * working; calling it twice adds two length filters.
     */
    @JvmStatic
    private fun setMaxLengthFilters(editText: EditText, maxLenght: Int) {
        try {
            val curFilters = editText.filters
            val FilterArray = arrayOfNulls<InputFilter>(curFilters.size + 1)
            val lim = curFilters.size
            for (i in 0 until lim) {
                FilterArray[i] = curFilters[i]
            }
            FilterArray[curFilters.size] = InputFilter.LengthFilter(maxLenght)
            editText.filters = FilterArray
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns false for an empty number. When checkCityCode is set and belCode is "+375", the
     * number must start with one of four listed two-digit prefixes or a toast is shown and false
     * returned. Otherwise countryCode plus number is parsed for the region matching the country
     * code.
     */
    @JvmStatic
    fun validateUsingLibPhoneNumber(checkCityCode: Boolean, countryCode: String, phNum: String, context: Context, belCode: String?): Boolean {
        if (TextUtils.isEmpty(phNum)) {
            return false
        }
        try {
            // Requires at least two characters before checking prefixes; shorter numbers skip this
            // check and go on to the library validation.
            if (checkCityCode && belCode == "+375" && phNum.length >= 2)
                if (!phNum.startsWith("25") &&
                    !phNum.startsWith("29") &&
                    !phNum.startsWith("33") &&
                    !phNum.startsWith("44")
                ) {
                    showToast(context, LocalData.getStringForLayoutByKey("ios.error_sms_code"))
                    return false
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        val phNumber = countryCode + phNum
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        // countryCode must be digits with an optional leading plus; "+375" becomes 375 here, while
        // a non-numeric value makes toInt throw, and that is outside any try block.
        val isoCode = phoneUtil.getRegionCodeForCountryCode(countryCode.replace("+", "").toInt())
        var phNumberProto: Phonenumber.PhoneNumber? = null
        try {
            phNumberProto = phoneUtil.parse(phNumber, isoCode)
        } catch (e: NumberParseException) {
            e.printStackTrace()
        }

        var isValid = false
        // If parsing failed, phNumberProto is still null; this try keeps whatever isValidNumber
        // throws from escaping, so the result stays false.
        try {
            isValid = phoneUtil.isValidNumber(phNumberProto)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isValid

    }

    /**
     * From API 24 (N) the flag-taking overload is used in legacy mode; older versions have only
     * the single-argument form.
     */
    @JvmStatic
    fun stripHtml(html: String?): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }

    /**
     * Shows nothing unless the context is an Activity that is not finishing. If a toast is already
     * pending, this call is dropped, because only a null handler starts a new one. After 800 ms
     * the toast is shown on the UI thread and the handler is cleared, which reopens the gate.
     */
    @JvmStatic
    fun showToast(context: Context, message: Int) {
        try {
            if (context is Activity) {
                if (context.isFinishing)
                    return
                if (handler == null) {
                    handler = Handler()
                    handler!!.postDelayed({
                        context.runOnUiThread {
                            Toast.makeText(context, context.getText(message), Toast.LENGTH_SHORT)
                                .show()
                            handler!!.removeCallbacksAndMessages(null)
                            handler = null
                        }
                    }, 800)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Same gate as the resource overload, shared through the same handler field, but with a 200 ms
     * delay and literal text.
     */
    @JvmStatic
    fun showToast(context: Context, message: String) {
        try {
            if (context is Activity) {
                if (context.isFinishing)
                    return
                if (handler == null) {
                    handler = Handler()
                    handler!!.postDelayed({
                        context.runOnUiThread {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            handler!!.removeCallbacksAndMessages(null)
                            handler = null
                        }
                    }, 200)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * NEW_TASK combined with CLEAR_TASK empties the back stack, so MainActivity becomes the only
     * activity; the caller is then finished as well.
     */
    @JvmStatic
    fun openMainScreen(activity: Activity) {
        val intent = Intent(activity.applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * True only when both fine and coarse location are granted.
     */
    @JvmStatic
    fun checkLocationPermission(activity: Activity): Boolean {
        return (ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with the same requestCode,
     * for example REQUEST_CODE_SET_LOCATION.
     */
    @JvmStatic
    fun requestPermission(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            requestCode
        )
    }


    @JvmStatic
    private fun getStringByKey(key : String) : String = localData.getStringForLayoutByKey(key)

    /**
     * Opens the companion app if it is installed, passing the contract id when it is non-null, the
     * UserStorage token and the FCM token. Otherwise it can register the install receiver and
     * sends the user to the store page. Every exception, including a null UserStorage instance, is
     * swallowed by the outer catch.
     */
    @JvmStatic
    fun openCCTV(context: Context, contractId: String?, br: InstallCctvReceiver?) {
        try {
            var packageName = "by.pribevia.cctv"
            val launchApp = context.packageName
            val instanceId = FirebaseInstanceId.getInstance()

            val tokenFCM = instanceId.token
            // When this app's own package name ends with "test", the companion's package name gets
            // ".test" appended so builds are paired.
            if (launchApp.endsWith("test")) {
                packageName += ".test"
            }

            val tokenBtk = UserStorage.getInstance()!!.token

            var launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                if (contractId != null) {
                    launchIntent.putExtra("ID_CONTRACT_FROM_BTK", contractId)
                }
                launchIntent.putExtra("TOKEN_FROM_BTK", tokenBtk)
                launchIntent.putExtra("TOKEN_FROM_BTK_FCM", tokenFCM)
                context.startActivity(launchIntent)
            } else {
                // The receiver is registered before the store opens so it is already listening
                // when the companion's package is added.
                if (br != null) {
                    registerReceiver(context, br)
                }

                launchIntent = Intent(Intent.ACTION_VIEW)
                if (contractId != null) {
                    launchIntent.putExtra("ID_CONTRACT_FROM_BTK", contractId)
                }
                // The market scheme is tried first; with no handler for it, the web store address
                // is opened instead.
                try {
                    launchIntent.data = Uri.parse("market://details?id=$packageName")
                    context.startActivity(launchIntent)
                } catch (anfe: ActivityNotFoundException) {
                    launchIntent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    context.startActivity(launchIntent)
                }
            }

        } catch (e: Exception) {
            e.message
        }

    }

    /**
     * PACKAGE_ADDED broadcasts carry a "package:" data URI, so the filter needs that data scheme
     * or it would never match.
     */
    @JvmStatic
    private fun registerReceiver(context: Context, br: InstallCctvReceiver) {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addDataScheme("package")

        context.registerReceiver(br, filter)
    }

    /**
     * Reads a contract id sent back by the companion app in the launching intent and stores it
     * when non-empty; a NumberFormatException while storing is only logged.
     */
    @JvmStatic
    fun getIdFromCctv(activity: Activity) {
        try {
            val idContract = activity.intent.getStringExtra("ID_CONTRACT_FROM_CCTV")
            if (!idContract.isNullOrEmpty()) {
                try {
                    UserStorage.getInstance(activity).setContractIdAddedCctv(idContract)
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
            }
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

    }

    /**
     * Returns the first non-loopback address of the requested family across all interfaces, or an
     * empty string when there is none or enumeration fails.
     */
    fun getIPAddress(useIPv4: Boolean): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress

                        // Host strings of IPv6 addresses contain colons and IPv4 ones never do, so
                        // the absence of ':' identifies IPv4.
                        val isIPv4 = sAddr.indexOf(':') < 0

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr
                        } else {
                            if (!isIPv4) {
                                val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                return if (delim < 0)
                                    sAddr.uppercase(Locale.getDefault())
                                else
                                    sAddr.substring(0, delim).uppercase(Locale.getDefault())
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        } // for now eat exceptions
        return ""
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so 10 dp at 480 dpi gives 30 px.
     */
    @JvmStatic
    fun convertDpToPixel(dp: Float, context: Context): Float =
            dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)

    /**
     * Uses the density factor directly; at 480 dpi this is 3.0, giving the same 30 px for 10 dp as
     * convertDpToPixel.
     */
    @JvmStatic
    fun convertDpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

    /**
     * Uses system resources rather than a context's, and toInt truncates, so 3 at density 1.5
     * gives 4 and not 4.5.
     */
    @JvmStatic
    fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()


    @JvmStatic
    fun convertPixelsToDp(px: Float, context: Context): Float =
            px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)

    /**
     * Picks one of three plural forms of "days". For 1 it uses days_plural_1, for 3 days_plural_2,
     * and for 5 or 0 days_plural_3.
     */
    @JvmStatic
    fun getDayAddition(num: Int): String {

        var n = num
        var idx = n % 100

        // Any number whose last two digits are 10 to 19 takes the third form, so 11, 12 and 114 do
        // not follow their last digit.
        if (idx / 10 == 1) {
            return "$n " + LocalData.getStringForLayoutByKey("days_plural_3")
        }
        // For other numbers the last digit decides, so 21 uses form 1 and 22 uses form 2; negative
        // numbers give a negative remainder and land on form 3.
        idx = n % 10
        when (idx) {
            1 -> return "$n " + LocalData.getStringForLayoutByKey("days_plural_1")
            2, 3, 4 -> return "$n " + LocalData.getStringForLayoutByKey("days_plural_2")
            else -> return "$n " + LocalData.getStringForLayoutByKey("days_plural_3")
        }
    }

    /**
     * With the literal string shown this evaluates to 10, so the periodic rate prompt in
     * checkSessionForRateApp fires every 13 sessions.
     */
    @JvmStatic
    val sessionCountLimit: Int
        get() = if ("by.pribevia.my".endsWith("test")) 5 else 10

    /**
     * Counting stops once the user has chosen never to be asked to rate.
     */
    @JvmStatic
    fun upCountSessionLaunch() {

        if (!localData.neverAskRate) {
            localData.countSessionLaunch = localData.countSessionLaunch + 1
        }
    }

    /**
     * Sets wasShowFirstTimeRate before showing, so the first-time branch in checkSessionForRateApp
     * will not fire again; the Yes button opens the store page and Write us opens the email
     * composer.
     */
    @JvmStatic
    fun showDialogRateAppAction(context: Context, supportFragmentManager: FragmentManager) {

        localData.wasShowFirstTimeRate = true
        val fragment = RateAppDialogFragment()
        fragment.setOnClickYes {
            openAppGooglePlay(context)
        }
        fragment.setOnClickWriteUs {
            showEmail(context.getString(R.string.email_app), LocalData.getStringForLayoutByKey("mobile.theme_app"), context)
        }
        fragment.show(supportFragmentManager, "rate_app")
    }

    /**
     * Shows the write-us dialog, whose button opens the support email composer; any failure while
     * showing it is swallowed.
     */
    @JvmStatic
    fun showDialogWriteUsAction(context: Context, supportFragmentManager: FragmentManager) {
        try {
            val fragment = WriteUsDialogFragment()
            fragment.setOnClickWriteUs {
                showEmail(context.getString(R.string.email_app), LocalData.getStringForLayoutByKey("mobile.theme_app"), context)
            }
            fragment.show(supportFragmentManager, "write_us")

        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Also sets wasShowFirstTimeRate, so reaching the store page by any path counts as the first
     * prompt having been shown.
     */
    @JvmStatic
    fun openAppGooglePlay(context: Context) {
        localData.wasShowFirstTimeRate = true
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=by.pribevia.my")))
        } catch (anfe: ActivityNotFoundException) {
            anfe.message
        }
    }

    /**
     * Opens an email chooser addressed to mail. The body lists device manufacturer and model,
     * Android release, a fixed app version string and the stored user's phone, or an empty string
     * when there is no user data. With no email app, a toast is shown instead.
     */
    @JvmStatic
    fun showEmail(mail: String, theme: String, context: Context) {
        try {
            val name = Build.MANUFACTURER + " " + Build.MODEL
            val userData = UserStorage.getInstance(context).userData
            val phone: String = userData?.phone ?: ""
            val body = (LocalData.getStringForLayoutByKey("model_phone")  +
                    " $name   " +
                    LocalData.getStringForLayoutByKey("version_android") +
                    " " + Build.VERSION.RELEASE + "   " +
                    LocalData.getStringForLayoutByKey("version_app") +
                    " 2.3.6   " +
                    LocalData.getStringForLayoutByKey("login") + ": " +
                    phone + "   " +
                    LocalData.getStringForLayoutByKey("to_fast_resolve_problem_add_screenshot")
                    )


            // Only the subject goes through Uri.encode; the body is appended as built.
            val uriText = ("mailto:" + mail +
                    "?subject=" + Uri.encode(LocalData.getStringForLayoutByKey("ios.app_name") + ". " + theme) +
                    "&body=" + body
                    )
            val uri = Uri.parse(uriText)
            val sendIntent = Intent(Intent.ACTION_SENDTO)
            sendIntent.data = uri
            context.startActivity(Intent.createChooser(sendIntent, LocalData.getStringForLayoutByKey("mobile.email_send")))

        } catch (anfe: ActivityNotFoundException) {
            Toast.makeText(context, LocalData.getStringForLayoutByKey("mobile.has_not_app_installed"), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Does nothing once neverAskRate is set; otherwise the first matching branch below shows the
     * rate dialog, and later branches are not checked.
     */
    @JvmStatic
    fun checkSessionForRateApp(context: Context, supportFragmentManager: FragmentManager) {

        try {
            if (!localData.neverAskRate) {
                when {
                    // First prompt: a contract exists, the dialog was never shown, and at least 3
                    // sessions have been counted.
                    localData.contractWasAdded && !localData.wasShowFirstTimeRate && localData.countSessionLaunch >= 3 -> showDialogRateAppAction(context,supportFragmentManager)
                    // Periodic prompt at every multiple of 13 sessions (13, 26, ...); a count of 0
                    // also matches when a contract exists.
                    localData.contractWasAdded && localData.countSessionLaunch % (sessionCountLimit + 3) == 0 -> showDialogRateAppAction(context,supportFragmentManager)
                    // The flag is cleared before the dialog is shown, so returning from one
                    // payment triggers a single prompt.
                    localData.wasSessionPaymentBack && localData.contractWasAdded -> {
                        localData.wasSessionPaymentBack = false
                        showDialogRateAppAction(context,supportFragmentManager)
                    }
                }
            }

        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Shows the write-us dialog at session 3, 6, 9 and so on, unless neverAskWriteUs is set, but
     * only for users with no stored user data or no contract added.
     */
    @JvmStatic
    fun checkSessionForWriteUs(context: Context, supportFragmentManager: FragmentManager) {

        try {
            Log.d("checkSessionForWriteUs", "neverAskWriteUs = ${localData.neverAskWriteUs} " +
                    "countSessionLaunch = ${localData.countSessionLaunch} " +
                    "contractWasAdded = ${localData.contractWasAdded} " +
                    "USER = ${UserStorage.getInstance(context).userData == null } " +
                    "XXX = ${localData.countSessionLaunch % 3 == 0}" )
            if (!localData.neverAskWriteUs && localData.countSessionLaunch >= 3 && localData.countSessionLaunch % 3 == 0 &&
                (UserStorage.getInstance(context).userData == null || !localData.contractWasAdded) ) {
                    showDialogWriteUsAction(context,supportFragmentManager)
            }


        } catch (e: Exception) {
            e.message
        }
    }


    /**
     * The confirmation toast goes through showToast, so it appears only for an Activity context
     * and only if no other toast is pending.
     */
    @JvmStatic
    fun copyToClipBoard(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text label", text)
        clipboard.setPrimaryClip(clip)
        showToast(context, LocalData.getStringForLayoutByKey("mobile.copied"))
    }

    /**
     * Returns the text of the first clip item, or an empty string when there is no clipboard
     * service, no clip, or the item has no text.
     */
    @JvmStatic
    fun pasteFromClipBoard(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
        if (clipboard != null) {
            val clip = (clipboard as ClipboardManager).primaryClip
            if (clip != null) {
                val item = clip.getItemAt(0)
                if (item != null) {
                    val text = item.text
                    if (text != null) {
                        return text.toString()
                    }
                }

            }
        }
        return ""
    }

    /**
     * Starts a fresh task at the app's launcher activity and then ends the process; a missing
     * launch intent makes the non-null assertion throw.
     */
    @JvmStatic
    fun triggerRebirth(context: Context) {
        val packageManager = context.packageManager
        val intent = packageManager.getLaunchIntentForPackage(context.packageName)
        val componentName = intent!!.component
        val mainIntent = Intent.makeRestartActivityTask(componentName)
        context.startActivity(mainIntent)
        // The activity start is queued before exit(0), so the system starts the new process for it
        // after this one dies.
        Runtime.getRuntime().exit(0)
    }

    /**
     * Matches only if every character is an ASCII letter, digit or one of the listed punctuation
     * marks; because of the * quantifier an empty string also matches.
     */
    @JvmStatic
    fun checkPwdSymbols(line: String): Boolean {
        val regex = "^[a-zA-Z0-9!@#\$%^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>\\/?]*$"
        return line.matches(Regex(regex))
    }

    /**
     * Matches only strings made entirely of the listed punctuation marks, with no letters or
     * digits; an empty string matches too.
     */
    @JvmStatic
    fun checkNameSymbols(line: String): Boolean {
        val regex = "^[!@#\$%^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>\\/?]*$"
        return line.matches(Regex(regex))
    }

    /**
     * From API 26 (O) java.util.Base64's basic decoder is used, older versions use
     * android.util.Base64. Invalid Base64 throws IllegalArgumentException, and bytes that are not
     * a decodable image make BitmapFactory return null.
     */
    @JvmStatic
    fun convertBase64toBitmap(encodedImage: String): Bitmap? {
        val decodedString: ByteArray
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            decodedString = Base64.getDecoder().decode(encodedImage)
        } else {
            decodedString = android.util.Base64.decode(encodedImage, android.util.Base64.DEFAULT)
        }
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }

    /**
     * Estimates the physical diagonal in inches, rounded to at most two decimals; for example, 2.5
     * in by 5 in gives about 5.59.
     */
    fun getScreenSizeInches(activity: Activity): Float {
        val wm  = activity.windowManager
        val display = wm.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        var realWidth = displayMetrics.widthPixels
        var realHeight = displayMetrics.heightPixels

        // getRealSize includes areas such as system bars that getMetrics leaves out; it is called
        // through reflection, and if that fails the getMetrics size is kept.
        try {
            val p = Point()
            (((Display::class.java).getMethod("getRealSize", Point::class.java)).invoke(display, p))
            realWidth = p.x
            realHeight = p.y
        } catch (e: Exception) {
        }


        val widthInches = realWidth / displayMetrics.xdpi
        val heightInches = realHeight / displayMetrics.ydpi
        val diagonalInches = Math.sqrt(Math.pow(widthInches.toDouble(), 2.0) + Math.pow(heightInches.toDouble(), 2.0))
        // DecimalFormat uses the default locale's decimal separator, so a comma is swapped for a
        // dot before toFloat, or parsing would fail in comma locales.
        val df = DecimalFormat("#.##")
        val value = df.format(diagonalInches)
        return value.replace(",", ".").toFloat()

    }
    /**
     * Steps through a fixed table that roughly halves with each zoom level, from 1.2 at zoom 7 or
     * below to 0.0002 above 18; a NaN zoom fails every comparison and gets 0.
     */
    @JvmStatic
    fun getValueForCluster(zoom: Float) = when {
        zoom <= 7f -> 1.2f
        zoom <= 8f -> 0.6f
        zoom <= 9f -> 0.3f
        zoom <= 10f -> 0.15f
        zoom <= 11f -> 0.08f
        zoom <= 12f -> 0.04f
        zoom <= 13f -> 0.02f
        zoom <= 14f -> 0.01f
        zoom <= 15f -> 0.005f
        zoom <= 16f -> 0.003f
        zoom <= 17f -> 0.0015f
        zoom <= 18f -> 0.0006f
        zoom > 18f -> 0.0002f
        else -> 0.0f
    }
}
