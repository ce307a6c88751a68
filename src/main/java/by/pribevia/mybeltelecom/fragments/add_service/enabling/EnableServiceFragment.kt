package by.pribevia.mybeltelecom.fragments.add_service.enabling

/**
 * Shared key strings; code that writes and reads a value should use these constants so the names
 * match.
 */
const val SERVICE_ID = "serviceId"
const val TARIFF_ID = "tariffId"
