/*
 * Robolectric tests for the SignInWithApple round trip, with AppleIdStub answering in place of
 * Apple's page. Each test starts a sign-in through signIn or flow from the application context.
 * answer takes the Intent that was started, checks that its activity is not exported and that the
 * Intent carries FLAG_ACTIVITY_NEW_TASK, runs the activity and lets the stub redirect. It then
 * idles the main looper so that anything posted to it runs before the assertions read result.
 * setUp initializes a fixed service id and callback, and the token claims are checked against
 * them.
 */
package io.github.midalor.signinwithapple

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import io.github.midalor.signinwithapple.model.AppleSignInResult
import io.github.midalor.signinwithapple.stubs.AppleIdStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Base64
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class SignInWithAppleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the callbacks passed to signIn or handleSuccessResult. It stays null until one of
     * them runs.
     */
    private var result: Result<AppleSignInResult>? = null

    @Before
    fun setUp() = SignInWithApple.init("com.example.service", "https://example.com/callback")

    private fun signIn() = SignInWithApple.signIn(app, "nonce-1") { result = it }

    /**
     * Throws if no callback ran or the result was a success, so the test fails instead of
     * comparing against null.
     */
    private fun failure() = result!!.exceptionOrNull()!!.message

    // 시작된 페이지를 Android처럼 띄우고 답하게 한다: manifest에 비공개로 선언되고 새 task로 시작된다
    private fun answer(reply: (ActivityController<AppleSignInWebViewActivity>) -> Unit) {
        // Pops the Intent that signIn recorded. Without an earlier start this is null and the next
        // line throws.
        val intent = shadowOf(app).nextStartedActivity
        assertFalse(app.packageManager.resolveActivity(intent, 0)!!.activityInfo.exported)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // setup() runs create, start and resume, so onCreate has already loaded the authorize URL
        // that the stub reads.
        reply(Robolectric.buildActivity(AppleSignInWebViewActivity::class.java, intent).setup())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signInDeliversIdToken() {
        signIn()
        answer { AppleIdStub.signIn(it.get()) }
        // The id_token is header.payload.signature in base64url, and index 1 is the payload JSON.
        // The stub copied aud and nonce from the authorize request, so these checks show that the
        // setUp service id and the "nonce-1" nonce reached Apple's URL.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(result!!.getOrThrow().idToken.split(".")[1])))
        assertEquals("com.example.service", claims.getString("aud"))
        assertEquals("nonce-1", claims.getString("nonce"))
    }

    @Test
    fun signInReportsAppleError() {
        signIn()
        answer { AppleIdStub.decline(it.get()) }
        assertEquals("Apple login error: user_cancelled_authorize", failure())
    }

    @Test
    fun backPressCancels() {
        signIn()
        // onBackPressed finishes the activity, and destroy() then runs onDestroy with isFinishing
        // true, which sends RESULT_CANCELED. That result is expected to arrive as a
        // CancellationException.
        answer { it.get().onBackPressed(); it.destroy() }
        assertTrue(result!!.exceptionOrNull() is CancellationException)
    }

    @Test
    fun signInWithoutInitFails() {
        // Sets the private static serviceId to null by reflection to put the object back in its
        // uninitialized state. setUp initializes it again before the next test.
        SignInWithApple::class.java.getDeclaredField("serviceId").apply { isAccessible = true }.set(null, null)
        signIn()
        assertEquals("SignInWithApple not initialized", failure())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun flowEmitsIdTokenAndUnregistersOnCancel() {
        var token: String? = null
        // Dispatchers.Unconfined runs the collector right away up to its first suspension, so the
        // activity has been started before answer looks for it.
        CoroutineScope(Dispatchers.Unconfined).launch { token = SignInWithApple.flow(app, "nonce-1").first().idToken }
        answer { AppleIdStub.signIn(it.get()) }
        assertNotNull(token)
        // A second collection is started and cancelled at once. activeSignIns must then be empty,
        // so both the completed collection and the cancelled one have removed their entries.
        CoroutineScope(Dispatchers.Unconfined).launch { SignInWithApple.flow(app, "nonce-1").first() }.cancel()
        assertTrue(SignInWithApple.activeSignIns.isEmpty())
    }

    @Test(expected = IllegalArgumentException::class)
    fun initRefusesEmptyValue() = SignInWithApple.init("", "https://example.com/callback")

    @Test
    fun handleSuccessResultRules() {
        // This covers three cases: a null bundle fails, an empty id_token fails like a missing
        // one, and a non-empty id_token wins even when an error is also present.
        SignInWithApple.handleSuccessResult(null) { result = it }
        assertEquals("No result data", failure())
        val data = Bundle().apply { putString("id_token", "") }
        SignInWithApple.handleSuccessResult(data) { result = it }
        assertEquals("Unknown Apple login result", failure())
        data.putString("id_token", "token")
        data.putString("error", "ignored")
        SignInWithApple.handleSuccessResult(data) { result = it }
        assertEquals("token", result!!.getOrThrow().idToken)
    }
}
