/*
 * Sends an authorize request through a Retrofit AuthService and turns the reply into calls on a
 * LoginCallback. login builds a session cookie header, looks up the jurisdiction and locale, and
 * enqueues the call with a LoginResponseHandler, which receives the outcome asynchronously. The
 * handler reports success or unauthenticated status directly. For any other status it hands the
 * error code back to handleErrorCode for mapping.
 */
package app.auth

import com.dalribex.evdedex.model.EvdeDexResponse
import api.AuthService
import settings.AppSettings
import browser.CookieHelper
import config.JurisdictionResponseWrapper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import session.SessionState

class LoginService(private val cccRetrofit: Retrofit, private val sessionState: SessionState, private val jurisdictionResponseWrapper: JurisdictionResponseWrapper) {
    /**
     * Created on first use, so the Retrofit proxy is built only when login first runs.
     */
    private val authService: AuthService by lazy {
        cccRetrofit.create(AuthService::class.java)
    }

    fun login(url: String?, callback: LoginCallback) {
        val cookieHeader = CookieHelper.createCookieHeader(url, "ssoid", sessionState.sessionToken)
        val jurisdiction = jurisdictionResponseWrapper.jurisdictionCode()
        val localeCode = AppSettings.getLocaleCode()

        authService
            .authorize(
                cookieHeader,
                CCC_CLIENT_ID,
                CCC_REDIRECT_URI,
                CCC_RESPONSE_TYPE,
                CCC_RESPONSE_ENCODING_FORMAT,
                CCC_CLIENT_SITE,
                jurisdiction,
                localeCode
            ).enqueue(LoginResponseHandler(callback, this))
    }

    /**
     * UNAUTHORIZED_CUSTOMER maps to UNAUTHORIZED and the four client or server codes map to
     * CCC_ERROR; any other code reaches no callback method.
     */
    fun handleErrorCode(errorCode: String, callback: LoginCallback) {
        when (errorCode) {
            "UNAUTHORIZED_CUSTOMER" -> callback.onError("UNAUTHORIZED")
            "UNAUTHORIZED_CLIENT",
            "INVALID_CLIENT",
            "UNSUPPORTED_RESPONSE_TYPE",
            "SERVER_ERROR" -> callback.onError("CCC_ERROR")
        }
    }


    private class LoginResponseHandler(private val callback: LoginCallback, private val loginService: LoginService) : Callback<EvdeDexResponse> {

        /**
         * Network or conversion failures are reported with the same CCC_ERROR code as unsuccessful
         * responses.
         */
        override fun onFailure(call: Call<EvdeDexResponse>, t: Throwable) {
            callback.onError("CCC_ERROR")
        }

        override fun onResponse(call: Call<EvdeDexResponse>, response: Response<EvdeDexResponse>) {
            // An unsuccessful response reports CCC_ERROR without reading the body.
            if (!response.isSuccessful) {
                callback.onError("CCC_ERROR")
                return
            }

            val result: EvdeDexResponse = response.body()!!

            when (result.status) {
                "SUCCESS" -> callback.onSuccess(result)
                "UNAUTHENTICATED" -> callback.onUnauthenticated(result)
                else -> {
                    // A status other than SUCCESS or UNAUTHENTICATED that carries a null errorCode
                    // ends without calling the callback.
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

    /**
     * Receives the login outcome; Retrofit calls only one of onResponse or onFailure, so at most
     * one method here runs per login call.
     */
    interface LoginCallback {

        fun onSuccess(response: EvdeDexResponse?)

        fun onError(errorCode: String)

        fun onUnauthenticated(response: EvdeDexResponse?)
    }

}
