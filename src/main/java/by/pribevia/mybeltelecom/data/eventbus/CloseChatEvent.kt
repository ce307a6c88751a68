/*
 * A ChatMessageEvent that also carries a nullable title and status, both changeable after
 * construction.
 */
package by.pribevia.mybeltelecom.data.eventbus

class CloseChatEvent (
        var title: String?,
        var status: String?
):ChatMessageEvent()
