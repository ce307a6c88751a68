/*
 * Shows a list of Inetstat records in a RecyclerView, picking one of two row layouts per item.
 * getItemViewType returns 2 when a record's num equals typeVideo and 1 otherwise.
 * onCreateViewHolder inflates the film layout for 2 and the session layout for anything else.
 * onBindViewHolder then calls bind on the holder, which runs either the film override or the base
 * version. The adapter only reads its list.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.rest.models.response.statistics.Inetstat
import by.pribevia.mybeltelecom.ui.LocalizedTextView

class StatisticsDetailingAdapter(private val list: List<Inetstat>) :
    RecyclerView.Adapter<StatisticsDetailingAdapter.DetailingViewHolder>() {

    val typeTraffic = "Traffic"
    /**
     * Value of Inetstat.num that marks a row as a film; getItemViewType compares with ==, so the
     * match is exact and case-sensitive.
     */
    val typeVideo = "Video"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailingViewHolder {
        lateinit var holder: DetailingViewHolder

        when (viewType) {
            //Film
            2 -> {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_statistics_detailing_film,
                    parent, false
                )
                // DetailingFilmViewHolder extends DetailingViewHolder, so it can be stored in
                // holder; its bind override fills the film fields instead of the session fields.
                holder = DetailingFilmViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_statistics_detailing_film,
                        parent, false
                    )
                )
            }

            else -> {
                // Any view type other than 2, including the 1 from getItemViewType, gets the
                // standard session layout.
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_statistics_detailing,
                    parent, false
                )
                holder = DetailingViewHolder(view)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: DetailingViewHolder, position: Int) {
        try {
            holder.bind(list[position])
        } catch (e: Exception) {
            e.message
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Example: num = "Video" gives 2 and the film layout; "video" or any other string gives 1.
        return if (list[position].num == typeVideo) {
            //Film
            2
        }
        else {
            1
        }
    }

    open inner class DetailingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Open so the film holder can replace it; this version writes start, stop and time_on as
         * they are, and both traffic counts through toString.
         */
        open fun bind(inetstat: Inetstat) {
            itemView.findViewById<LocalizedTextView>(R.id.tvStartInfo).text = inetstat.start
            itemView.findViewById<LocalizedTextView>(R.id.tvEndInfo).text = inetstat.stop
            itemView.findViewById<LocalizedTextView>(R.id.tvDurationInfo).text = inetstat.time_on
            itemView.findViewById<LocalizedTextView>(R.id.tvInTrafficInfo).text = inetstat.in_trf.toString()
            itemView.findViewById<LocalizedTextView>(R.id.tvOutTrafficInfo).text = inetstat.out_trf.toString()
        }
    }

    inner class DetailingFilmViewHolder(itemView: View) : DetailingViewHolder(itemView) {
        override fun bind(inetstat: Inetstat) {
            itemView.findViewById<LocalizedTextView>(R.id.tvFilmInfo).text = inetstat.chrg_srv_dsc
            itemView.findViewById<LocalizedTextView>(R.id.tvFilmCostInfo).text = inetstat.air.toString()
            itemView.findViewById<LocalizedTextView>(R.id.tvFilmDateInfo).text = inetstat.start
        }
    }

}
