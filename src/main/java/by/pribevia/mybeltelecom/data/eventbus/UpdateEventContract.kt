/*
 * Data class that maps balance, id, login and error to JSON keys of the same names through Gson's
 * SerializedName. Being a data class, it gets value-based equals, hashCode and copy over all four
 * properties.
 */
package by.pribevia.mybeltelecom.data.eventbus

import by.pribevia.mybeltelecom.rest.ErrorContract
import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, which also gives the class a no-argument constructor on the
 * JVM.
 */
data class UpdateEventContract (
        @SerializedName ("balance")
        var balance:Float?=null,
        @SerializedName ("id")
        var id:String?=null,
        @SerializedName ("login")
        var login:String?=null,
        @SerializedName ("error")
        var error: ErrorContract?=null
)
