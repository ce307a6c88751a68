/*
 * Open subclass of Answer that adds nothing, so it can be subclassed further, as CloseChatEvent
 * does.
 */
package by.pribevia.mybeltelecom.data.eventbus

import by.pribevia.mybeltelecom.rest.models.Answer

open class ChatMessageEvent : Answer()
