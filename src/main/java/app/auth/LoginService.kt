package app.auth

import com.dalribex.evdedex.model.EvdeDexResponse
import api.AuthService
import appconfig.AppSettings
import browser.CookieHelper
import jurisdiction.JurisdictionResponseWrapper
import kg.b_2
import kg.d_2
import kg.l_2
import kg.m_2
import session.SessionState

class LoginService(private val cccRetrofit: m_2, private val settingsManager: SessionState, private val jurisdictionResponseWrapper: JurisdictionResponseWrapper) {
    /**
     * Created on first use, so the service is only built once login first runs.
     */
    private val authService: AuthService by lazy {
        cccRetrofit.d(AuthService::class.java)
    }

    fun login(url: String, callback: LoginCallback) {
        // The session token is sent as the ssoid cookie in the header built for url.
        val authUrlLink = CookieHelper.createCookieHeader(url, "ssoid", settingsManager.sessionToken)
        val jurisdiction = jurisdictionResponseWrapper.jurisdictionCode()
        val sdkVersion = AppSettings.getLocaleCode()

        authService
            .authorize(
                authUrlLink,
                CCC_CLIENT_ID,
                CCC_REDIRECT_URI,
                CCC_RESPONSE_TYPE,
                CCC_RESPONSE_ENCODING_FORMAT,
                CCC_CLIENT_SITE,
                jurisdiction,
                sdkVersion
            ).S(LoginResponseHandler(callback, this))
    }

    fun handleErrorCode(errorCode: String, callback: LoginCallback) {
        // UNAUTHORIZED_CUSTOMER maps to UNAUTHORIZED and the four client or server codes map to
        // CCC_ERROR. Any other code calls no callback.
        when (errorCode) {
            "UNAUTHORIZED_CUSTOMER" -> callback.onError("UNAUTHORIZED")
            "UNAUTHORIZED_CLIENT",
            "INVALID_CLIENT",
            "UNSUPPORTED_RESPONSE_TYPE",
            "SERVER_ERROR" -> callback.onError("CCC_ERROR")
        }
    }


    private class LoginResponseHandler(private val callback: LoginCallback, private val loginService: LoginService) : d_2<EvdeDexResponse> {

        /**
         * Any failed call reports CCC_ERROR, and the Throwable is not passed on.
         */
        override fun a(call: b_2<EvdeDexResponse>?, t: Throwable?) {
            callback.onError("CCC_ERROR")
        }

        override fun b(call: b_2<EvdeDexResponse>, response: l_2<EvdeDexResponse>) {
            // A response failing the e() check reports CCC_ERROR without reading the body.
            if (!response.e()) {
                callback.onError("CCC_ERROR")
                return
            }

            val result: EvdeDexResponse = response.a()

            // Any other status goes through handleErrorCode. With a null errorCode, no callback is
            // made.
            when (result.status) {
                "SUCCESS" -> callback.onSuccess(result)
                "UNAUTHENTICATED" -> callback.onUnauthenticated(result)
                else -> {
                    val errorCode = result.errorCode
                    if (errorCode != null) {
                        loginService.handleErrorCode(errorCode, callback)
                    }
                }
            }
        }
    }

    companion object {
        private const val CCC_CLIENT_ID = "YOUR_CLIENT_ID"
        private const val CCC_REDIRECT_URI = "com.example.app://oauth"
        private const val CCC_RESPONSE_TYPE = "code"
        private const val CCC_RESPONSE_ENCODING_FORMAT = "JSON"
        private const val CCC_CLIENT_SITE = "PpsportsAndroidWrapper"
    }

    interface LoginCallback {

        fun onSuccess(response: EvdeDexResponse)

        fun onError(errorCode: String)

        fun onUnauthenticated(response: EvdeDexResponse)
    }

}
