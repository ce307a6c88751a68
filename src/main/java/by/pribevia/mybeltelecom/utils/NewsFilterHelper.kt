/*
 * Builds the selectable tag views for the news filter screen and turns the user's selected tags
 * into request values. Each Matcher pairs a display key with a request value. The key is shown as
 * localized tag text, set as the view tag, and looked up in the stored news filter. The Matchers
 * live in singleton arrays, so the view, selection flag and text view set by createView stay on
 * those shared instances until the next call. matchData maps a set of selected keys back to
 * request values for one array.
 */
package by.pribevia.mybeltelecom.utils

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.ui.LocalizedTextView

object NewsFilterHelper {
    /**
     * Theme choices; the "all" request value is never sent by matchData.
     */
    @JvmField
    val themesMatcher = arrayOf<Matcher>(
            Matcher("all_news", "all"),
            Matcher("news_filter_byfly", "internet"),
            Matcher("news_filter_zala", "televideniye"),
            Matcher("news_filter_ims", "telefoniya"),
            Matcher("for_business", "business"),
            Matcher("for_operators", "operatoram"))

    /**
     * Region choices; "all_Belarus" maps to "all" and is dropped by matchData.
     */
    @JvmField
    val locations = arrayOf<Matcher>(
            Matcher("all_Belarus", "all"),
            Matcher("minsk", "minsk"),
            Matcher("minsk_region", "minskobl"),
            Matcher("vitebsk_region", "vitebskobl"),
            Matcher("brest_region", "brestobl"),
            Matcher("homel_region", "homelobl"),
            Matcher("grodno_region", "grodnoobl"),
            Matcher("mogilev_region", "mogilevobl")
    )
    /**
     * A single promo-only choice.
     */
    @JvmField
    val actions = arrayOf<Matcher>(
            Matcher("only_promo", "stock")
    )

    class Matcher(key: String?, requestKey: String?) {
        // Marked @Transient so serializers that honour the JVM transient flag skip this UI state
        // and keep only the two keys.
        @Transient
        internal var view: View? = null
        @Transient
        internal var selected: Boolean = false
        internal var key: String?
        internal var requestKey: String?
        @Transient
        internal var localizedTextView: LocalizedTextView? = null

        init {
            this.key = key
            this.requestKey = requestKey
        }

        fun createView(inflater: LayoutInflater, listener: View.OnClickListener, type: String): View {
            view = inflater.inflate(R.layout.item_tag, null, false)

            // The stored news filter must contain an entry for type, or the !! throws; the tag is
            // selected when that entry contains this key.
            selected = UserStorage.getInstance()!!.getNewsFilter().get(type)!!.contains(key)

            view!!.setBackgroundResource(if (selected) R.drawable.image_filter_bg_selected else R.drawable.image_filter_bg)

            // Any exception while adjusting the layout params is swallowed, so the view is still
            // returned.
            try {
                val lp = view!!.layoutParams
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view!!.layoutParams = lp
            } catch (e: Exception) {
                e.message
            }
            view!!.tag = key
            localizedTextView = view!!.findViewById<View>(R.id.tag) as LocalizedTextView?
            localizedTextView!!.setLocTagText(key!!)
            localizedTextView!!.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            view!!.setOnClickListener(listener)
            return view!!
        }

        // Equality uses only key and requestKey, ignoring the transient view state, consistent
        // with hashCode.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            val matcher = other as Matcher

            if (key != matcher.key) return false
            return if (requestKey != null) requestKey == matcher.requestKey else matcher.requestKey == null
        }

        override fun hashCode(): Int {
            // Standard 31-multiplier combination, with a null key or requestKey contributing 0.
            var result = if (key != null) key!!.hashCode() else 0
            result = 31 * result + if (requestKey != null) requestKey!!.hashCode() else 0
            return result
        }
    }

    /**
     * Output follows the array's order, not the set's. For example, {"all_Belarus", "minsk"}
     * against locations gives ["minsk"].
     */
    fun matchData(selected: Set<String>, array: Array<Matcher>): ArrayList<String> {
        val res = ArrayList<String>()
        array.forEach {
            if (selected.contains(it.key)) {
                // The "all" value is skipped ignoring case, and a selected Matcher with a null
                // requestKey throws.
                if (!it.requestKey!!.equals("all", true))
                    res.add(it.requestKey!!)
            }
        }
        return res
    }


}
