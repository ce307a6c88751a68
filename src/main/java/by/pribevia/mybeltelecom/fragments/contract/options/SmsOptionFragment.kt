/*
 * Drives the screen for an SMS notification option on a contract: it shows the option's
 * description and price, a grid of phone numbers the notifications can go to, and a two-step flow
 * for adding a new number. Tapping a number in the grid goes through updateService, which sends a
 * request only while the option is enabled. Adding a number takes two presses of the same "next"
 * button. The first sends the phone and keeps the returned id in idForVerify and the composed
 * phone in number. The second sends the code, then either switches the service to the verified
 * phone or enables the option with idForVerify.
 */
package by.pribevia.mybeltelecom.fragments.contract.options

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.sapereaude.maskedEditText.MaskedEditText

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.data.eventbus.UpdateEventContract
import by.pribevia.mybeltelecom.dialogs.CustomCountryDialogFragment
import by.pribevia.mybeltelecom.rest.RestFactory
import by.pribevia.mybeltelecom.rest.models.Application
import by.pribevia.mybeltelecom.rest.models.OptionsItem
import by.pribevia.mybeltelecom.rest.models.PhoneVerification
import by.pribevia.mybeltelecom.rest.models.SmsPhoneCodeOptionRequest
import by.pribevia.mybeltelecom.rest.models.SmsPhoneOptionRequest
import by.pribevia.mybeltelecom.rest.models.UpdateServiceRequest
import by.pribevia.mybeltelecom.rest.models.requests.AddOptions
import by.pribevia.mybeltelecom.rest.models.response.SmsOptionResponse
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import by.pribevia.mybeltelecom.utils.Utils

import com.mukesh.countrypicker.CountryPickerListener

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.sentry.Sentry

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call

/**
 * A single onClick serves as the click listener for every tappable view and dispatches by view id,
 * so a new button needs both a listener in onViewCreated and a branch there.
 */
class SmsOptionFragment : BaseOptionsFragment(), View.OnClickListener {
    /**
     * The request that switches the option on or off; onClickTxtEnableOrDisableSms enqueues it as
     * given, and when it is null that tap does nothing.
     */
    var call: Call<ResponseBody>? = null
    var item: OptionsItem? = null
    var application: Application? = null
    /**
     * Id returned by the first verification step; it is the path value for the code check and the
     * verification id when enabling the option, and stays 0 until the first step succeeds.
     */
    var idForVerify: Int = 0
    /**
     * Phone verifications shown in the grid, extended in onViewCreated with the option's stored
     * phone and the user's own phone.
     */
    var list: ArrayList<PhoneVerification>? = null
    private lateinit var mainAdapterGrid: SmsOptionAdapter
    var name: String = ""
    var description: String = ""
    var price: String = ""
    /**
     * Country code without "+" joined to the local number without spaces; a code text of +375 and
     * a phone text of 29 123 45 67 give 375291234567.
     */
    var number: String = ""
    var confirmationCode: String = ""
    /**
     * Dial code and region default to Belarus and are replaced only by the country picker;
     * isNumberValid passes whether country is "BY" to the validator.
     */
    private var currentPrefNumber: String = "375"
    private var country: String = "BY"

    companion object {
        /**
         * The values are kept in plain fields rather than arguments, so they must be passed here
         * before the view is created, because onViewCreated dereferences item with !!.
         */
        fun newInstance(
            item: OptionsItem,
            call: Call<ResponseBody>?,
            application: Application?
        ): SmsOptionFragment {
            val fragment = SmsOptionFragment()
            fragment.call = call
            fragment.item = item
            fragment.application = application
            return fragment
        }
    }

    override fun getTitle(): String = getStringForLayoutByKey("mobile.sms_notification")

    override fun applyData(application: ArrayList<Application>) {
    }

    override fun initViews(view: View?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called, where the menu is cleared and no action items
        // show on this screen.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_sms_option

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(layoutRes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contractDetailsActivity.hideHeader()
        requireView().findViewById<LocalizedTextView>(R.id.txtEnableOrDisableSms).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.addNewNumber).setOnClickListener(this)
        requireView().findViewById<LocalizedTextView>(R.id.txtNextToInput).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgClearNumber).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgClearCode).setOnClickListener(this)
        requireView().findViewById<MaskedEditText>(R.id.edtCodePhoneSms).setOnClickListener(this)

        // The cast does not copy, so list is the same collection held by the item, and the
        // additions below also appear there; it also requires the runtime type to be an ArrayList.
        list = item!!.extra.action.phoneVerifications as ArrayList<PhoneVerification>
        // An enabled option turns the toggle label into the removal text; otherwise the layout's
        // own label stays.
        if (item!!.isOptionEnabled) requireView().findViewById<LocalizedTextView>(R.id.txtEnableOrDisableSms).text =
            getStringForLayoutByKey("ios.remove_service_title")

        requireView().findViewById<TextView>(R.id.txtSmsInfo).text = item?.description
        requireView().findViewById<TextView>(R.id.txtSmsPrice).text = item?.price
        val phoneF = item?.pivot?.extra

        val userPhone = UserStorage.getInstance()?.userData?.phone
        // The phone stored with the option takes precedence over the user's own phone
        val phone =
            if (phoneF != null && phoneF.isNotEmpty()) phoneF[1] as String else userPhone

        // When there are no verifications yet, or the option carries its own phone, that phone (or
        // the user's phone if the option has none) is added, unless an entry with the same phone
        // string already exists; phone must not be null here.
        if (list!!.isEmpty() || phoneF?.isNotEmpty() == true) {
            val verify = PhoneVerification()
            verify.phone = phone!!
            if (list!!.firstOrNull { it.phone == phone }?.phone == null) list?.add(verify)
        }

        // The user's own phone is always offered
        if (list!!.firstOrNull { it.phone == userPhone }?.phone == null) {
            val verification = PhoneVerification()
            verification.phone = userPhone!!
            list?.add(verification)
            if (list!!.size > 1) list!!.reverse()
        }

        // The adapter receives the option's current verification id and the chosen phone, which it
        // uses for the initial selection; onApplicationChanged later updates the id.
        mainAdapterGrid = SmsOptionAdapter(
            list!!, item!!.phoneVerificationId,
            context!!, phone
        )
        // A tap on a grid cell hands that cell's verification to updateService.
        mainAdapterGrid.onClick = {
            updateService(it)
        }
        // Two columns; the list sits inside a scrolling layout, so nested scrolling is turned off
        // below.
        val gridLayoutManager = GridLayoutManager(activity, 2)
        requireView().findViewById<RecyclerView>(R.id.rcv_numbers)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rcv_numbers)?.layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rcv_numbers)?.adapter = mainAdapterGrid
        requireView().findViewById<RecyclerView>(R.id.rcv_numbers)?.visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rcv_numbers)?.isNestedScrollingEnabled = false

        // After each edit of the local number, next is enabled only if the whole number, including
        // the chosen dial code, passes validation.
        requireView().findViewById<MaskedEditText>(R.id.edtPhoneSms)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                val inputLength = isNumberValid()
                setNextEnabled(inputLength)
            }
        })

        // The code must be exactly six characters: "12345" and "1234567" leave next disabled,
        // "123456" enables it.
        requireView().findViewById<EditText>(R.id.edtCodeVerifySms)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                val inputLength = editable.toString().length
                setNextEnabled(inputLength == 6)
            }
        })
    }

    /**
     * The activity's start UI is restored before the base class decides whether back proceeds.
     */
    override fun isBackCanBePressed(): Boolean? {
        contractDetailsActivity.backToStartUI()
        return super.isBackCanBePressed()
    }

    override fun onResume() {
        super.onResume()
        // EventBus throws if the same subscriber is registered twice, and onResume runs on every
        // return to the screen, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    /**
     * Because it is sticky, the last UpdateEventContract posted before registration is also
     * delivered; contract data is reloaded only when the event's id matches this contract's id,
     * ignoring case, and a null event id throws.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateEventContract) {
        if (contract?.id.equals(event.id!!, true)) getContractData()
    }

    /**
     * Finds the application with this fragment's application id and reads phone_verification_id
     * from the pivot data of its second option entry, so the grid's selection follows the server.
     * Any exception, such as a null application or fewer than two options, goes to Sentry instead
     * of propagating.
     */
    override fun onApplicationChanged(app: ArrayList<Application>) {
        super.onApplicationChanged(app)
        try {
            app.forEach { applicationLocal ->

                if (applicationLocal.id.equals(application!!.id)) {
                    val applicationDescription = applicationLocal.applicationOptionsList[1]

                    val phoneVerificationFromServices = applicationDescription.pivot.pivotData

                    mainAdapterGrid.phoneVerificationId = phoneVerificationFromServices.phone_verification_id
                    mainAdapterGrid.notifyDataSetChanged()
                }
            }
        } catch (e: Exception) {
            Sentry.capture(e)
        }

    }

    /**
     * While the option is enabled, this sends the verification's id for the contract, the first
     * application and the item's btkId. On success it hides the progress bar, leaves the screen
     * and shows info dialog 3. When the option is disabled it does nothing.
     */
    fun updateService(verification: PhoneVerification) {
        if (item!!.isOptionEnabled) {
            val id: String = verification.id.toString()
            enqueue(
                client.updateService(
                    contract?.id,
                    applications?.get(0)?.id,
                    item!!.btkId,
                    UpdateServiceRequest(id)
                ), object :
                    RestFactory.CallbackResponse<ResponseBody>() {
                    override fun result(data: ResponseBody) {
                        requireView().findViewById<ProgressBar>(R.id.smsProgressBar).visibility =
                            View.GONE
                        fragmentManager?.popBackStack()
                        showInfoDialog(3)
                    }

                    override fun showIfFailure(message: String) {
                        super.showIfFailure(message)
                        requireView().findViewById<ProgressBar>(R.id.smsProgressBar).visibility =
                            View.GONE
                    }
                })
            // The progress bar is shown after enqueueing and hidden in the success or failure callback.
            requireView().findViewById<ProgressBar>(R.id.smsProgressBar).visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.txtEnableOrDisableSms -> onClickTxtEnableOrDisableSms()
            R.id.addNewNumber -> onClickAddNewNumber()
            R.id.txtNextToInput -> onClickTxtNextToInput()
            R.id.imgClearNumber -> onClickImgClearNumber()
            R.id.imgClearCode -> onClickImgClearCode()
            R.id.edtCodePhoneSms -> onClickEdtCodePhoneSms()
        }
    }

    /**
     * The picker stores the selected dial code and asks libphonenumber for its region. A dial code
     * that is not a number leaves the previous country in place. The code field's mask becomes the
     * dial code followed by "#". The number is validated again because the prefix changed.
     */
    private fun onClickEdtCodePhoneSms() {
        val picker = CustomCountryDialogFragment.newInstance("")
        picker.setListener(object : CountryPickerListener {
            override fun onSelectCountry(name: String, code: String, dialCode: String, flagDrawableResID: Int) {
                currentPrefNumber = dialCode
                val phoneUtil = PhoneNumberUtil.createInstance(baseActivity as Context)
                try {
                    country = phoneUtil.getRegionCodeForCountryCode(dialCode.toInt())
                } catch (exc: NumberFormatException) {
                    exc.message
                }
                requireView().findViewById<MaskedEditText>(R.id.edtCodePhoneSms)
                    .setMask("$currentPrefNumber#")
                picker.dismiss()
                setNextEnabled(isNumberValid())
            }
        })
        picker.show(childFragmentManager, "COUNTRY_PICKER")
    }

    /**
     * Validates the raw local digits against the current dial code and the code field's text.
     */
    private fun isNumberValid(): Boolean {
        return Utils.validateUsingLibPhoneNumber(
            country == "BY",
            currentPrefNumber,
            requireView().findViewById<MaskedEditText>(R.id.edtPhoneSms).rawText,
            context!!,
            requireView().findViewById<MaskedEditText>(R.id.edtCodePhoneSms).text.toString()
        )
    }

    /**
     * Disabling removes the click listener, so taps on next are ignored, and greys the text.
     * Enabling reattaches it. onViewCreated sets the listener, so next is tappable until the first
     * edit.
     */
    private fun setNextEnabled(needEnable: Boolean) {
        if (needEnable) {
            requireView().findViewById<LocalizedTextView>(R.id.txtNextToInput)
                .setOnClickListener(this@SmsOptionFragment)
            requireView().findViewById<LocalizedTextView>(R.id.txtNextToInput)
                .setTextColor(ContextCompat.getColor(context!!, R.color.colorAccent))
        } else {
            requireView().findViewById<LocalizedTextView>(R.id.txtNextToInput)
                .setOnClickListener(null)
            requireView().findViewById<LocalizedTextView>(R.id.txtNextToInput)
                .setTextColor(ContextCompat.getColor(context!!, R.color.line))
        }
    }

    /**
     * Only the success path is handled here; failures fall back to the base callback. On success
     * the item is marked in progress, and the dialog shown is 1 if the item currently reads as
     * enabled and 0 otherwise, then the screen closes.
     */
    private fun onClickTxtEnableOrDisableSms() {
        call?.let {
            enqueue(it, object : RestFactory.CallbackResponse<ResponseBody>() {
                override fun result(data: ResponseBody) {
                    item!!.inProgress(true)
                    val needShow = if (item!!.isOptionEnabled) 1 else 0
                    showInfoDialog(needShow)
                    fragmentManager?.popBackStack()
                }
            })
        }
    }

    /**
     * Swaps the main panel for the add-number panel; the phone step's panel, lnrPhoneInfo, is what
     * onClickTxtNextToInput checks.
     */
    private fun onClickAddNewNumber() {
        requireView().findViewById<LinearLayout>(R.id.lnrMainOptionScreen).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.lnrAddNewNumber).visibility = View.VISIBLE
    }

    private fun onClickTxtNextToInput() {
        // Which step runs depends on lnrPhoneInfo: visible means the phone has not yet been sent.
        // A successful first step hides it, so later presses go to the code step.
        if (requireView().findViewById<LinearLayout>(R.id.lnrPhoneInfo).visibility == View.VISIBLE) {
            // Next is disabled while the request runs so a second tap cannot send the phone again.
            setNextEnabled(false)
            val code: String =
                requireView().findViewById<MaskedEditText>(R.id.edtCodePhoneSms).text.toString()
                    .replace("+", "")
            number = "$code${
                requireView().findViewById<MaskedEditText>(R.id.edtPhoneSms).text.toString()
                    .replace(" ", "")
            }"

            enqueue(
                client.phoneVerification(
                    SmsPhoneOptionRequest(
                        number
                    )
                ),
                object : RestFactory.CallbackResponse<SmsOptionResponse>() {
                    override fun result(data: SmsOptionResponse) {
                        idForVerify = data.id

                        requireView().findViewById<ProgressBar>(R.id.smsProgressBar).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lnrPhoneInfo).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(R.id.lnrCodeSms).visibility =
                            View.VISIBLE
                        requireView().findViewById<LocalizedTextView>(R.id.txtAddNewNumberInfo).text =
                            (getStringForLayoutByKey("mobile.enter_code_via_sms"))
                        requireView().findViewById<LocalizedTextView>(R.id.txtAddNewNumberInfoText).text =
                            (getStringForLayoutByKey("code"))
                        // A non-zero confirmation_code in the response is put into the code field
                        // and next is enabled so the user can submit it directly; 0 means no code
                        // was returned.
                        if (data.confirmation_code != 0) {
                            requireView().findViewById<EditText>(R.id.edtCodeVerifySms)
                                ?.let { it.setText(data.confirmation_code.toString()) }
                            setNextEnabled(true)
                        }
                    }

                    override fun showIfFailure(message: String) {
                        super.showIfFailure(message)
                        requireView().findViewById<ProgressBar>(R.id.smsProgressBar).visibility =
                            View.GONE
                    }

                })
            requireView().findViewById<ProgressBar>(R.id.smsProgressBar).visibility = View.VISIBLE
        } else {
            // The code step reuses number from the phone step, so the phone step must have
            // succeeded first.
            confirmationCode = requireView().findViewById<EditText>(R.id.edtCodeVerifySms).text.toString()


            enqueue(client.phoneCodeVerification(idForVerify.toString(),
                SmsPhoneCodeOptionRequest(number, confirmationCode)),
                object : RestFactory.CallbackResponse<SmsOptionResponse>() {
                    override fun result(data: SmsOptionResponse) {
                        try {
                            requireView().findViewById<ProgressBar>(R.id.smsProgressBar).visibility =
                                View.GONE
                            // For an enabled option, the newly verified phone becomes the
                            // service's phone through updateService. Otherwise the option is
                            // enabled with its enable code and idForVerify. Exceptions in this
                            // block are caught and not reported. The progress bar has already been
                            // hidden at that point.
                            if (item!!.isOptionEnabled) {
                                val verification = PhoneVerification()
                                verification.id = data.id
                                verification.phone = data.phone
                                updateService(verification)
                            } else {
                                enqueue(client.enableOption(
                                    contract?.id,
                                    applications?.get(0)?.id,
                                    AddOptions(item!!.codeForEnable(), idForVerify)
                                ), object : RestFactory.CallbackResponse<ResponseBody>() {
                                    // Reports the result with dialog 1 or 0, depending on the
                                    // item's enabled flag, then closes the screen; a failure here
                                    // uses only the base callback handling.
                                    override fun result(data: ResponseBody) {
                                        showInfoDialog(if (item!!.isOptionEnabled) 1 else 0)
                                        fragmentManager?.popBackStack()
                                    }
                                })
                            }
                        } catch (e: Exception) {
                            e.message
                        }
                    }

                    override fun showIfFailure(message: String) {
                        super.showIfFailure(message)
                        requireView().findViewById<ProgressBar>(R.id.smsProgressBar).visibility =
                            View.GONE
                    }

                })
            requireView().findViewById<ProgressBar>(R.id.smsProgressBar).visibility = View.VISIBLE
        }
    }

    private fun onClickImgClearNumber() {
        requireView().findViewById<MaskedEditText>(R.id.edtPhoneSms).setText("")
    }

    private fun onClickImgClearCode() {
        requireView().findViewById<EditText>(R.id.edtCodeVerifySms).setText("")
    }


    /**
     * Restores the activity's start UI and hides the back toggle that onActivityCreated turned on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        contractDetailsActivity.backToStartUI()
        hideToggleBackButton()
    }
}
