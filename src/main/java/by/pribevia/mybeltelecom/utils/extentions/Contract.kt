/*
 * Inflates a menu resource into a popup anchored to a view, routes item clicks to the caller and
 * shows it with icons forced on.
 */
package by.pribevia.mybeltelecom.utils.extentions

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu

fun Context.showPopupMenu(menuResID: Int, toView: View, onItemClick: (MenuItem) -> Boolean): PopupMenu {

    val menu = PopupMenu(this, toView)
    menu.menuInflater.inflate(menuResID, menu.menu)
    menu.setOnMenuItemClickListener {
        // The callback's Boolean is returned as whether the click was handled.
        return@setOnMenuItemClickListener onItemClick(it)
    }
    // Shown through MenuPopupHelper so that item icons are displayed
    val menuBuilder = menu.menu as MenuBuilder
    val menuPopupHelper = MenuPopupHelper(this, menuBuilder, toView)
    menuPopupHelper.setForceShowIcon(true)
    menuPopupHelper.show()
    // The popup on screen comes from menuPopupHelper, not from this menu's own show().
    return menu
}
