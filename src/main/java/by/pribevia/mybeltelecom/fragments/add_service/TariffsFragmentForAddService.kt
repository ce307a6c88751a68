/*
 * Shows one tariff group inside a one-page ViewPager whose only page is a TariffsDetailsFragment
 * built from the group passed to newInstance. The inflated root view is cached in viewMain, so
 * later onCreateView calls return the same view, and the pager adapter is created only once, in
 * onViewCreated. A progress bar is hidden 800 ms after the view is created. The back toggle is
 * shown in onActivityCreated and hidden again in onDestroyView, and onStart marks the add_service
 * item in the navigation drawer.
 */
package by.pribevia.mybeltelecom.fragments.add_service

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.localData
import by.pribevia.mybeltelecom.fragments.BaseFragment
import by.pribevia.mybeltelecom.fragments.main.tariffs.TariffsDetailsFragment
import by.pribevia.mybeltelecom.rest.TariffGroup
import by.pribevia.mybeltelecom.utils.extentions.isGone

class TariffsFragmentForAddService : BaseFragment() {
    companion object {
        @JvmStatic
        fun newInstance(tariffGroup: TariffGroup?): TariffsFragmentForAddService {
            val fragment = TariffsFragmentForAddService()
            fragment.tariffGroup = tariffGroup
            return fragment
        }
    }

    var tariffGroup: TariffGroup? = null

    /**
     * Requires tariffGroup to have been set through newInstance; the first !! throws if it is
     * null, and the second throws if getContractName returns null.
     */
    override fun getTitle(): String = localData.getContractName(tariffGroup!!.name)!!

    var viewMain: View? = null
    private var fragmentStatePagerAdapter: FragmentStatePagerAdapter? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning the cached view means the layout and its pager survive view recreation instead
        // of being inflated again.
        viewMain?.run { return viewMain }
        viewMain = inflater.inflate(getLayoutRes(), null)
        try {
            initViews(viewMain!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return viewMain
    }

    internal var page1: TariffsDetailsFragment? = null

    override fun getLayoutRes(): Int = R.layout.fragment_pager_application_tariffs_for_add_service

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (fragmentStatePagerAdapter == null) {
            if (fragmentManager != null) {
                val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)

                // getItem builds a new TariffsDetailsFragment on each call and overwrites page1,
                // so page1 always refers to the most recently created page. POSITION_NONE makes
                // the pager treat that page as changed and recreate it on notifyDataSetChanged.
                fragmentStatePagerAdapter = object : FragmentStatePagerAdapter(fragmentManager!!) {
                    override fun getItem(position: Int): Fragment {
                        page1 = TariffsDetailsFragment.newInstance(tariffGroup, false, true)
                        return page1!!
                    }

                    override fun getCount(): Int = 1
                    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE
                }
                viewPager.adapter = fragmentStatePagerAdapter
            }
        }

        // The lookup goes through getView()?., so if the view is gone when the 800 ms delay ends,
        // nothing is hidden and nothing throws.
        Handler().postDelayed({
            runOnUIThread {
                getView()?.findViewById<ProgressBar>(R.id.progressList)?.isGone(true)
            }
        }, 800)
    }

    override fun initViews(view: View) {


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showToggleAndHandleBackButton()
        changeBackButtonImage(R.drawable.icon_back)
        baseActivity.setTitleColorBlack()
    }

    override fun onStart() {
        super.onStart()
        baseActivity.apply {
            navigationView.setCheckedItem(R.id.add_service)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hideToggleBackButton()
    }
}
