/*
 * Shows Apple's authorize page in a WebView and hands the outcome back through a ResultReceiver
 * that arrives in the launching Intent. createIntent packs the service id, redirect URI, nonce and
 * receiver as extras, and onCreate reads them, builds the authorize URL and watches each
 * navigation. When a navigation starts with the redirect URI, the id_token and error from its
 * fragment are sent with RESULT_OK and the activity finishes. A finish without that answer reports
 * RESULT_CANCELED from onDestroy. sendResult clears the receiver after its first send, so the
 * caller gets one result.
 */
package io.github.midalor.signinwithapple

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Apple 로그인 페이지를 WebView로 보여주고 결과를 ResultReceiver로 돌려주는 Activity
 */
class AppleSignInWebViewActivity : Activity() {
    /**
     * Set from the Intent in onCreate and cleared by sendResult, which is how the cancel in
     * onDestroy is dropped after a real answer.
     */
    private var resultReceiver: ResultReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)
        // The !! makes onCreate throw if the extra is missing; createIntent always sets it.
        val redirectUri = intent.getStringExtra(EXTRA_REDIRECT_URI)!!

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // This is a prefix match, so any URL that begins with the redirect URI counts,
                // whatever follows it. Other navigations return false and load in the WebView as
                // usual.
                if (!request.url.toString().startsWith(redirectUri)) return false
                // Apple은 redirect URI의 fragment에 id_token 또는 error를 담아 보낸다
                val answer = Uri.parse("?" + request.url.encodedFragment.orEmpty())
                // The fragment was parsed above as a query by putting "?" in front of it, so
                // "#id_token=abc" is read as "?id_token=abc". A key that is absent is stored as
                // null.
                val resultData = Bundle()
                resultData.putString("id_token", answer.getQueryParameter("id_token"))
                resultData.putString("error", answer.getQueryParameter("error"))
                // This is sent before finish(), so the receiver is already null when onDestroy
                // runs, and no cancel follows the answer.
                sendResult(RESULT_OK, resultData)
                finish()
                return true
            }
        }
        setContentView(webView)
        // response_mode=fragment makes Apple put its answer after "#" on the redirect, which is
        // where the client above reads it. The values are encoded by appendQueryParameter.
        webView.loadUrl(
            Uri.parse("https://appleid.apple.com/auth/authorize").buildUpon()
                .appendQueryParameter("client_id", intent.getStringExtra(EXTRA_SERVICE_ID))
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("nonce", intent.getStringExtra(EXTRA_NONCE))
                .appendQueryParameter("response_type", "code id_token")
                .appendQueryParameter("response_mode", "fragment")
                .toString()
        )
    }

    // 응답 전에 닫히면 (뒤로 가기 등) 취소로 알린다
    override fun onDestroy() {
        // isFinishing is false when the system destroys the activity without finishing it, for
        // example on a configuration change, and then nothing is sent.
        if (isFinishing) sendResult(RESULT_CANCELED, null)
        super.onDestroy()
    }

    // 결과는 Activity당 한 번만 보낸다
    private fun sendResult(resultCode: Int, resultData: Bundle?) {
        resultReceiver?.send(resultCode, resultData)
        resultReceiver = null
    }

    companion object {
        private const val EXTRA_SERVICE_ID = "service_id"
        private const val EXTRA_REDIRECT_URI = "redirect_uri"
        private const val EXTRA_NONCE = "nonce"
        private const val EXTRA_RESULT_RECEIVER = "result_receiver"

        internal fun createIntent(
            context: Context,
            serviceId: String,
            redirectUri: String,
            nonce: String,
            resultReceiver: ResultReceiver,
        ): Intent {
            val intent = Intent(context, AppleSignInWebViewActivity::class.java)
                .putExtra(EXTRA_SERVICE_ID, serviceId)
                .putExtra(EXTRA_REDIRECT_URI, redirectUri)
                .putExtra(EXTRA_NONCE, nonce)
                .putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
            // Activity가 아닌 Context(application 등)에서 시작하려면 새 task가 필요하다
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }
}
