/*
 * Shows the settings screen, with rows that open the language chooser and the about screen. Each
 * time it starts, it marks the settings item in the navigation drawer. Once the activity exists,
 * it sets a black menu-style back icon and a black title. Each new view gets its click listeners
 * and a language label read from localeManager.
 */
package by.pribevia.mybeltelecom.fragments.main.settings

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.fragments.main.AboutFragment
import by.pribevia.mybeltelecom.fragments.main.profile.LangFragment
import by.pribevia.mybeltelecom.localeManager
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener

class SettingsFragment : BaseFragment() {
    override fun getTitle() = getStringForLayoutByKey("setings")

    override fun getLayoutRes() = R.layout.fragment_settings

    override fun initViews(view: View) {

    }

    override fun onStart() {
        super.onStart()

        // onStart also runs when this screen comes back into view, so the drawer highlight is set
        // again after returning from another screen.
        baseActivity.navigationView.setCheckedItem(R.id.settings)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        changeBackButtonImage(R.drawable.ic_left_menu_black)
        baseActivity.setTitleColorBlack()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.lnr_lang).setSafeOnClickListener {
            replaceFragment(LangFragment(), true)
        }

        // Unlike the language row, this call passes a container id explicitly.
        requireView().findViewById<LinearLayout>(R.id.about_app).setSafeOnClickListener {
            // the container id comes from the by.pribevia.my resource class
            replaceFragment(by.pribevia.my.R.id.container, AboutFragment.newInstance(), true)
        }
        // This runs on every view creation, so the label shows whatever langForView returns at
        // that moment.
        requireView().findViewById<LocalizedTextView>(R.id.tv_lang).text = localeManager.langForView


    }

}
