/*
 * Hosts the sign-in screens in the container view, starting with WelcomeFragment. It listens for
 * the soft keyboard opening and closing. When the keyboard opens, it enlarges a bottom spacer view
 * inside whichever known auth fragment is current, and shrinks it back when the keyboard closes.
 * Back presses first ask backPressedListener, then either pop the back stack or, at the root,
 * finish with RESULT_CANCELED. The keyboard is hidden whenever the activity stops.
 */
package by.pribevia.mybeltelecom.activities

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.auth.CaptchaFragment
import by.pribevia.mybeltelecom.fragments.auth.EmailAuthFragment
import by.pribevia.mybeltelecom.fragments.auth.LoginFragment
import by.pribevia.mybeltelecom.fragments.auth.PasswordFragment
import by.pribevia.mybeltelecom.fragments.auth.RecoveryPasswordFragment
import by.pribevia.mybeltelecom.fragments.auth.RegistryFragment
import by.pribevia.mybeltelecom.fragments.auth.WelcomeFragment
import by.pribevia.mybeltelecom.utils.Utils

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

import unnamed.toPx
import unnamed.updateLayoutParams

class LoginActivity : BaseActivity() {

    var country = "BY"
    var phone = ""

    override fun initViews() {}

    override fun openChatByPush(instance: String?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        Log.d("Login", Utils.getScreenSizeInches(this).toString())
        // Expands the bottom spacer of the current auth screen while the keyboard is shown
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            // This is computed once, when the listener is created: the value 300 passed through
            // toPx.
            val height = 300.toPx().toFloat()
            override fun onVisibilityChanged(isOpen: Boolean) {
                Log.d("Login", isOpen.toString())
                // Only the fragment currently shown in the container is checked. Any fragment type
                // not matched below leaves the layout untouched.
                val f = supportFragmentManager.findFragmentById(by.pribevia.my.R.id.container)
                if (f is CaptchaFragment) {
                    // requireView throws if the fragment has no view yet. Each fragment type has
                    // its own spacer id, so a new auth fragment needs its own branch here.
                    val v = f.requireView().findViewById<View>(R.id.view_bottom_extended_captcha)
                    if (isOpen)
                        // The keyboard is open, so the spacer grows to height. When the keyboard
                        // closes, the branch below sets it back to 1f.
                        v.updateLayoutParams(height)
                    else
                        v.updateLayoutParams(1f)
                } else if (f is EmailAuthFragment) {
                    val v = f.requireView().findViewById<View>(R.id.view_bottom_extended_email)
                    if (isOpen)
                        v.updateLayoutParams(height)
                    else
                        v.updateLayoutParams(1f)
                } else if (f is LoginFragment) {
                    val v = f.requireView().findViewById<View>(R.id.view_bottom_extended)
                    if (isOpen)
                        v.updateLayoutParams(height)
                    else
                        v.updateLayoutParams(1f)
                } else if (f is PasswordFragment) {
                    val v = f.requireView().findViewById<View>(R.id.view_bottom_extended_pwd)
                    if (isOpen)
                        v.updateLayoutParams(height)
                    else
                        v.updateLayoutParams(1f)
                } else if (f is RecoveryPasswordFragment) {
                    val v = f.requireView().findViewById<View>(R.id.view_bottom_extended_recovery)
                    if (isOpen)
                        v.updateLayoutParams(height)
                    else
                        v.updateLayoutParams(1f)
                } else if (f is RegistryFragment) {
                    val v = f.requireView().findViewById<View>(R.id.view_bottom_extended_registry)
                    if (isOpen)
                        v.updateLayoutParams(height)
                    else
                        v.updateLayoutParams(1f)
                }
            }
        })

        initToolbar()
        hideBackButton()
        // WelcomeFragment is the first screen shown after the toolbar is set up with the back
        // button hidden.
        replaceFragment(by.pribevia.my.R.id.container, WelcomeFragment.newInstance(), true)
    }

    override fun onBackPressed() {
        // If the current listener reports that back cannot be pressed, the event is consumed and
        // nothing happens.
        backPressedListener?.let {
            if (!it.isBackCanBePressed) return@onBackPressed
        }
        // With zero or one back-stack entries, the activity closes instead of popping. The caller
        // then receives RESULT_CANCELED, meaning login was abandoned.
        if (supportFragmentManager.backStackEntryCount <= 1) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        // Hiding the keyboard here keeps it from staying open after the activity leaves the
        // screen.
        Utils.hideKeyboard(this)
    }
}
