package by.pribevia.mybeltelecom.rest.models.requests

import java.util.Date

/**
 * Fields left unset keep their defaults: text fields hold the literal "unknown", ids hold 0 or
 * null.
 */
class AddNewServiceRequest{
    var id_locality: Int? = 0 //Местоположение
    var id_street: Int? = 0 //Улица
    var fname: String = "unknown" //Фамилия
    var sname: String? = null //Имя
    var mname: String = "unknown" //Отчество
    var pass_num: String = "unknown" //		Серия и номер пасспорта
    var priv_num: String = "unknown" //Идентификационный номера
    /**
     * Defaults to the moment this object is created, not to an empty date.
     */
    var pass_agency_when: Date = Date() //		Дата выдачи
    var pass_agency_who: String = "unknown" //		Кем выдан
    var flat: String = "unknown" //		Квартира
    var house: String = "unknown" //		Дом
    var id_house_csa: Int? = null //ID из списка домов
    var contactName: String? = null //Контактное лицо
    var contactNum: String? = null //Контактный номер
    var description: String? = null //		Общая информация
    var id_service: String? = null //		ID услуги
    var id_tariff: String? = null //ID тарифа
    var phoneNum: String? = null // номер телефона
}
