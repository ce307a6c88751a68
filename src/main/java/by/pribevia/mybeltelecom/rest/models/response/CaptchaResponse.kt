package by.pribevia.mybeltelecom.rest.models.response

/**
 * description: класс ответа на запрос по вводу капчи
 *
 * key - ключ к на ключ для получения картинки
 * img - картинка каптчи
 * ttl - время жизни запроса
 */
data class CaptchaResponse(
        var key:String="",
        var img:String="",
        var ttl:Int=0
)
