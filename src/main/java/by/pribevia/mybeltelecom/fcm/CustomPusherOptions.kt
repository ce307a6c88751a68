/*
 * Builds the websocket URL that Pusher connects to. With encryption on, it is a wss URL on the
 * configured socket host and port, with an optional path prefix; otherwise the library's own URL
 * is used.
 */
package by.pribevia.mybeltelecom.fcm

import by.pribevia.mybeltelecom.rest.NetworkConstants
import com.pusher.client.PusherOptions

class CustomPusherOptions(
        private val hasEncrypted: Boolean
) : PusherOptions() {

    /**
     * Null leaves the path as /app/<key>, while "v2" gives /v2/app/<key>.
     */
    var prefix: String? = null

    override fun buildUrl(apiKey: String): String {
        var url = String.format("%s://%s:%s/%sapp/%s%s", "wss",
                NetworkConstants.socketUrl,
                NetworkConstants.socketPort,
                if (prefix != null) prefix + "/" else "",
                apiKey, URI_SUFFIX)
        // Without encryption the default Pusher URL is used
        if (!hasEncrypted) {
            url = super.buildUrl(apiKey)
        }
        return url
    }

    companion object {
        var URI_SUFFIX = "?client=java-client&protocol=5&version=${PusherOptions.LIB_VERSION}"
    }
}
