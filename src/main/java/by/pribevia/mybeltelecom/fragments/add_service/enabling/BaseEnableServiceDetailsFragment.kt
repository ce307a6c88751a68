/*
 * Base for the steps of enabling a service. Subclasses share one details layout, implement
 * clearField and record in isComplete that their step is done, while the title is switched off and
 * onStart marks the tariffs drawer item.
 */
package by.pribevia.mybeltelecom.fragments.add_service.enabling

import android.view.View

import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment

abstract class BaseEnableServiceDetailsFragment : BaseAnimatedFragment() {
    var isComplete = false
    abstract fun clearField()
    override fun getLayoutRes(): Int = R.layout.fragment_enable_service_details

    override fun initViews(view: View) {
    }

    override fun useTitle(): Boolean = false
    override fun onStart() {
        super.onStart()
        baseActivity.apply {
            navigationView.setCheckedItem(R.id.tariffs)
        }
    }
}
