/*
 * Hosts the step-by-step address picker used to request a new service. Six child pages (area,
 * region, city, street, house and flat) sit in a pager the user cannot swipe, and all of them
 * write into the shared model field. Each page calls onClickTab with the next step and the id it
 * chose; that call opens the next tab, loads its data and resets every later page so that stale
 * choices are dropped. The flat page calls sendData, which checks the pages' completion flags,
 * builds an AddNewServiceRequest from the model and the stored user data, and replaces this
 * fragment with the short confirmation screen.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.data.UserStorage
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.fragments.FragmentUtils
import by.pribevia.mybeltelecom.rest.models.requests.AddNewServiceRequest
import by.pribevia.mybeltelecom.rest.models.response.ModelUserAddress
import by.pribevia.mybeltelecom.ui.BackPressedListener
import by.pribevia.mybeltelecom.ui.CustomFragmentStatePagerAdapter
import by.pribevia.mybeltelecom.ui.LocalizedTextView
import kotlinx.android.synthetic.main.fragment_data_new_service_enable.*

const val SERVICE_ID = "serviceId"
/**
 * These argument keys hold the same strings as the literals that newInstance writes and sendData
 * reads.
 */
const val TARIFF_ID = "tariffId"

class EnableServiceFragment : BaseFragment(), View.OnClickListener, BackPressedListener {

    private lateinit var adapter: CustomFragmentStatePagerAdapter
    private lateinit var page4: EnableServiceDetailsFragment4H
    private lateinit var page0: EnableServiceDetailsFragment0R
    private lateinit var page1: EnableServiceDetailsFragment1D
    private lateinit var page2: EnableServiceDetailsFragment2C
    private lateinit var page3: EnableServiceDetailsFragment3S
    private lateinit var page5: EnableServiceDetailsFragment5F

    private var isGuest = false
    override fun initViews(view: View) {

    }

    override fun isBackCanBePressed(): Boolean {
        return true
    }

    /**
     * isGuest is stored as a plain field and not in the Bundle. The service and tariff ids go into
     * the arguments and are read back in sendData.
     */
    fun newInstance(serviceId: String, tariffId: String, isGuest: Boolean): EnableServiceFragment {
        val fragment = EnableServiceFragment()
        fragment.isGuest = isGuest
        val args = Bundle()
        args.putString("serviceId", serviceId)
        args.putString("tariffId", tariffId)

        fragment.arguments = args

        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun getTitle(): String {
        return getStringForLayoutByKey("ios.menu_add_service")
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_data_new_service_enable
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViewPager()
    }

    override fun onStart() {
        super.onStart()
        baseActivity.setTitleColorBlack()
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
        baseActivity.backPressedListener = this@EnableServiceFragment
        baseActivity.navigationView.setCheckedItem(R.id.add_service)
    }

    private fun initViewPager() {
        adapter = CustomFragmentStatePagerAdapter(childFragmentManager)

        // Each page gets this fragment as its parent, which it needs in order to call onClickTab,
        // sendData and the shared model.
        page0 = EnableServiceDetailsFragment0R().newInstance(this)
        page1 = EnableServiceDetailsFragment1D().newInstance(this)
        page2 = EnableServiceDetailsFragment2C().newInstance(this)
        page3 = EnableServiceDetailsFragment3S().newInstance(this)
        page4 = EnableServiceDetailsFragment4H().newInstance(this)
        page5 = EnableServiceDetailsFragment5F().newInstance(this)

        adapter.addFragment(page0, getStringForLayoutByKey("area"))
        adapter.addFragment(page1, getStringForLayoutByKey("region"))
        adapter.addFragment(page2, getStringForLayoutByKey("city_short"))
        adapter.addFragment(page3, getStringForLayoutByKey("street"))
        adapter.addFragment(page4, getStringForLayoutByKey("home"))
        adapter.addFragment(page5, getStringForLayoutByKey("flat"))
        viewPagerAddresses.adapter = adapter
        // Swiping is disabled, so pages change only through clickToTab. An offscreen limit of 6
        // keeps all six pages alive, so their inputs and isComplete flags last while the user
        // moves between steps.
        viewPagerAddresses.isSaveFromParentEnabled = false
        viewPagerAddresses.addOnPageChangeListener(ActionListener())
        viewPagerAddresses.currentItem = 0
        viewPagerAddresses.setPagingEnabled(false)
        viewPagerAddresses.offscreenPageLimit = 6
        addsTabs.setupWithViewPager(viewPagerAddresses)

        // Tab views live inside the TabLayout's first child (the tab strip)
        tab0 = (addsTabs.getChildAt(0) as ViewGroup).getChildAt(0)
        tab1 = (addsTabs.getChildAt(0) as ViewGroup).getChildAt(1)
        tab2 = (addsTabs.getChildAt(0) as ViewGroup).getChildAt(2)
        tab3 = (addsTabs.getChildAt(0) as ViewGroup).getChildAt(3)
        tab4 = (addsTabs.getChildAt(0) as ViewGroup).getChildAt(4)
        tab5 = (addsTabs.getChildAt(0) as ViewGroup).getChildAt(5)

        // At the start only the first tab is fully visible and usable. onClickTab brightens and
        // enables the others one at a time.
        tab1?.alpha = 0.5f
        tab2?.alpha = 0.5f
        tab3?.alpha = 0.5f
        tab4?.alpha = 0.5f
        tab5?.alpha = 0.5f

        tab1?.isClickable = false
        tab2?.isClickable = false
        tab3?.isClickable = false
        tab4?.isClickable = false
        tab5?.isClickable = false
    }

    /**
     * Called by the flat page. It submits only when enough address steps are complete; otherwise
     * it shows a dialog and returns to the first step.
     */
    fun sendData() {
        val isPage1Complete = page1.isComplete
        val isPage2Complete = page2.isComplete
        val isPage3Complete = page3.isComplete
        val isPage4Complete = page4.isComplete

        // && binds tighter than ||. For region 5 only the street and house pages must be complete;
        // any other region needs pages 1 through 4. The area and flat pages are never checked
        // here.
        if (regionId == 5 && isPage3Complete && isPage4Complete || isPage1Complete && isPage2Complete && isPage3Complete && isPage4Complete) {

            try {
                // toString on a null value gives the text "null", which the checks below treat as
                // absent. For example, city X, no street, house 12 and no flat give "X, д.12". A
                // missing city falls back to a fixed name.
                val city = model.modelCity?.nameData.toString()
                val street = model.modelStreet?.nameData.toString()
                val house = model.modelHouse?.nameData.toString()
                val flat = model.modelFlat?.nameData.toString()
                val additInfoService = (if (city == "null") "Минск" else city) +
                        (if (street == "null") "" else ", $street") +
                        (if (house == "null") "" else ", д.$house") +
                        (if (flat == "null") "" else ", кв.$flat")

                val id_locality = model.modelCity?.idData
                val id_street = model.modelStreet?.idData
                val id_house = model.modelHouse?.idData
                val userData = UserStorage.getInstance()?.userData
                val phone = userData?.phone
                val username = userData?.name

                val addService = AddNewServiceRequest()
                addService.description = additInfoService
                addService.phoneNum = phone
                addService.contactName = username
                addService.id_locality = id_locality
                addService.id_street = id_street
                addService.id_house_csa = id_house
                // A missing flat is sent as an empty string and not as the text "null".
                addService.flat = if (flat == "null") "" else flat
                addService.id_service = arguments?.getString("serviceId")
                addService.id_tariff = arguments?.getString("tariffId")

                FragmentUtils.replaceFragment(by.pribevia.my.R.id.container, EnableServiceShortFragment().newInstance(addService, isGuest), fragmentManager, true)
            } catch (e: Exception) {
                e.message
                showToastMessage(getStringForLayoutByKey("not_get_push_add_ims_contract"))
            }
        } else {
            // When the user dismisses the dialog, the pager returns to the first step. Later pages
            // keep their state until onClickTab(0) resets them.
            InfoFragmentDialog.newInstance("", getStringForLayoutByKey("xpon_unavailable"), false)
                    .setOnResultListener(object : BaseFragmentDialog.ResultListener<Any> {
                        override fun onResult(result: Any?) {
                            viewPagerAddresses.currentItem = 0
                        }
                    })!!.show(fragmentManager)
        }
    }

    override fun onClick(v: View) {

    }

    override fun onStop() {
        super.onStop()
        // Clears the listener that onStart set, so the activity stops sending back presses to a
        // stopped fragment.
        baseActivity.backPressedListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        baseActivity.setTitleColorBlack()
        hideToggleBackButton()
    }

    private inner class ActionListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            val titleHouse = requireView().findViewById<LocalizedTextView>(R.id.txtTitleHouse)
            // The house title view is shown only on the first page.
            titleHouse?.visibility = if (position == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * The last region id passed to step 1, and 0 before then. sendData compares it with 5, and
     * step 2 passes it to getCities.
     */
    private var regionId: Int = 0
    private var tab1: View? = null
    private var tab2: View? = null
    private var tab3: View? = null
    private var tab4: View? = null
    private var tab5: View? = null
    private var tab0: View? = null
    /**
     * Passed as the id for loading streets when region 5 jumps from step 1 straight to the street
     * step.
     */
    private var REGION_ID_MINSK = 17030

    /**
     * position is the step to open, and id is the value the previous page chose. Opening a step
     * resets all later steps.
     */
    fun onClickTab(position: Int, id: Int?) {
        when (position) {
            0 -> {
                // Going back to the first step clears and locks every other page.
                clickToTab(tab0, position)
                resetPage(page1, tab1)
                resetPage(page2, tab2)
                resetPage(page3, tab3)
                resetPage(page4, tab4)
                resetPage(page5, tab5)
            }
            1 -> {
                clickToTab(tab1, position)
                tab1?.alpha = 1.0f

                if (id != null) {
                    regionId = id
                }

                if (id != null && id == 5) {
                    // Region 5 skips the district and city steps and goes straight to streets
                    tab1?.visibility = View.GONE
                    tab2?.visibility = View.GONE
                    tab3?.isClickable = true
                    // The recursive call opens the street tab and loads streets before control
                    // comes back here, where pages 1, 2, 4 and 5 are reset. Page 3 is not reset on
                    // this path.
                    onClickTab(3, REGION_ID_MINSK)
                } else {
                    // For any other region, districts are loaded for the id, and the tabs that
                    // region 5 hid are shown again.
                    page1.getDistricts(id)
                    tab1?.visibility = View.VISIBLE
                    tab2?.visibility = View.VISIBLE
                    resetPage(page3, tab3)
                }

                page1.clearField()
                resetPage(page2, tab2)
                resetPage(page4, tab4)
                resetPage(page5, tab5)

            }
            2 -> {
                clickToTab(tab2, position)
                tab2?.alpha = 1.0f
                page2.getCities(regionId, id)

                // The previous tab gets full opacity back one second later, through a Handler on
                // the thread that runs this code. Each of steps 2 to 5 does the same for the tab
                // before it.
                Handler().postDelayed({
                    tab1?.alpha = 1.0f
                }, 1000)
                resetPage(page3, tab3)
                resetPage(page4, tab4)
                resetPage(page5, tab5)
            }
            3 -> {
                clickToTab(tab3, position)
                tab3?.alpha = 1.0f
                page3.getStreets(id)

                Handler().postDelayed({
                    tab2?.alpha = 1.0f
                }, 1000)
                resetPage(page4, tab4)
                resetPage(page5, tab5)
            }
            4 -> {
                clickToTab(tab4, position)
                tab4?.alpha = 1.0f
                page4.getHouses(id)

                Handler().postDelayed({
                    tab3?.alpha = 1.0f
                }, 1000)
                resetPage(page5, tab5)
            }
            5 -> {
                clickToTab(tab5, position)
                tab5?.alpha = 1.0f

                Handler().postDelayed({
                    tab4?.alpha = 1.0f
                }, 1000)
            }
        }
    }

    /**
     * Empties the page's field and model entry, marks it incomplete, and dims and locks its tab so
     * it cannot be reached until onClickTab opens it again.
     */
    private fun resetPage(page: BaseEnableServiceDetailsFragment, tab: View?) {
        page.clearField()
        page.isComplete = false
        tab?.isClickable = false
        tab?.alpha = 0.5f
    }

    /**
     * The tab is made clickable before the pager moves. Any exception from the pager is caught and
     * ignored.
     */
    private fun clickToTab(tab: View?, position: Int) {
        try {
            tab?.isClickable = true
            viewPagerAddresses.currentItem = position
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * The address model shared by all six pages. Each page writes its selection here, and sendData
     * reads the ids and names from it.
     */
    var model = ModelUserAddress()
}
