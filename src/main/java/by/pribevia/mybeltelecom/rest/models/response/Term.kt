/*
 * Response model for one entry of Tariff.terms, holding its texts and titles as nested models.
 */
package by.pribevia.mybeltelecom.rest.models.response

/**
 * key is typed Any and needs a cast before use.
 */
data class Term(
    val created_at: String,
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
