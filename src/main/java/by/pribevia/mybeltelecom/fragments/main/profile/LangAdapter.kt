/*
 * Lists the app's languages from two parallel resource arrays, one of display names and one of
 * compact codes. Binding checks the row whose code equals currentLang and unchecks every other
 * row. Tapping an unchecked row saves that code through localeManager and moves the check mark to
 * it. It then clears localData's current state and restarts MainActivity in a fresh task while
 * finishing the current activity.
 */
package by.pribevia.mybeltelecom.fragments.main.profile

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.MainActivity
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.localeManager
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener

class LangAdapter(
    private val activity: Activity,
    private val currentLang: String
) :
    RecyclerView.Adapter<LangAdapter.ViewHolder>() {

    /**
     * Index i of both arrays describes the same language. getItemCount follows list, so listLang
     * needs at least as many entries.
     */
    val list: Array<String> = activity.resources!!.getStringArray(R.array.languages)
    val listLang: Array<String> = activity.resources!!.getStringArray(R.array.languages_compact)

    /**
     * The row tapped last; its check mark is hidden on the next tap, before it is replaced by the
     * new row.
     */
    private var previousItemView: View? = null
    /**
     * Set during binding to the row matching currentLang. It is only read through its getter.
     */
    private var firstItemView: View? = null

    /**
     * Copied into each holder when the holder is created, so assigning it later does not reach
     * holders that already exist.
     */
    var onClick: ((position: String) -> Unit)? = null

    fun getPreviousItemView(): View? {
        return previousItemView
    }

    fun setPreviousItemView(previousItemView: View?) {
        this.previousItemView = previousItemView
    }

    fun getFirstItemView(): View? {
        return firstItemView
    }

    fun setFirstItemView(firstItemView: View?) {
        this.firstItemView = firstItemView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lang, parent, false)

        return ViewHolder(view).apply {
            this.onClick = this@LangAdapter.onClick
        }
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // One position indexes both arrays, pairing a display name with its compact code.
        holder.bind(list[position], listLang[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var onClick: ((position: String) -> Unit)? = null

        fun bind(name: String, compact: String) {

            try {
                itemView.findViewById<TextView>(R.id.tv_name_item).text = name

                // The listener is set again on every bind, so a recycled view gets the language of
                // its new position.
                itemView.setSafeOnClickListener {
                    // Tapping the language that is already checked does nothing and causes no
                    // restart.
                    if (itemView.findViewById<ImageView>(R.id.iv_check)?.isVisible == true) {
                        return@setSafeOnClickListener
                    }

                    // The new code is saved before MainActivity is started again.
                    localeManager.setLang(compact)
                    itemView.findViewById<ImageView>(R.id.iv_check)?.visibility = View.VISIBLE
                    previousItemView?.findViewById<ImageView>(R.id.iv_check)?.visibility =
                        View.INVISIBLE
                    previousItemView = itemView

                    localData.removeCurrentState()

                    val intent = Intent(activity.applicationContext, MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK removes the existing task, so the
                    // restarted MainActivity is the only activity in it. finish() closes this
                    // activity as well.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // Marks this launch as a language change; the key and value are the same
                    // string.
                    intent.putExtra(
                        "EXTRA_CHANGE_LANG",
                        "EXTRA_CHANGE_LANG"
                    )
                    activity.startActivity(intent)
                    activity.finish()
                }

                // Views are recycled, so the check mark must be set to visible or invisible
                // explicitly on every bind.
                if (currentLang == compact) {
                    itemView.findViewById<ImageView>(R.id.iv_check)?.visibility = View.VISIBLE
                    firstItemView = itemView
                } else {
                    itemView.findViewById<ImageView>(R.id.iv_check)?.visibility = View.INVISIBLE
                }
                itemView.findViewById<TextView>(R.id.tv_name_item).text = name
            } catch (e: Exception) {
                // Any exception while binding is caught and dropped, leaving the row as far as it
                // got.
                e.message
            }
        }
    }
}
