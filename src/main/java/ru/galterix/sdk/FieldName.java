package ru.galterix.sdk;

/*Константы используемые в ответах сервиса и названиях методов */
public class FieldName {
    /** Возвращается кодовое имя операции, которая была выполнена */
    public static final String ChargeType=	"ChargeType";

    /** Возвращает статус операции, которая была выполнена успешно или не успешно */
    public static final String ChargeDetails=	"ChargeDetails";
    /**
     * Each value is the literal key string, so renaming a constant is harmless but editing a value
     * changes the key itself. These are compile-time constants that Java copies into any class
     * using them, so code compiled against an old value keeps it until recompiled.
     */
    public static final String Address=			"Address";					/* Почтовый адрес */
    public static final String AgentCode=			"AgentCode";				/* Код агента, оказавшего услугу */
    /**
     * The numeric suffixes 1 to 4 give one key per flight segment, matching the comments on
     * AirlineClass. ArrivalAirport, CarrierCode and StopoverCode use the same 1 to 4 numbering.
     * DepartureAirport and DepartureDate have no suffix and occur once.
     */
    public static final String AirlineClass1=		"AirlineClass1";			/* Класс обслуживания  на отрезке полета */
    public static final String AirlineClass2=		"AirlineClass2";			/* Класс обслуживания  на отрезке полета*/
    public static final String AirlineClass3=		"AirlineClass3";			/* Класс обслуживания  на отрезке полета */
    public static final String AirlineClass4=		"AirlineClass4";			/* Класс обслуживания  на отрезке полета*/
    public static final String AirlineName=			"AirlineName";				/* Название авиакомпании */
    public static final String AndroidID=		 	"AndroidID";
    public static final String ApplicationName=	"ApplicationName";      	/* Название мобильного приложения */
    public static final String ApplicationVersion= "ApplicationVersion";   	/* Версия мобильного приложения */
    public static final String ArrivalAirport1= 	"ArrivalAirport1";
    public static final String ArrivalAirport2= 	"ArrivalAirport2";
    public static final String ArrivalAirport3= 	"ArrivalAirport3";
    public static final String ArrivalAirport4= 	"ArrivalAirport4";
    public static final String CVC2= 				"CVC2";
    public static final String CardHolder= 		"CardHolder";				/* Имя владельца карты */
    public static final String CardPayment= 		"CardPayment";				/**  Результат авторизации оплаты */
    public static final String CardType= 			"CardType";					/* Тип карты */
    public static final String CarrierCode1= 		"CarrierCode1";
    public static final String CarrierCode2= 		"CarrierCode2";
    public static final String CarrierCode3= 		"CarrierCode3";
    public static final String CarrierCode4= 		"CarrierCode4";
    public static final String CardNumber= 		"CardNumber";				/* Номер карты. Номер карты для оплаты. Обязательное к заполнению поле. */
    public static final String City= 				"City";						/* Город */
    public static final String ClientIP= 			"ClientIP";					/* ip адрес покупателя */
    /**
     * Country and MobilePhone are each described as a part of the mobile phone value, so a change
     * to one should be checked against the other.
     */
    public static final String Country= 			"Country";					/* Страна, часть телефона(mobile) */
    public static final String CustomerNumber= 	"CustomerNumber";			/* Номер клиента в системе покупателя (логин) */
    public static final String Delay= 				"Delay";					/**  Задержка. */
    public static final String DepartureAirport= 	"DepartureAirport";
    public static final String DepartureDate= 		"DepartureDate";
    public static final String Device= 			"Device";
    public static final String DeviceUniqueID= 	"DeviceUniqueID";
    public static final String EMV= 				"EMV";
    public static final String Email= 				"Email";					/* Email */
    public static final String ExpireMonth= 		"ExpireMonth";				/* cрок истечения действия карты месяц */
    public static final String ExpireYear= 		"ExpireYear";				/* срок истечения действия карты год */
    public static final String Fax= 				"Fax";						/* Fax */
    public static final String Firstname= 			"Firstname";				/* Имя покупателя */
    public static final String HomePhone= 			"HomePhone";				/* Домашний телефон */
    public static final String InvoiceNumber= 		"InvoiceNumber";			/* Номер счета */
    public static final String Isconvert= 			"Isconvert";				/* Флаг конвертации валюты */
    public static final String IssueBank= 			"IssueBank";				/* Банк-эмитент карты */
    public static final String KioskNumber= 		"KioskNumber";				/* Код терминала */
    public static final String Language= 			"Language";
    public static final String Lastname= 			"Lastname";					/* Фамилия покупателя */
    public static final String Latitude=			"Latitude";
    public static final String Longitude=			"Longitude";
    public static final String MacAddress=			"MacAddress";
    public static final String Merchant_ID= 		"Merchant_ID";				/* Идентификатор Мерчанта. */
    public static final String Middlename= 		"Middlename";				/* Отчество покупателя */
    public static final String MobileDevice= 		"MobileDevice";
    public static final String MobilePhone= 		"MobilePhone";				/* Мобильный телефон, часть телефона(mobile) */
    public static final String OrderAmount= 		"OrderAmount";				/* Сумма заказа с учетом курса валют */
    public static final String OrderComment= 		"OrderComment";				/* Комментарий по заказу */
    public static final String OrderCurrency= 		"OrderCurrency";
    public static final String OrderNumber= 		"OrderNumber";				/* Номер заказа. Обязательное к заполнению поле. */
    public static final String OsLanguage=			"OsLanguage";
    public static final String PNR=				"PNR";
    public static final String PassengerName=		"PassengerName";
    public static final String PaymentMode=		"PaymentMode";
    public static final String PinBlock= 			"PinBlock";
    /**
     * Keep this value spelled exactly as written, letter for letter, since the string is the key
     * and no other form of it appears here.
     */
    public static final String PlanMounth=			"PlanMounth";
    public static final String RecurringIndicator= "RecurringIndicator";
    public static final String RecurringMaxAmount=	"RecurringMaxAmount";
    public static final String RecurringMaxDate= 	"RecurringMaxDate";
    public static final String RecurringMinAmount= "RecurringMinAmount";
    public static final String RecurringPeriod= 	"RecurringPeriod";
    /**
     * Keep this value spelled exactly as written, letter for letter, since the string is the key
     * and no other form of it appears here.
     */
    public static final String RestrictedTickedInd="RestrictedTickedInd";
    /**
     * Unlike every other entry, this key does not equal its constant name: the key is
     * AssistSDKVersion. A search for the text SDKVersion finds the constant but not the whole key.
     */
    public static final String SDKVersion= 		"AssistSDKVersion";     	/* Версия Assist SDK для Android */
    public static final String Shop= 				"Shop";						/* Shop ID */
    public static final String Signature= 			"Signature";				/* Подпись */
    public static final String State= 				"State";					/* Штат, регион */
    public static final String StopoverCode1= 		"StopoverCode1";
    public static final String StopoverCode2= 		"StopoverCode2";
    public static final String StopoverCode3= 		"StopoverCode3";
    public static final String StopoverCode4= 		"StopoverCode4";
    public static final String TicketIssuer= 		"TicketIssuer";
    public static final String TicketIssuerAddress=	"TicketIssuerAddress";
    public static final String TicketNumber= 		"TicketNumber";
    public static final String Track2Data= 		"Track2Data";
    public static final String WMPayment= 		"WMPayment";				/* Результат оплаты с помощью WebMoney */
    public static final String WorkPhone= 			"WorkPhone";				/* Рабочий телефон */
    public static final String YMPayment= 		"YMPayment";				/* Результат оплаты с помощью Яндекс.Деньги */
    public static final String Zip= 				"Zip";						/* Почтовый индекс */
    public static final String QIWIPayment= 		"QIWIPayment";
    public static final String QIWIBeelinePayment= "QIWIBeelinePayment";
    public static final String QIWIMegafonPayment= "QIWIMegafonPayment";
    public static final String QIWIMtsPayment= 	"QIWIMtsPayment";

    /**
     * These two keys are lower case with underscores, unlike the rest of the class. They are
     * matched as written, so they must not be brought into line with the others' naming.
     */
    public static final String device_data="device_data";
    public static final String registration_id="registration_id";

}
