package by.pribevia.mybeltelecom.utils.extentions

import android.app.Activity
import android.os.Build
import android.view.View

import androidx.core.content.ContextCompat

import by.pribevia.mybeltelecom.R

/**
 * White status bar with dark icons, matching the white toolbars. Before Android 6 the icons cannot
 * be dark, so the theme's status bar is kept.
 */
fun changeStatusBar(activity: Activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.white)
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
