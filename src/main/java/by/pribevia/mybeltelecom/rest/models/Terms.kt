/*
 * Holds a terms entry with plain text and title plus their Texts and Titles variants; created_at
 * and key are typed Any, so any value fits.
 */
package by.pribevia.mybeltelecom.rest.models

data class Terms(
    val created_at: Any,
    val id: Int,
    val key: Any,
    val termsable_id: Int,
    val termsable_type: String,
    val text: String,
    val texts: Texts,
    val title: String,
    val titles: Titles,
    val updated_at: String
)
