/*
 * Wraps the callback-based sign-in in a cold Flow. Each collection starts a new sign-in and emits
 * one AppleSignInResult, or throws the failure.
 */
@file:JvmName("SignInWithAppleKt")

package io.github.midalor.signinwithapple

import android.content.Context
import io.github.midalor.signinwithapple.model.AppleSignInResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine

fun SignInWithApple.flow(
    context: Context,
    nonce: String,
): Flow<AppleSignInResult> {
    return flow {
        val result = suspendCancellableCoroutine<AppleSignInResult> { cont ->
            val cancellable = SignInWithApple.signInCancellable(context, nonce, cont::resumeWith)
            // Cancelling the collector drops the sign-in's registration, so a late result is
            // ignored.
            cont.invokeOnCancellation { cancellable.cancel() }
        }
        emit(result)
    }
}
