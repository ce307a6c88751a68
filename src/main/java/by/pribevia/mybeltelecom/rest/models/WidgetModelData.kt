/*
 * Pairs a widget id with a contract's id, name, balance and style, all as strings.
 */
package by.pribevia.mybeltelecom.rest.models

data class WidgetModelData(
        var appWidgetId:String = "",
        var idContract:String = "",
        var nameContract:String = "",
        var balanceContract:String = "",
        var style:String = ""
)
