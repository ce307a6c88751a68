/*
 * Collects a first name, last name, email, a 14-character personal number and a region for a
 * service request, then posts them as an AddNewServiceSmartZala request. On view creation it
 * starts loading the region list, and the list's arrival builds the ActionRegionFragmentDialog.
 * Picking in that dialog calls back onPassName to fill the region field and onPassId to set the
 * branch. Every field's text watcher re-runs checkForChangeColorButton, which colours and enables
 * the send button from the current field contents. Window input mode and back handling are set in
 * onStart and undone in onStop and onDestroyView.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.dialogs.ActionRegionFragmentDialog
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.dialogs.OnPassDataCallback
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.requests.AddNewServiceSmartZala
import by.pribevia.mybeltelecom.rest.models.response.ModelRegion
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse
import by.pribevia.mybeltelecom.ui.BackPressedListener
import by.pribevia.mybeltelecom.ui.LocalizedTextInputEditText
import by.pribevia.mybeltelecom.utils.Utils
import kotlinx.android.synthetic.main.fragment_enable_service_full.*

class EnableServiceFullFragment : BaseFragment(), View.OnClickListener, BackPressedListener, OnPassDataCallback {

    var adapter: ArrayAdapter<String>? = null
    // Built once in getRegions when the region list arrives and null until then; the same instance
    // serves every later tap.
    var dialog: ActionRegionFragmentDialog? = null
    // Assigned only by the region request's result; as lateinit, reading it before then throws.
    lateinit var list: ArrayList<ModelRegion>
    var defaultRegion = "МИНСК"
    var defaultId = 5
    // Request body shared across the screen: branch is set on view creation and by onPassId, while
    // the names, personal number and email are filled only when sendData runs.
    val data = AddNewServiceSmartZala()

    // Called on an existing instance to build a fresh fragment. The bundle is attached before it
    // is filled, which works because the fragment holds the same Bundle object, so both ids still
    // end up in its arguments.
    fun newInstance(serviceId: String, tariffId: String): EnableServiceFullFragment {

        val fragment = EnableServiceFullFragment()
        val args = Bundle()
        fragment.arguments = args
        args.putString("serviceId", serviceId)
        args.putString("tariffId", tariffId)
        return fragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutRes, container, false)
    }

    // Runs every time the screen starts, so the title colour, back arrow, checked menu item and
    // ADJUST_PAN mode are re-applied after the screen comes back; ADJUST_PAN is reverted to
    // ADJUST_RESIZE in onDestroyView.
    override fun onStart() {
        super.onStart()
        baseActivity.setTitleColorBlack()
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        // Registered here and cleared in onStop, so back presses reach this fragment only while it
        // is started.
        baseActivity.backPressedListener = this
        baseActivity.navigationView.setCheckedItem(R.id.add_service)
        mainActivity?.let { activity ->
            Utils.hideKeyboard(activity)
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utils.hideKeyboard(baseActivity)

        edtRegionFull.setOnClickListener(this)
        bt_send_csa_full.setOnClickListener(this)
        // Starts the region request; the picker dialog cannot open until it returns.
        getRegions()
        // Set before any watcher is attached, so this default text triggers no button check.
        edtRegionFull.setText(defaultRegion)
        // Each of the five field watchers re-evaluates the send button after every edit, so its
        // state follows the latest text in all fields.
        edtFirstNameFull.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(charS: Editable?) {
                checkForChangeColorButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        edtSecondNameFull.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(charS: Editable?) {
                checkForChangeColorButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        edtEmailFull.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(charS: Editable?) {
                checkForChangeColorButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        edtPersonalNumFull.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(charS: Editable?) {
                // A complete personal number has 7 digits, a letter, 3 digits, 2 letters and a digit
                if (charS != null && charS.length == 14 && !charS.matches("^\\d{7}\\D\\d{3}\\D{2}\\d$".toRegex())) {
                    // Only a full 14-character entry is format-checked, so partial typing shows no
                    // error. A wrong entry such as 14 digits fails because the eighth character
                    // must be a non-digit; it sets the error, disables the button and returns
                    // before the general check.
                    edtPersonalNumFull.error = "Проверьте правильность личного номера"
                    bt_send_csa_full.setBackgroundResource(R.color.gray)
                    bt_send_csa_full.isClickable = false
                    bt_send_csa_full.isEnabled = false
                    return
                }
                checkForChangeColorButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        edtRegionFull.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(charS: Editable?) {
                checkForChangeColorButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        edtRegionFull.onFocusChangeListener
        edtRegionFull.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    try {
                        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                        // Without focusability, later taps on the field go to onClick instead of
                        // focusing it and raising the keyboard.
                        edtRegionFull.isFocusable = false
                        // The dialog exists only after the region list has loaded. Until then
                        // `dialog` is null and tapping the region field does nothing. It is shown
                        // in this screen's own manager, so it goes with the screen and is never
                        // restored without its list.
                        dialog?.show(childFragmentManager, "REGIONS")
                    } catch (e: NullPointerException) {
                        // activity!! throws when the fragment has no activity; that case is caught
                        // here and only printed.
                        e.printStackTrace()
                    }
                }
            }
        })
        // Branch 5 pairs with the "МИНСК" text set as the default region. onPassId keeps the
        // picked branch in the arguments, so it matches the region text restored with the view.
        data.branch = arguments?.getInt("branch", 5) ?: 5

    }

    // Routes taps on the region field, once it is non-focusable, to the picker, and taps on the
    // send button to sendData; other views fall through.
    override fun onClick(view: View?) {
        when (view?.id) {
            by.pribevia.my.R.id.edtRegionFull -> dialog?.show(childFragmentManager, "REGIONS")
            by.pribevia.my.R.id.bt_send_csa_full -> sendData()
        }

    }


    // Enables the send button only when both names and the email are non-empty, the email passes
    // Utils.isValidEmail, the personal number is exactly 14 characters and a region is set;
    // otherwise it greys and disables it. For example, a 13-character personal number keeps the
    // button grey whatever the other fields hold. Every caller here ignores the returned flag.
    private fun checkForChangeColorButton(): Boolean {
        val firstName = edtFirstNameFull.text.toString()

        val secondName = edtSecondNameFull.text.toString()
        val email = edtEmailFull.text.toString()
        val personalNum = edtPersonalNumFull.text.toString()
        val region = edtRegionFull.text.toString()

        return if (firstName.isNotEmpty() && secondName.isNotEmpty() && email.isNotEmpty()
            && personalNum.length == 14 && region.isNotEmpty() && Utils.isValidEmail(email)) {
            bt_send_csa_full.setBackgroundResource(R.color.colorAccent)
            bt_send_csa_full.isClickable = true
            bt_send_csa_full.isEnabled = true
            true
        } else {
            bt_send_csa_full.setBackgroundResource(R.color.gray)
            bt_send_csa_full.isClickable = false
            bt_send_csa_full.isEnabled = false
            false
        }

    }

    // Copies the four typed fields into data just before the request; branch is already set, and
    // the region text itself is not sent. On success the progress dialog is cancelled and an info
    // dialog is shown whose result opens the main screen.
    private fun sendData() {
        data.first_name = edtFirstNameFull.text.toString()
        data.last_name = edtSecondNameFull.text.toString()
        data.personal_number = edtPersonalNumFull.text.toString()
        data.email = edtEmailFull.text.toString()

        enqueue(client.addNewServiceSmartZala(data), object : RestFactory.CallbackResponse<StatusResponse>() {

            // Here data is the StatusResponse parameter, which shadows the request field of the
            // same name.
            override fun result(data: StatusResponse) {
                cancelDialog()

                InfoFragmentDialog.newInstance(getStringForLayoutByKey("service_request_send_1"),
                    getStringForLayoutByKey("service_request_send_2"), false)
                    .setOnResultListener(object : BaseFragmentDialog.ResultListener<Any> {
                        override fun onResult(result: Any?) {
                            Utils.openMainScreen(baseActivity)
                        }
                    })
                    .show(fragmentManager)
            }
        })
    }

    // Called by the region dialog with the picked region's name; the text change also re-runs the
    // button check through the region watcher.
    override fun onPassName(name: String) {
        edtRegionFull.setText(name)
    }

    // Called by the region dialog with the picked branch id; when the fragment has no arguments
    // bundle only data.branch is updated.
    override fun onPassId(integer: Int) {
        data.branch = integer
        arguments?.putInt("branch", integer)
    }

    // Fetches regions and, on success, keeps a copy of the list and creates the picker dialog with
    // this fragment as its OnPassDataCallback. The dialog is created only if none exists yet, so a
    // repeat load keeps the first dialog.
    private fun getRegions() {
        try {
            if (adapter == null) {
                enqueue(client?.regions, object : RestFactory.CallbackResponse<ArrayList<ModelRegion>>() {

                    override fun result(data: ArrayList<ModelRegion>) {
                        cancelDialog()
                        this@EnableServiceFullFragment.list = ArrayList(data)
                        if (dialog == null) {
                            dialog = ActionRegionFragmentDialog().newInstance(
                                this@EnableServiceFullFragment, this@EnableServiceFullFragment.list)
                        }
                    }

                    // Overridden with an empty body, so this load does nothing at the progress
                    // hook.
                    override fun showProgressDialogCallback() {}
                })
            }
        } catch (e: Exception) {
            e.message
        }
    }

    override fun getTitle(): String {
        return getStringForLayoutByKey("ios.menu_add_service")
    }

    override fun isBackCanBePressed(): Boolean {
        return true
    }

    // Clears the listener set in onStart so a stopped screen no longer takes back presses.
    override fun onStop() {
        super.onStop()
        baseActivity.backPressedListener = null
    }

    // Undoes the setup from onStart: hides the back toggle and puts the window back to
    // ADJUST_RESIZE for the next screen.
    override fun onDestroyView() {
        super.onDestroyView()
        baseActivity.setTitleColorBlack()
        hideToggleBackButton()
        mainActivity?.let { activity ->
            Utils.hideKeyboard(activity)
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

    }

    // Read by onCreateView through the layoutRes property.
    override fun getLayoutRes(): Int = R.layout.fragment_enable_service_full

    override fun initViews(view: View) {}


}
