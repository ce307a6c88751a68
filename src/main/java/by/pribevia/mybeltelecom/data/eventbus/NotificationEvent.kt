/*
 * Holds a title and body given at construction, while type and instance stay null until set
 * afterward.
 */
package by.pribevia.mybeltelecom.data.eventbus

class NotificationEvent(
        var title: String?,
        var body: String?
) {
    var type: String? = null

    var instance: String? = null

    // Only title and body take part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rather than using an is check means a subclass instance never equals
        // a plain NotificationEvent.
        if (other == null || javaClass != other.javaClass) return false
        val that = other as NotificationEvent
        // Null-aware check: two null titles count as equal, but a null and a non-null title do
        // not.
        if (if (title != null) title != that.title else that.title != null) return false
        return if (body != null) body == that.body else that.body == null
    }

    override fun hashCode(): Int {
        // Mirrors equals, where a null field adds 0, so an event with null title and body hashes
        // to 31*0+0 = 0.
        var result = title?.hashCode() ?: 0
        result = 31 * result + (body?.hashCode() ?: 0)
        return result
    }
}
