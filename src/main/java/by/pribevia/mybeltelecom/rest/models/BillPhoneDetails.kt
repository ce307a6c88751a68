/*
 * Pairs an amount with a name, both nullable strings that default to null.
 */
package by.pribevia.mybeltelecom.rest.models

class BillPhoneDetails(
        //Сумма
        val amount: String?=null,
        //Наименование услуги
        val name: String?=null
)
