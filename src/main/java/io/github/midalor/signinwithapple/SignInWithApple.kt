/*
 * Runs Apple sign-in by launching a WebView activity and hands the outcome to the caller as a
 * Result. `init` must be called first, because `signInCancellable` reads the stored service ID and
 * redirect URI. For each sign-in, `signInCancellable` builds a ResultReceiver, registers it in
 * `activeSignIns` and passes it to the activity in the launch intent. The activity reports back
 * through that receiver, and `handleSuccessResult` turns its bundle into a success or a failure.
 * Cancelling removes the map entry, so any later result is dropped. Setup or launch errors go to
 * the callback, and the caller gets a handle that does nothing.
 */
package io.github.midalor.signinwithapple

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import io.github.midalor.signinwithapple.model.AppleSignInResult
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Apple 로그인을 쉽게 사용하기 위한 싱글톤 유틸 클래스
 */
object SignInWithApple {
    private var serviceId: String? = null
    private var redirectUri: String? = null

    /**
     * Removing a key is how both result delivery and cancel() claim a sign-in, so an entry still
     * being present means its callback has not run yet.
     */
    internal val activeSignIns = ConcurrentHashMap<ResultReceiver, CancellableSignIn>()

    // ResultReceiver를 사용하여 WebView Activity 결과 처리
    private fun createResultReceiver(callback: (Result<AppleSignInResult>) -> Unit): ResultReceiver {
        // The receiver is bound to the main looper, so results are posted to it and callbacks run
        // on the main thread.
        val handler = Handler(Looper.getMainLooper())
        return object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                // The atomic remove makes the callback fire at most once and suppresses it after
                // cancel(), which removes the key first.
                if (activeSignIns.remove(this) != null) {
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            handleSuccessResult(resultData, callback)
                        }

                        Activity.RESULT_CANCELED -> {
                            callback(Result.failure(CancellationException("User canceled the login")))
                        }

                        else -> {
                            callback(Result.failure(Exception("Unknown result code: $resultCode")))
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-empty id_token takes priority over error. For example, a bundle holding id_token "abc"
     * and error "x" yields success with "abc". A null bundle, or one with neither key set, yields
     * a failure.
     */
    internal fun handleSuccessResult(
        resultData: Bundle?,
        callback: (Result<AppleSignInResult>) -> Unit,
    ) {
        val result = try {
            if (resultData == null) throw Exception("No result data")

            val idToken = resultData.getString("id_token")
            val error = resultData.getString("error")

            when {
                !idToken.isNullOrEmpty() -> {
                    Result.success(AppleSignInResult(idToken = idToken))
                }

                !error.isNullOrEmpty() -> {
                    Result.failure(Exception("Apple login error: $error"))
                }

                else -> {
                    Result.failure(Exception("Unknown Apple login result"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
        // The callback is called outside the try, so an exception it throws propagates instead of
        // being caught and reported as a second failure.
        callback(result)
    }

    // SDK 초기화 (Apple Developer 설정 필요)
    fun init(serviceId: String, redirectUri: String) {
        require(serviceId.isNotEmpty()) { "Service ID cannot be empty" }
        require(redirectUri.isNotEmpty()) { "Redirect URI cannot be empty" }

        this.serviceId = serviceId
        this.redirectUri = redirectUri
    }

    // 현재 설정된 redirectUri 반환
    internal fun getRedirectUri(): String {
        // Throws if init has not been called, since both fields start out null.
        val uri = redirectUri
        if (uri.isNullOrEmpty()) throw IllegalStateException("SignInWithApple not initialized")
        return uri
    }

    // Apple 로그인 실행
    fun signIn(
        context: Context,
        nonce: String,
        callback: (Result<AppleSignInResult>) -> Unit
    ) {
        // The handle is discarded, so callers of this entry point cannot cancel the sign-in.
        signInCancellable(context, nonce, callback)
    }

    // 사용자가 로그인을 취소할 수 있도록 CancellableSignIn 반환
    internal fun signInCancellable(
        context: Context,
        nonce: String,
        callback: (Result<AppleSignInResult>) -> Unit,
    ): CancellableSignIn {
        try {
            // A missing init is checked on each call and reported as a failure through the
            // callback, not thrown to the caller.
            val serviceId =
                this.serviceId ?: throw IllegalStateException("SignInWithApple not initialized")
            val redirectUri =
                this.redirectUri ?: throw IllegalStateException("SignInWithApple not initialized")

            // ResultReceiver 생성
            val resultReceiver = createResultReceiver(callback)

            // 취소 가능한 객체 생성
            val cancellableSignIn = object : CancellableSignIn {
                override fun cancel() {
                    activeSignIns.remove(resultReceiver)
                }
            }

            // 활성 로그인 작업 추가
            activeSignIns[resultReceiver] = cancellableSignIn

            // Apple 로그인 시작
            val intent = AppleSignInWebViewActivity.createIntent(
                context = context,
                serviceId = serviceId,
                redirectUri = redirectUri,
                nonce = nonce,
                resultReceiver = resultReceiver,
            )
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                // 시작 실패 시 등록 해제
                cancellableSignIn.cancel()
                // Rethrowing lets the outer catch report the launch failure to the callback.
                throw e
            }
            return cancellableSignIn

        } catch (e: Exception) {
            // On this path the callback runs synchronously, before signInCancellable returns.
            callback(Result.failure(e))
            // 오류 발생 시 아무 동작도 하지 않는 객체 반환
            return object : CancellableSignIn {
                override fun cancel() {}
            }
        }
    }

    // 취소 가능한 로그인 작업
    interface CancellableSignIn {
        fun cancel()
    }
}
