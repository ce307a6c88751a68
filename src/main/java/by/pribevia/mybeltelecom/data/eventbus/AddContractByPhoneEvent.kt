/*
 * Holds an identifier, a voice-code flag and two outcome flags, with only rid and isVoiceCode
 * changeable after construction.
 */
package by.pribevia.mybeltelecom.data.eventbus

class AddContractByPhoneEvent(
        var rid: String?,
        var isVoiceCode: Boolean,
        val isError: Boolean,
        val isNoManageableContracts: Boolean
)
