/*
 * Opens a WebView that posts an OpenID 2.0 sign-in form to an external provider. The return
 * address comes from the intent extra. It closes itself when the WebView starts loading a page on
 * one of the app's own hosts. The web page handles the whole sign-in, and the activity itself
 * returns no result.
 */
package by.pribevia.mybeltelecom.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import by.pribevia.mybeltelecom.R
import by.pribevia.mybeltelecom.fragments.contract.base.AppBaseFragment
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.util.EncodingUtils
import java.io.IOException

class WotActivity: AppCompatActivity() {
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wot)
        webView = findViewById(R.id.webViewWot)
        // Without the link extra, nothing is loaded and the screen stays blank.
        val url = this.intent.getStringExtra(AppBaseFragment.WOT_LINK)
        if (url != null) {
            startWebView(url)
        }
    }

    private fun startWebView(url: String) {
        // The form requests a checkid_setup login with attribute exchange fields. The intent's
        // link is inserted as is as openid.return_to, which is where the provider sends the
        // browser after sign-in.
        val bodyParams = "openid.ax.if_available=language,expires_at,display_popup&openid.ax.type.language=http://axschema.openid.wargaming.net/identity/language&openid.ax.type.expires_at=http://axschema.openid.wargaming.net/identity/session/expires_at&openid.ax.type.display_popup=http://axschema.openid.wargaming.net/identity/display/popup&openid.ax.required=nickname,spa_id,created_at,wot,wot_id,authenticated_at,confirmed_at&openid.ax.type.nickname=http://axschema.org/namePerson/friendly&openid.ax.type.spa_id=http://axschema.openid.wargaming.net/spa/id&openid.ax.type.created_at=http://axschema.openid.wargaming.net/spa/created_at&openid.ax.type.wot=http://axschema.openid.wargaming.net/wot&openid.ax.type.wot_id=http://axschema.openid.wargaming.net/wot/id&openid.ax.type.authenticated_at=http://axschema.openid.wargaming.net/identity/session/authenticated_at&openid.ax.type.confirmed_at=http://axschema.openid.wargaming.net/identity/session/confirmed_at&openid.pape.preferred_auth_policies=http://schemas.openid.net/pape/policies/2007/06/phishing-resistant&openid.realm=https://api.operator.example/&openid.ns.ax=http://openid.net/srv/ax/1.0&openid.ns=http://specs.openid.net/auth/2.0&openid.ax.mode=fetch_request&openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select&openid.mode=checkid_setup&openid.identity=http://specs.openid.net/auth/2.0/identifier_select&openid.assoc_handle={HMAC-SHA1}{50e69ad4}{LCeEIw==}&openid.return_to=${url}"
        val httpPostRequest = HttpPost("https://ru.wargaming.net/id/openid/")
        try {
            val postParams = StringEntity(bodyParams, "UTF-8")
            postParams.setContentType("application/json")
            httpPostRequest.entity = postParams
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Scripts must run because the provider's sign-in pages are rendered inside this WebView.
        webView?.settings?.javaScriptEnabled = true
        // postUrl sends the UTF-8 bytes of the form as the POST body, so the WebView itself makes
        // the login request.
        webView?.postUrl(
                "https://ru.wargaming.net/id/openid/",
                EncodingUtils.getBytes(bodyParams, "UTF-8")
        )
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // coming back to the app's own site ends the login flow
                if (url.startsWith("https://portal.operator.example") || url.startsWith("https://api.operator.example")) {
                    // The check runs at page start, so the screen closes before the app-side page
                    // is shown.
                    view.removeAllViews()
                    finish()
                }
            }
        }
    }

    /**
     * Back always closes the screen instead of stepping back through the WebView's history.
     */
    override fun onBackPressed() {
        finish()
    }
}
