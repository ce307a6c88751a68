/*
 * Builds the picker's list once per view creation from libphonenumber's supported regions. Each
 * region becomes a Country with a name in the default locale, the region code and the dial code as
 * a string, and the list is sorted by name. The adapter shows a filtered copy that the search
 * field replaces on every edit, and a tap on a row calls the listener set through setListener.
 */
package by.pribevia.mybeltelecom.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.utils.extentions.onAfterTextChanged
import by.pribevia.mybeltelecom.utils.extentions.setGone

import com.mukesh.countrypicker.CountryPickerListener

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.util.Locale

/**
 * Country picker: every region libphonenumber knows, named in the current language, with its dial
 * code. A tap hands name, ISO code and dial code (digits, e.g. "375") to the listener; the caller
 * dismisses the dialog. There are no flag images, so the flag id is 0.
 */
class CustomCountryDialogFragment : DialogFragment() {

    /**
     * Optional: with no listener set, taps on rows do nothing.
     */
    private var listener: CountryPickerListener? = null
    /**
     * Set only through newInstance and kept in a field; a dialog built with the no-argument
     * constructor keeps the empty string.
     */
    private var title: String = ""

    fun setListener(listener: CountryPickerListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_country_picker, container, false)
        try {
            dialog?.window?.setBackgroundDrawableResource(R.drawable.shape_dialog)
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        } catch (ei: NullPointerException) {
            ei.printStackTrace()
        }
        v.findViewById<TextView>(R.id.title).text = title
        // setGone receives whether the title is empty; the phone dialog opens the picker with an
        // empty title.
        v.findViewById<TextView>(R.id.title).setGone(title.isEmpty())

        val phoneUtil = PhoneNumberUtil.createInstance(requireContext())
        val countries = phoneUtil.supportedRegions
            .map { Country(Locale("", it).getDisplayCountry(Locale.getDefault()), it, phoneUtil.getCountryCodeForRegion(it).toString()) }
            .sortedBy { it.name }
        val adapter = CountryAdapter(countries)
        val rv = v.findViewById<RecyclerView>(R.id.rv_countries)
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter
        // The list is narrowed to names or dial codes containing the typed text.
        v.findViewById<EditText>(R.id.edt_search).addTextChangedListener(onAfterTextChanged { text ->
            val query = text.trim()
            // Name matching ignores case, while a dial code must contain the query as typed; an
            // empty or blank query matches everything and restores the full list, and "37" keeps
            // every code that contains 37, such as 375.
            adapter.shown = countries.filter { it.name.contains(query, true) || it.dialCode.contains(query) }
            adapter.notifyDataSetChanged()
        })
        return v
    }

    private class Country(val name: String, val code: String, val dialCode: String)

    private inner class CountryAdapter(var shown: List<Country>) : RecyclerView.Adapter<CountryAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val country = shown[position]
            holder.name.text = country.name
            holder.dialCode.text = "+" + country.dialCode
            holder.itemView.setOnClickListener {
                listener?.onSelectCountry(country.name, country.code, country.dialCode, 0)
            }
        }

        override fun getItemCount() = shown.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.txt_country_name)
            val dialCode: TextView = view.findViewById(R.id.txt_dial_code)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String): CustomCountryDialogFragment {
            val dialog = CustomCountryDialogFragment()
            dialog.title = title
            return dialog
        }
    }
}
