// Test stand-in for Apple's sign-in service: answers the authorization request that a running
// AppleSignInWebViewActivity loaded, as Apple's page would, by a redirect to its WebViewClient.
package io.github.midalor.signinwithapple.stubs

import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.Base64

object AppleIdStub {
    // The user signs in: an unsigned id_token for this request's client_id and nonce.
    fun signIn(activity: Activity) = answer(activity) { request ->
        val claims = JSONObject().put("iss", "https://appleid.apple.com")
            .put("aud", request.getQueryParameter("client_id")).put("nonce", request.getQueryParameter("nonce"))
        "id_token=" + listOf(JSONObject().put("alg", "none"), claims, "").joinToString(".") {
            // Apple's real token is RS256-signed and also holds sub, iat and exp; its redirect
            // also carries a code.
            Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray())
        }
    }

    fun decline(activity: Activity) = answer(activity) { "error=user_cancelled_authorize" }

    private fun answer(activity: Activity, fragment: (Uri) -> String) {
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val request = Uri.parse(shadowOf(webView).lastLoadedUrl)
        require(request.host == "appleid.apple.com" && request.path == "/auth/authorize")
        val redirect = Uri.parse(request.getQueryParameter("redirect_uri")).buildUpon().encodedFragment(fragment(request)).build()
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = redirect
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }
}
