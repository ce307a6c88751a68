/*
 * Forwards a click to the adapter's onClickChangeTariff callback, passing the Application bound at
 * construction; a null callback makes the click a no-op.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.view.View
import by.pribevia.mybeltelecom.rest.models.Application

internal class ChangeTariffClickListener(private val holder: AppBaseFragment.AppContractAdapter.AppContractViewHolder,
                                         private val app: Application) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.onClickChangeTariff?.invoke(this@ChangeTariffClickListener.app)
    }
}
