package by.pribevia.mybeltelecom.rest.models.requests

import com.google.gson.annotations.SerializedName

/**
 * description: класс запроса на создание тикета по заявке и договору
 */
class CreateTicketRequest(
        @SerializedName("title") private var title: String,
        @SerializedName("text") private var text:String,
        @SerializedName("application_id") private var applicationId: String,
        @SerializedName("contract_id")private var contractId: String

)
