/*
 * A profile screen for widget settings with a fixed Russian title. When the view is created, it
 * marks the profile item in the navigation drawer. After the activity is created, it sets a black
 * toolbar title and a black menu-style back icon. It also asks to take part in the options menu.
 */
package by.pribevia.mybeltelecom.fragments.main.profile

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment

class WidgetSettingsFragment : BaseAnimatedFragment() {

    override fun getLayoutRes(): Int {
        return R.layout.fragment_widget_settings
    }

    override fun getTitle(): String {
        return "Настройки виджета"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs on every view creation, so the drawer keeps highlighting profile when returning to
        // this screen.
        baseActivity.navigationView.setCheckedItem(R.id.profile)
        return inflater.inflate(layoutRes, container, false)
    }

    override fun initViews(view: View?) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment would receive no options-menu callbacks.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Uses the left-menu icon here, while other profile screens use the back arrow.
        changeBackButtonImage(R.drawable.ic_left_menu_black)
        baseActivity.toolbar.setTitleTextColor(Color.BLACK)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mLayoutManager = GridLayoutManager(baseActivity, 3);


    }


    companion object {
        /**
         * Takes no arguments, so each call creates a fresh fragment with no saved state.
         */
        fun newInstance(): WidgetSettingsFragment {
            return WidgetSettingsFragment()
        }
    }
}
