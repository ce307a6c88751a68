/*
 * Bundles a list of BillPhoneDetails with a nullable issue date and an amount that starts at zero
 * and can be changed later.
 */
package by.pribevia.mybeltelecom.data.eventbus

import by.pribevia.mybeltelecom.rest.models.BillPhoneDetails

class BillPhoneDetailsEvent (val billPhoneDetails:ArrayList<BillPhoneDetails>,
                             val issue_date:String?,
                             var amount:Float = 0f)
