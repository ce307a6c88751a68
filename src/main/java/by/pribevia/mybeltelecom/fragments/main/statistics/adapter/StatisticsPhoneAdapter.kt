/*
 * Shows strings of the form "main;info" as rows, with the first row styled as a larger total. Each
 * string is split on semicolons into the two text fields. The position passed to bind decides
 * whether the first-row styling applies.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics.adapter

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class StatisticsPhoneAdapter(private val list: List<String>) :
    RecyclerView.Adapter<StatisticsPhoneAdapter.PhoneViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PhoneViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_statistics_traffic_phone, parent, false
        )
    )

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: PhoneViewHolder, position: Int) {
        try {
            holder.bind(list[position], position)
        } catch (e: Exception) {
            e.message
        }
    }

    class PhoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(line: String, position: Int) {
            // Example: "12.50;Balance" gives txtMain "12.50" and txtInfo "Balance"; a string with
            // no ";" makes arrayInfo[1] throw after txtMain is set, and onBindViewHolder catches
            // it.
            val arrayInfo = line.split(";")
            itemView.findViewById<TextView>(R.id.txtMain).text = arrayInfo[0]

            itemView.findViewById<LocalizedTextView>(R.id.txtInfo).text = arrayInfo[1]
            // Only the row at position 0 gets the text stored under key "rub" appended, txtMain
            // enlarged to 36sp and the icon shown.
            if (position == 0) {
                val s= arrayInfo[0]+localData.getStringForLayoutByKey("rub")
                itemView.findViewById<TextView>(R.id.txtMain).text =s
                itemView.findViewById<TextView>(R.id.txtMain).setTextSize(TypedValue.COMPLEX_UNIT_SP,36f)
                itemView.findViewById<ImageView>(R.id.imgTrafficIcon).visibility = View.VISIBLE
            }
        }
    }
}
