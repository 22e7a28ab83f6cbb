package io.github.midalor.signinwithapple.model

// Apple 로그인 결과 (Apple이 발급한 id_token)
data class AppleSignInResult(
    val idToken: String,
)
