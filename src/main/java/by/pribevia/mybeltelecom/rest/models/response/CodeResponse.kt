package by.pribevia.mybeltelecom.rest.models.response

/**
 * description: класс ответа на запрос получение кода
 */
data class CodeResponse(
        var confirmation_code:String = "",
        var user_exists:String = "",
        var status:String = ""
)
