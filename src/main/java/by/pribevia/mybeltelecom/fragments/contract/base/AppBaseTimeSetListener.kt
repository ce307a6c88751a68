/*
 * Handles a time chosen in the time picker by setting the hour and minute on the shared calendar,
 * closing the fragment's picker dialog and sending a delayed-option request for the application at
 * the given index, with ShowTimeCallback handling the reply.
 */
package by.pribevia.mybeltelecom.fragments.contract.base

import android.app.TimePickerDialog
import android.widget.TimePicker

import by.pribevia.mybeltelecom.rest.models.OptionsItem
import by.pribevia.mybeltelecom.rest.models.requests.DelayedOptionRequest

import java.util.Calendar
import java.util.Date

// Schedules the option to be enabled at the picked time of the given day.
class AppBaseTimeSetListener(val fragment: AppBaseFragment, private val calendar: Calendar,
                             private val index: Int, val item: OptionsItem) : TimePickerDialog.OnTimeSetListener {

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // Returns without sending anything when the picker view is not shown.
        if (!view.isShown) {
            return
        }
        // Only hour and minute change and the calendar keeps its day, so picking 14:30 gives 14:30
        // on the day already set.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        fragment.timePickerDialog!!.dismiss()
        // The id stays null when the fragment has no application list.
        val id = fragment.applications?.get(index)?.id
        val request = DelayedOptionRequest.createFlowForOption(id, item.codeForEnable(),
                Date(calendar.timeInMillis))
        fragment.enqueue(fragment.getClient().delayedAction(
                request),
                ShowTimeCallback(this))
    }

}
