package by.pribevia.mybeltelecom.fcm

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * For the errors.
 */
@Parcelize
data class SocketErrorEvent(val type: String?=null) : Parcelable
