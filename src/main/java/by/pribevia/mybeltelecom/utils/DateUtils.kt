/*
 * Converts date strings between the server pattern "yyyy-MM-dd HH:mm:ss", client patterns and
 * localized day-and-month text, and compares dates by calendar day. Every helper builds a new
 * SimpleDateFormat per call, parsing in the device default time zone unless a zone is set
 * explicitly. The locale for day-level parsing comes from localData.getLocalization(), with "by"
 * mapped to "bel". Month names come from LocalData layout strings and are indexed by Calendar's
 * zero-based month.
 */
package by.pribevia.mybeltelecom.utils

import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.localData
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

//получаем строку формата серверному формату из таймстемпа
const val TIME_FORMAT_SERVER = "yyyy-MM-dd HH:mm:ss"
const val HOURS_MINUTES = "HH:mm"

const val FULL_DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss"
const val DATE_MONTH_DAY = "MMMMM dd"
const val DATE_MONTH_DAY2 = "MMMM dd"
const val DATE_MONTH_DAY3 = "MMM dd"
const val DATE_MONTH_DAY4 = "LLLL"

const val DATE_FORMAT_CLIENT = "dd.MM.yyyy"
const val TIME_FORMAT_CLIENT = "dd.MM.yyyy HH:mm:ss"

/**
 * Parses a full server timestamp and keeps only the clock part, e.g. "2021-03-05 14:07:33" gives
 * "14:07"; unparseable input throws ParseException.
 */
fun getHoursAndMinutesByDateServerToChat(date: String): String {
    var dateAndTimeSDF = SimpleDateFormat(TIME_FORMAT_SERVER, Locale.getDefault())
    var cal = Calendar.getInstance()
    cal.time = dateAndTimeSDF.parse(date)
    return SimpleDateFormat(HOURS_MINUTES, Locale.getDefault()).format(cal.time)
}

@Throws(ParseException::class)
fun getDateClientByDateServer(date: String): String {
    // Only the leading "yyyy-MM-dd" is required, because parse(String) stops once the pattern is
    // matched and ignores the rest, so "2021-03-05 10:00:00" gives "05.03.2021".
    var dateAndTimeSDF = SimpleDateFormat("yyyy-MM-dd",  Locale(if (localData.getLocalization() == "by") "bel" else localData.getLocalization()))
    var cal = Calendar.getInstance()
    cal.time = dateAndTimeSDF.parse(date)
    return SimpleDateFormat(DATE_FORMAT_CLIENT, Locale.getDefault()).format(cal.time)
}

@Throws(ParseException::class)
fun getCalendarTimeInMillis(date: String): Long{
    var dateAndTimeSDF = SimpleDateFormat(TIME_FORMAT_SERVER, Locale.getDefault())
    val calendar = Calendar.getInstance()
    calendar.time = dateAndTimeSDF.parse(date)
    return calendar.timeInMillis
}

// Compares only the date part (before the first space); on any error the dates count as equal
fun isDateNotEquals(d1: String, d2: String?): Boolean{
    return try {
        // An empty first date counts as different, while a null or empty second date counts as the
        // same.
        if (d1.isEmpty())
            return true
        if (d2 == null || d2.isEmpty())
            return false
        // Splitting on the space drops the time, so "2021-03-05 10:00:00" and "2021-03-05" compare
        // equal and return false.
        val date1 = d1.split(" ")[0]
        val date2 = d2.split(" ")[0]
        date1 != date2
    } catch (e: Exception) {
        false
    }
}

fun setCurrentDateAndTimeServer(calendar: Calendar): String {
    return SimpleDateFormat(TIME_FORMAT_SERVER, Locale.getDefault()).format(calendar.time)
}

/**
 * The instant is rendered in UTC rather than the device zone used by setCurrentDateAndTimeServer.
 */
fun getCurrentUTC(calendar: Calendar): String {
    val date = SimpleDateFormat(TIME_FORMAT_SERVER, Locale.getDefault())
    date.timeZone = TimeZone.getTimeZone("UTC")
    return date.format(calendar.time)
}

fun getCurrentTimeZoneBLR(calendar: Calendar): String {
    val date = SimpleDateFormat(TIME_FORMAT_SERVER, Locale.getDefault())
    // A fixed offset three hours ahead of GMT, without daylight-saving rules.
    date.timeZone = TimeZone.getTimeZone("GMT+03")
    return date.format(calendar.time)
}

fun getCurrentTimeZoneBLRServer(calendar: Calendar): String {
    val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    date.timeZone = TimeZone.getTimeZone("GMT+03")
    return date.format(calendar.time)
}

fun calcMonth(month: Int): String {
    val monthsLtr =
            arrayListOf<String>(LocalData.getStringForLayoutByKey("january_of"),
                    LocalData.getStringForLayoutByKey("february_of"),
                    LocalData.getStringForLayoutByKey("march_of"),
                    LocalData.getStringForLayoutByKey("april_of"),
                    LocalData.getStringForLayoutByKey("may_of"),
                    LocalData.getStringForLayoutByKey("june_of"),
                    LocalData.getStringForLayoutByKey("july_of"),
                    LocalData.getStringForLayoutByKey("august_of"),
                    LocalData.getStringForLayoutByKey("september_of"),
                    LocalData.getStringForLayoutByKey("october_of"),
                    LocalData.getStringForLayoutByKey("november_of"),
                    LocalData.getStringForLayoutByKey("december_of"))
    // The index is zero-based, matching Calendar.MONTH: 0 gives "january_of" text and 11 gives
    // "december_of". Any other value throws IndexOutOfBoundsException.
    return monthsLtr[month]
}

@Throws(ParseException::class)
fun getDayAndMonthByDateServerToChat(date: String): String {
    var dateAndTimeSDF = SimpleDateFormat(TIME_FORMAT_SERVER, Locale.getDefault())
    var cal = Calendar.getInstance()
    cal.time = dateAndTimeSDF.parse(date)
    // The day is not zero-padded, so "2021-03-05 09:00:00" yields "5 " followed by the "march_of"
    // string.
    return "${cal.get(Calendar.DAY_OF_MONTH)} ${calcMonth(cal.get(Calendar.MONTH))}"
}

@Throws(ParseException::class)
fun findDateInDates(date: String, dates: ArrayList<String>): Boolean {

    // Returns on the first matching day, so an empty list gives false, and a ParseException from
    // any element checked before a match propagates.
    dates.forEach {
        if (compareDatesClientWithoutTime(date, it))
            return true
    }
    return false
}

@Throws(ParseException::class)
fun compareDatesClientWithoutTime(s1: String, s2: String): Boolean {
    // Both strings must fit the full server pattern including time, otherwise ParseException is
    // thrown.
    val cal1 = setCalendarByDate(s1)
    val cal2 = setCalendarByDate(s2)
    // Times are ignored, so "2021-03-05 00:00:00" and "2021-03-05 23:59:59" match; the day is
    // taken in the default time zone.
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
            && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
            && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
}

@Throws(ParseException::class)
fun setCalendarByDate(dateStr: String): Calendar {
    // Unlike the other server-format parsers, this one uses the localization locale, with "by"
    // mapped to "bel".
    val sdf = SimpleDateFormat(TIME_FORMAT_SERVER, Locale(if (localData.getLocalization() == "by") "bel" else localData.getLocalization()))
    val formattedDate = sdf.format(sdf.parse(dateStr))

    val cal = Calendar.getInstance()
    cal.time = sdf.parse(formattedDate)
    return cal
}
