/*
 * Lets the user enter or change the account email and sends it to the server. A text watcher turns
 * the save label on (accent colour) only for a non-empty, valid address and off (grey) otherwise.
 * On view creation the field is prefilled from UserStorage. Tapping save calls updateUser, and on
 * a response carrying a user it writes that user into UserStorage and returns to the previous
 * screen. The back toggle is shown in onActivityCreated and hidden in onDestroyView, so those two
 * stay paired.
 */
package by.pribevia.mybeltelecom.fragments.main.statistics.email

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.User
import by.pribevia.mybeltelecom.rest.models.response.RegistrationResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils

class EmailInputFragment : BaseFragment(), View.OnClickListener {

    /**
     * Runs after every edit, including programmatic setText calls. The isAdded check stops the
     * view!! and activity!! lookups from running while the fragment is detached.
     */
    private val listenerEmail = object : TextWatcher {
        override fun afterTextChanged(p0: Editable) {
            if (isAdded) {
                if(!p0.toString().isEmpty()) {
                    if (Utils.isValidEmail(p0.toString())) {
                        view!!.findViewById<LocalizedTextView>(R.id.tvSave)?.setTextColor(
                            ContextCompat.getColor(
                                activity?.applicationContext!!,
                                R.color.colorAccent
                            )
                        )
                        view!!.findViewById<LocalizedTextView>(R.id.tvSave)?.isEnabled = true
                    } else {
                        view!!.findViewById<LocalizedTextView>(R.id.tvSave)?.setTextColor(
                            ContextCompat.getColor(
                                activity?.applicationContext!!,
                                R.color.greyInfo
                            )
                        )
                        view!!.findViewById<LocalizedTextView>(R.id.tvSave)?.isEnabled = false
                    }
                } else {
                    view!!.findViewById<LocalizedTextView>(R.id.tvSave)?.setTextColor(
                        ContextCompat.getColor(
                            activity?.applicationContext!!,
                            R.color.greyInfo
                        )
                    )
                    view!!.findViewById<LocalizedTextView>(R.id.tvSave)?.isEnabled = false
                }
            }
        }

        override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

        }

        override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

        }
    }

    /**
     * Builds a new fragment with no arguments; it reads nothing from the instance it is called on.
     */
    fun newInstance(): EmailInputFragment {
        return EmailInputFragment()
    }

    override fun getTitle(): String {
        return getStringForLayoutByKey("ios.add_email")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutRes(), container, false)
    }

    override fun initViews(view: View) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LocalizedTextView>(R.id.tvSave)?.setOnClickListener(this)
        view.findViewById<LocalizedTextInputEditText>(R.id.etEmail)?.addTextChangedListener(listenerEmail)
        // The watcher is attached before the stored email is set, so setText fires it and may
        // enable save for a valid address. The branch below runs afterwards and disables save
        // again, so an unchanged stored email cannot be resubmitted until the user edits it.
        val user = UserStorage.getInstance()?.userData
        if (!user?.email.isNullOrEmpty()){
            view.findViewById<LocalizedTextInputEditText>(R.id.etEmail)?.setText(user?.email)
            view.findViewById<LocalizedTextView>(R.id.tvSave)?.setTextColor(
                ContextCompat.getColor(
                    activity?.applicationContext!!,
                    R.color.greyInfo
                )
            )
            view.findViewById<LocalizedTextView>(R.id.tvSave)?.isEnabled = false
        } else {
            view.findViewById<LocalizedTextView>(R.id.tvSave)?.setTextColor(
                ContextCompat.getColor(
                    activity?.applicationContext!!,
                    R.color.colorAccent
                )
            )
            view.findViewById<LocalizedTextView>(R.id.tvSave)?.isEnabled = true
        }
    }

    /**
     * Changes the shared activity toolbar: it shows the back toggle with icon_back and makes the
     * title text black.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity?.toolbar?.setTitleTextColor(Color.BLACK)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_statistics_input_email
    }

    override fun onClick(v: View?) {
        val savedUser = UserStorage.getInstance()?.userData
        when (v?.id) {
            by.pribevia.my.R.id.tvSave -> {
                val email = view!!.findViewById<LocalizedTextInputEditText>(R.id.etEmail)?.text.toString()
                // An empty field does nothing: no request, no message.
                if(!email.isEmpty()) {
                    // Resubmitting the stored email only shows a snackbar and sends no request.
                    if (email == savedUser?.email) {
                        showSnackbar(getStringForLayoutByKey("email_same"))
                    } else {
                        // The request body is a fresh User with only the email set, addressed by
                        // the stored user's id.
                        enqueue(client.updateUser(savedUser?.id, User().setEmail(email)), object : RestFactory.CallbackResponse<RegistrationResponse>() {
                            override fun result(data: RegistrationResponse) {
                                cancelProgressDialog()
                                // A response without a user only dismisses the progress dialog, so
                                // the screen stays open and storage is unchanged. Otherwise the
                                // response user replaces the stored one and gets the server's
                                // email with verification reset to 0.
                                if (data.user != null) {
                                    savedUser?.email = email
                                    UserStorage.getInstance()?.userData = data.user
                                    UserStorage.getInstance()?.userData?.email = email
                                    savedUser?.setEmail(data.user.email)?.setIsEmailVerified(0)
                                    UserStorage.getInstance()!!.userData!!.setEmail(data.user.email).setIsEmailVerified(0)
                                    showSnackbar(
                                        getStringForLayoutByKey("s_check_email") + "\n" +
                                                getStringForLayoutByKey("mobile.s_check_email_description")
                                    )
                                    // Leaves the screen only after storage is updated, so the
                                    // previous screen reads the new email.
                                    baseActivity?.onBackPressed()
                                }
                            }
                        })
                    }
                }

            }
        }
    }

    /**
     * Undoes the toggle shown in onActivityCreated, so the next screen does not inherit the back
     * button.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideToggleBackButton()
    }
}
