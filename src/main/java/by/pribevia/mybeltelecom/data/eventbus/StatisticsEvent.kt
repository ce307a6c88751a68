/*
 * Four nullable strings, all defaulting to null, so a caller can set any subset by name.
 */
package by.pribevia.mybeltelecom.data.eventbus

class StatisticsEvent(
        var initiator:String?=null,
        var status:String?=null,
        var type:String?=null,
        var usage_details_key:String?= null
)
