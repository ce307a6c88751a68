/*
 * Serves as the first screen of the auth flow. It hides the back button and keeps the keyboard
 * hidden, and it draws the logo text in a font bundled in the assets. It offers three exits: login
 * and registration each replace the fragment in the container, passing true, while guest starts
 * MainActivity with a "guest" extra set to true.
 */
package by.pribevia.mybeltelecom.fragments.auth

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.activities.MainActivity
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.extentions.setSafeOnClickListener

class WelcomeFragment : BaseFragment()  {

    companion object {
        fun newInstance(): WelcomeFragment {
            return WelcomeFragment()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hideBackButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps the keyboard hidden here, whereas RegistryFragment forces it to be visible.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Loads the typeface from the app's assets each time the view is created.
        requireView().findViewById<LocalizedTextView>(R.id.textLogoWelcome).typeface = Typeface.createFromAsset(requireActivity().assets, "prg76__c.ttf")

        requireView().findViewById<LocalizedTextView>(R.id.bt_login)?.setSafeOnClickListener {
            replaceFragment(by.pribevia.my.R.id.container, LoginFragment.newInstance(), true)
        }

        requireView().findViewById<LocalizedTextView>(R.id.bt_register)?.setSafeOnClickListener {
            // Calls newInstance with no argument, so the registration phone field starts empty.
            replaceFragment(by.pribevia.my.R.id.container, RegistryFragment.newInstance(), true)
        }

        requireView().findViewById<LocalizedTextView>(R.id.guest)?.setSafeOnClickListener {
            // Opens the main screen as a guest through a boolean extra; no flags are added, and
            // this activity is not finished here.
            baseActivity.startActivity(Intent(baseActivity, MainActivity::class.java).putExtra("guest", true))
        }
    }

    override fun getLayoutRes() = R.layout.fragment_auth_welcome

    override fun initViews(view: View) {
    }
}
