package by.pribevia.mybeltelecom.rest

import by.pribevia.mybeltelecom.BuildConfig

import java.net.URI

/**
 * Server addresses. Each one is read on access, so the system properties mbt.baseUrl,
 * mbt.socketHost, mbt.socketPort and mbt.pingHost, when set, take the place of the built-in values.
 */
object NetworkConstants {

    /**
     * Server root with a trailing slash; REST lives under baseUrl + "api/v2/".
     */
    val baseUrl: String
        get() = System.getProperty("mbt.baseUrl") ?: BuildConfig.BASE_URL_SOCKET

    /**
     * Host of the push socket.
     */
    val socketUrl: String
        get() = System.getProperty("mbt.socketHost") ?: URI(BuildConfig.SOCKET_URL).host

    val socketPort: String
        get() = System.getProperty("mbt.socketPort") ?: URI(BuildConfig.SOCKET_URL).port.toString()

    /**
     * Host that Utils.isOnlineForWidget pings.
     */
    val pingHost: String
        get() = System.getProperty("mbt.pingHost") ?: "8.8.8.8"
}
