/*
 * Holds two nullable identifiers and a success flag, all three changeable after construction.
 */
package by.pribevia.mybeltelecom.data.eventbus

class AddRemoveOptions(
        var appId:String?,
        var contractId:String?,
        var isSuccess:Boolean
)
