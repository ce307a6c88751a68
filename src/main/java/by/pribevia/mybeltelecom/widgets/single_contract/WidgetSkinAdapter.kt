/*
 * Shows three widget colour skins as preview tiles, lets the user highlight one and reports the
 * tapped position to a Listener. The list only holds the positions 0 to 2, filled in `init`.
 * Binding reads the position to pick a fixed set of background, refresh icon, logo and text colour
 * resources. `oldIndex` and `oldHolder` track the highlighted tile. Binding position 0 marks it as
 * chosen, and a tap moves the inner-frame highlight from the old holder to the tapped one.
 */
package by.pribevia.mybeltelecom.widgets.single_contract

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData

class WidgetSkinAdapter(
    private val activity: Activity,
    private val listener: Listener
) : RecyclerView.Adapter<WidgetSkinAdapter.SkinBalanceViewHolder>() {

    /**
     * Holds 0, 1 and 2. Only its size matters, since binding uses the adapter position and not the
     * stored values.
     */
    var list = arrayListOf<Int>()
    /**
     * Holder of the highlighted tile. The click handler clears its frame when another tile is
     * tapped.
     */
    private var oldHolder: WidgetSkinAdapter.SkinBalanceViewHolder? = null
    /**
     * Position of the highlighted tile, where -1 means none.
     */
    private var oldIndex = -1


    interface Listener {
        fun onItemClick(position: Int)
    }

    class SkinBalanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val frameWidgetSkin: FrameLayout = itemView.findViewById(R.id.frameWidgetSkin)
        val rltWidgetSkin: RelativeLayout = itemView.findViewById(R.id.rltWidgetSkin)
        val imgWidgetSkin: ImageView = itemView.findViewById(R.id.imgWidgetSkin)
        val btkLogoSkin: ImageView = itemView.findViewById(R.id.btkLogoSkin)
        val txtWidgetBalanceSkin: TextView = itemView.findViewById(R.id.txtWidgetBalanceSkin)
        val txtWidgetTariffSkin: TextView = itemView.findViewById(R.id.txtWidgetTariffSkin)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetSkinAdapter.SkinBalanceViewHolder {
        val itemView: View = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_widget_skin, parent, false)
        return WidgetSkinAdapter.SkinBalanceViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: WidgetSkinAdapter.SkinBalanceViewHolder, position: Int) {
        // These defaults are the black skin, used for position 0 and for any position that is
        // neither 1 nor 2.
        var background = R.drawable.shape_widget_black
        var image = R.drawable.ic_widget_update_white
        var logo = R.drawable.btk_logo_white
        var textColor = R.color.white
        try {
            when (position) {
                0 -> {
                    // Every bind of position 0 records it as chosen, so before any tap the black
                    // skin starts out highlighted.
                    oldHolder = holder
                    oldIndex = position
                }
                1 -> {
                    background = R.drawable.shape_widget_gray
                    image = R.drawable.ic_widget_update_black
                    logo = R.drawable.btk_logo_gray
                    // Clears the frame for the gray tile. The selection check at the end of
                    // binding then sets the highlight again if this tile is the chosen one.
                    holder.frameWidgetSkin.setBackgroundResource(0)
                    textColor = R.color.black
                }
                2 -> {
                    background = R.drawable.shape_widget_white
                    image = R.drawable.ic_widget_update_blue
                    logo = R.drawable.btk_logo_blue
                    holder.frameWidgetSkin.setBackgroundResource(0)
                    textColor = R.color.black
                }
            }

            holder.rltWidgetSkin.setBackgroundResource(background)
            holder.imgWidgetSkin.setImageResource(image)
            holder.btkLogoSkin.setImageResource(logo)
            holder.txtWidgetBalanceSkin.setTextColor(ContextCompat.getColor(activity, textColor))
            holder.txtWidgetTariffSkin.setTextColor(ContextCompat.getColor(activity, textColor))
            // The tariff label text comes from `localData` by key and is the same on all three
            // tiles.
            holder.txtWidgetTariffSkin.text = localData.getStringForLayoutByKey("ios.show_contract_tariff")

            holder.frameWidgetSkin.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Records and reports the tapped position, then moves the inner-frame drawable
                    // from the previous holder to this one.
                    oldIndex = position

                    listener.onItemClick(position)

                    if (oldHolder != null &&
                        oldHolder!!.frameWidgetSkin != null)
                        oldHolder!!.frameWidgetSkin.setBackgroundResource(0)

                    holder.frameWidgetSkin.setBackgroundResource(R.drawable.shape_widget_black_inner)
                    oldHolder = holder
                }
            })

            // Reapplied on each bind because holders are recycled. For example, after tile 2 is
            // tapped, `oldIndex` is 2, so binding position 2 draws the inner frame and positions 0
            // and 1 get none.
            if (oldHolder != null) {
                if (oldIndex != -1 &&
                    oldIndex == position)
                    holder.frameWidgetSkin.setBackgroundResource(R.drawable.shape_widget_black_inner)
                else
                    holder.frameWidgetSkin.setBackgroundResource(0)
            }
        }
        catch (e : Exception) {
            e.message
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Fills the list with 0, 1 and 2, so `getItemCount` returns 3 and exactly three tiles are
     * shown.
     */
    init {
        list = arrayListOf()
        for(i in 0..2) {
            list.add(i)
        }
    }
}
