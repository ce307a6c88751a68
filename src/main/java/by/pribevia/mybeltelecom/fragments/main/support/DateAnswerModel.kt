/*
 * Holds one date string with the chat answers posted under it.
 */
package by.pribevia.mybeltelecom.fragments.main.support

import by.pribevia.mybeltelecom.rest.models.Answer

import java.io.Serializable

data class DateAnswerModel(
    var date: String,
    var list:ArrayList<Answer>
): Serializable
