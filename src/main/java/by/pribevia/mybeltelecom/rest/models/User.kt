/*
 * Holds a user's account fields, most of them nullable, with integer flags where 1 means on.
 * Boolean helpers read those flags, and setters write them. Most setters return the same instance,
 * so edits can be chained.
 */
package by.pribevia.mybeltelecom.rest.models

import by.pribevia.mybeltelecom.utils.Utils

data class User(
        var survey: Survey? = null,
        var public_channels: ArrayList<String>? = null,
        var contracts_count: Int = 0,
        var phone: String? = null,
        var name: String? = null,
        var language: String? = null,
        var email: String? = null,
        var is_email_verified: Int? = null,
        var updated_at: String? = null,
        var created_at: String? = null,
        var id: String? = null,
        var is_news_push_enabled: Int = 0,
        var is_email_2fa_enabled: Int = 0,
        var is_sms_2fa_enabled: Any? = null) {

    fun isEmailVerified(): Boolean {
        // A null flag is treated as 0, so it reads false. Only exactly 1 gives true; for example,
        // 2 gives false.
        val verified = if (is_email_verified == null) 0 else is_email_verified
        return verified != null && 1 == verified
    }

    val isEmail2faEnabled: Boolean
        get() = 1 == is_email_2fa_enabled

    /**
     * Returning this lets calls chain, as in user.setName(n).setEmail(e).
     */
    fun setName(name: String?): User {
        this.name = name
        return this
    }

    fun setEmail(email: String?): User {
        this.email = email
        return this
    }

    fun getIsNewsPushEnabled(): Boolean {
        return is_news_push_enabled == 1
    }

    fun setIsNewsPushEnabled(isNewsPushEnabled: Int): User {
        this.is_news_push_enabled = isNewsPushEnabled
        return this
    }

    /**
     * This setter returns Unit, so nothing can be chained after it.
     */
    fun setIsEmailVerified(isEmailVerified: Int) {
        this.is_email_verified = isEmailVerified
    }

    fun setIsEmail2faEnabled(isEmail2faEnabled: Int): User {
        this.is_email_2fa_enabled = isEmail2faEnabled
        return this
    }

    /**
     * This returns created_at reformatted by Utils, not the raw stored string.
     */
    fun getCreatedAt(): String? {
        return Utils.UTCFormatStringDateWhitHHMMReformat(created_at)
    }

}
