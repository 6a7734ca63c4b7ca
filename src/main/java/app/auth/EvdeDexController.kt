/*
 * Runs a chat SDK login for a web view fragment and reports the outcome to the page through its JS
 * bridge. start or startSsoLogin sets the fragment and calls startLogin, which logs in through
 * LoginService at once or first initializes the SDK and logs in once initialization completes. The
 * login callbacks then lead to an engagement lookup and showConversation, a redirect to a
 * messenger URL, or a logout and re-initialization cycle. Local broadcasts drive token-expiry
 * retries, logout handling and connection resets, and all of these paths share retryCount,
 * skipLogout, authStatus and the companion flags.
 */
package app.auth

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import browser.CookieHelper
import app.callback.ResultListener
import app.events.EngagementEvent
import app.messaging3.EvdeDexSdk
import app.model.Identity
import app.monitoring.Monitoring
import app.monitoring.MonitoringCallback
import app.monitoring.MonitoringErrorType
import app.notification.UnreadNotificationManager
import app.resources2.AuthInfo
import app.resources2.CampaignInfo
import app.resources2.ChatSettings
import com.evdedex.infra.BadArgumentException
import com.dalribex.data.service.FirebaseRegistrationIntentService
import com.dalribex.evdedex.model.EvdeDexResponse
import com.dalribex.evdedex.model.RoutingParameters
import com.dalribex.evdedex.model.Sdes
import com.dalribex.wrapper.WebViewFragment
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import listeners.SdkCallback
import monitoring.MonitoringParams
import navigation.Navigator
import org.json.JSONArray
import sdkapi.InitLivePersonProperties
import sdkapi.MonitoringSettings
import session.SessionState
import timber.log.Timber
import java.io.IOException

/**
 * The controller passes itself as the LoginService callback, so each login ends in
 * onUnauthenticated, onError or onSuccess below.
 */
class EvdeDexController(
        private val sessionState: SessionState,
        private val navigator: Navigator,
        private val loginService: LoginService
) :
        LoginService.LoginCallback {

    /**
     * Assigned by start, startSsoLogin or startSignIn; every other method reads it, so one of
     * those must run first or the lateinit access throws.
     */
    private lateinit var wrapperFragment: WebViewFragment
    /**
     * Set by start; mergeSdesInfo later writes into the info map of its first SDE in place, so
     * values from responses build up across logins.
     */
    private var routingParameters: RoutingParameters? = null
    /**
     * Set when the conversation fragment closes and cleared after a conversation is shown; the
     * logout broadcast reads it.
     */
    private var skipLogout: Boolean = false
    /**
     * Counts login attempts in a token-expiry cycle: 1 for the normal state and 2 after one retry.
     * showEngagement also reads it to choose registerUser over showConversation.
     */
    private var retryCount = 1
    /**
     * Set to "SUCCESS" or "UNAUTHENTICATED" by the login callbacks; only the connection-changed
     * broadcast reads it.
     */
    private var authStatus: String = "UNAUTHORIZED"

    /**
     * A single receiver instance is kept so registerEventReceiver can unregister the same object
     * before registering it again.
     */
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBroadcastReceived(context, intent)
        }
    }

    private fun postStatus(status: String?) {
        wrapperFragment.jsBridge.postStatus(status)
    }

    /**
     * Stores the parsed value in routingParameters and also returns it; on an IOException the
     * earlier value stays in place and is the one returned.
     */
    private fun parseRoutingParameters(webRoutingParametersResponse: String): RoutingParameters? {
        val moshi = Moshi.Builder().build()
        val jsonAdapter = moshi.adapter(RoutingParameters::class.java)
        try {
            routingParameters = jsonAdapter.fromJson(webRoutingParametersResponse)!!
        } catch (e: IOException) {
            Timber.e(e)
        }
        return routingParameters
    }

    private fun startRegistrationService() {
        val service = Intent(wrapperFragment.context, FirebaseRegistrationIntentService::class.java)
        wrapperFragment.context?.startService(service)
    }

    /**
     * The four actions listed here are the only ones onBroadcastReceived handles.
     */
    private fun registerEventReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("ACTION_EVDEDEX_LOGOUT_BROADCAST")
            addAction("LP_ON_TOKEN_EXPIRED_INTENT_ACTION")
            addAction("LP_ON_CONNECTION_CHANGED_INTENT_ACTION")
            addAction("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION")
        }

        // Each SDK initialization registers the receiver again; the earlier registration goes
        // first, so every broadcast is still handled once.
        LocalBroadcastManager.getInstance(wrapperFragment.requireContext()).run {
            unregisterReceiver(eventReceiver)
            registerReceiver(eventReceiver, intentFilter)
        }
    }

    /**
     * Sets skipLogout first so that a following logout broadcast does not hide a conversation that
     * is already closed, then asks the page to close.
     */
    private fun onConversationClosed() {
        skipLogout = true
        wrapperFragment.jsBridge.close()
    }

    private fun resetRetryCount() {
        retryCount = 1
    }

    /**
     * Trace: retryCount 1 becomes 2 and login runs again; a second expiry finds 2, resets it to 1,
     * hides the conversation and posts SDK_ERROR. Only 1 or 2 can occur here, because the counter
     * is only reset to 1 or raised from below 2.
     */
    private fun onTokenExpired() {
        if (retryCount < 2) {
            retryCount++
            startLogin()
        } else if (retryCount == 2) {
            resetRetryCount()
            EvdeDexSdk.hideConversation(wrapperFragment.activity)
            postStatus("SDK_ERROR")
        }
    }

    /**
     * Sets the shared isAuthenticating flag. Without an initialized SDK, initSdk is called with
     * clearLogout false, and its onComplete performs the login.
     */
    private fun startLogin() {
        isAuthenticating = true
        if (sdkInitialized) {
            loginService.login(wrapperFragment.currentUrl, this)
        } else {
            initSdk(wrapperFragment.currentUrl, false)
        }
    }

    /**
     * Keeps scheme, authority, path and the locale, product and redirectMethod parameters of the
     * redirect, then adds the current page as url and openMessenger=true. The result goes into the
     * companion messengerUrl instead of being returned.
     */
    private fun buildMessengerUrl(redirectUrl: Uri) {
        val url = Uri.Builder().apply {
            scheme(redirectUrl.scheme)
            encodedAuthority(redirectUrl.encodedAuthority)
            path(redirectUrl.path)
            appendQueryParameter("locale", redirectUrl.getQueryParameter("locale"))
            appendQueryParameter("product", redirectUrl.getQueryParameter("product"))
            appendQueryParameter(
                    "redirectMethod",
                    redirectUrl.getQueryParameter("redirectMethod")
            )
            appendQueryParameter("url", wrapperFragment.currentUrl)
            appendQueryParameter("openMessenger", "true")
        }.build()
        messengerUrl = url.toString()
    }

    /**
     * The SDE list is written to JSON with Moshi and read back as an org.json JSONArray; without
     * routing parameters it is empty.
     */
    private fun buildSdesArray(parameters: RoutingParameters?) =
            JSONArray(
                    Moshi.Builder().build().adapter<List<Sdes>>(
                            Types.newParameterizedType(List::class.java, Sdes::class.java)
                    ).toJson(
                            parameters?.sdes.orEmpty()
                    )
            )

    /**
     * Looks up engagements for the identities and opens the conversation with the first one.
     * Whenever no conversation can be shown, SDK_ENGAGEMENT is posted to the page instead.
     */
    private fun showEngagement(
            evdeDexResponse: EvdeDexResponse?,
            identities: List<Identity>
    ) {
        Monitoring.getEngagement(
                wrapperFragment.context,
                identities,
                buildMonitoringParams(evdeDexResponse),
                object : MonitoringCallback {
                    // Every monitoring error type ends the same way, with no retry.
                    override fun onError(errorType: MonitoringErrorType, e: Exception?) {
                        wrapperFragment.jsBridge.postStatus("SDK_ENGAGEMENT")
                    }

                    override fun onSuccess(engagementEvent: EngagementEvent) {
                        val engagements = engagementEvent.engagements
                        if (engagements == null || engagements.isEmpty())
                            wrapperFragment.jsBridge.postStatus("SDK_ENGAGEMENT")
                        else {
                            // Only the first engagement is used; any others are ignored.
                            val engagement = engagements[0]
                            var campaignId = engagement.campaignId
                            var engagementId = engagement.engagementId
                            var contextId = engagement.contextId
                            var sessionId = engagementEvent.sessionId
                            var visitorId = engagementEvent.visitorId

                            try {
                                val authInfo = AuthInfo(mapToAuthType(evdeDexResponse))
                                val chatSettings = ChatSettings()

                                authInfo.authKey = evdeDexResponse?.token

                                // With an empty context id no campaign is set on the
                                // settings.
                                if (contextId.isNotEmpty()) {
                                    // The campaign and engagement ids arrive as strings and are
                                    // converted to Long here.
                                    val campaignInfo = CampaignInfo(
                                            campaignId.toLong(),
                                            engagementId.toLong(),
                                            contextId,
                                            sessionId,
                                            visitorId
                                    )
                                    chatSettings.campaignInfo = campaignInfo
                                }
                                chatSettings.isReadOnly = false

                                // A retryCount of 2 means this engagement follows a token-expiry
                                // retry. In that case authInfo is only passed to registerUser, and the
                                // notification, the authenticated flag and skipLogout are left as
                                // they were.
                                if (retryCount == 2)
                                    EvdeDexSdk.registerUser(authInfo)
                                else {
                                    // Any unread-message notification is cleared before the
                                    // conversation is opened.
                                    cancelNotification(wrapperFragment.context)
                                    val isLoaded = EvdeDexSdk.showConversation(
                                            wrapperFragment.activity,
                                            authInfo,
                                            chatSettings
                                    )
                                    // skipLogout is cleared only on this path, so a later logout
                                    // broadcast runs hideConversation again.
                                    sessionState.setAuthenticated(isLoaded)
                                    if (!isLoaded) wrapperFragment.jsBridge.postStatus("SDK_ERROR")
                                    skipLogout = false
                                }

                            } catch (e: BadArgumentException) {
                                // A BadArgumentException from building the auth or campaign info,
                                // or from the SDK calls, ends the flow the same way as having no
                                // engagement.
                                wrapperFragment.jsBridge.postStatus("SDK_ENGAGEMENT")
                            }
                        }
                    }
                }
        )
    }

    /**
     * Maps the response to an auth type. "SUCCESS" with a token gives AUTH, and "UNAUTHENTICATED"
     * without a token gives UN_AUTH. Any other case gives SIGN_UP, including a null response or
     * "SUCCESS" with a null token.
     */
    private fun mapToAuthType(evdeDexResponse: EvdeDexResponse?): AuthInfo.AuthType {
        if (evdeDexResponse != null) {
            if (evdeDexResponse.status == "SUCCESS" && evdeDexResponse.token != null)
                return AuthInfo.AuthType.AUTH
            if (evdeDexResponse.status == "UNAUTHENTICATED" && evdeDexResponse.token == null)
                return AuthInfo.AuthType.UN_AUTH
        }
        return AuthInfo.AuthType.SIGN_UP
    }

    /**
     * Builds a single identity from the customerId in the first SDE's info and the response
     * issuer; either one is null when it is missing.
     */
    private fun buildIdentities(
            response: EvdeDexResponse?,
            parameters: RoutingParameters?
    ) =
            listOf(
                    Identity(
                            parameters?.sdes?.firstOrNull()?.info?.get("customerId"),
                            response?.attributes?.issuer
                    )
            )

    /**
     * Merges the response's SDE info into the routing parameters first, then passes their sections
     * and SDE list to the monitoring parameters, with the first argument left null.
     */
    private fun buildMonitoringParams(response: EvdeDexResponse?) =
            mergeSdesInfo(response).run {
                MonitoringParams(
                        null,
                        JSONArray(this?.sections),
                        buildSdesArray(this)
                )
            }

    /**
     * Expects exactly three Booleans; any other size gives -1, and a non-Boolean element throws
     * ClassCastException. (true,false,any) gives 22, (false,true,true) gives 11 and
     * (false,false,any) gives 10. (true,true,any) and (false,true,false) give -1.
     */
    private fun resolveActionCode(arguments: List<*>) =
            if (arguments.size == 3) {
                val first = arguments[0] as Boolean
                val second = arguments[1] as Boolean
                val third = arguments[2] as Boolean
                when {
                    first && !second -> 22
                    !first && second && third -> 11
                    !first && !second -> 10
                    else -> -1
                }
            } else -1

    private fun initSdk(
            url: String?,
            clearLogout: Boolean
    ) {
        // The url and clearLogout values are captured here and only used once initialization
        // completes.
        EvdeDexSdk.initialize(
                wrapperFragment.context,
                InitLivePersonProperties(
                        "YOUR_BRAND_ID",
                        "YOUR_APP_ID",
                        MonitoringSettings("YOUR_APP_INSTALL_ID"),
                        object : ResultListener {

                            override fun onError(e: Exception) {
                                // On failure no status is posted and no login happens, so the next
                                // startLogin tries initialization again.
                                sdkInitialized = false
                            }

                            override fun onComplete() {
                                // The order is: mark the SDK ready, start push registration,
                                // register the receiver, optionally clear logout-required, then
                                // log in. The receiver is therefore active before the login
                                // callbacks can lead to SDK broadcasts.
                                sdkInitialized = true
                                startRegistrationService()
                                registerEventReceiver()
                                if (clearLogout) sessionState.setLogoutRequired(false)
                                loginService.login(url, this@EvdeDexController)
                            }
                        }))
    }

    // Copies the non-null SDE info of the response into the first SDE of the routing parameters.
    private fun mergeSdesInfo(response: EvdeDexResponse?): RoutingParameters? {
        // Non-null response values overwrite existing keys, and null values leave the old entry.
        // Returns the same routingParameters object it changed, or null if there is none.
        var sdes = routingParameters?.sdes?.firstOrNull()
        response?.attributes?.sdes?.firstOrNull()?.info?.forEach {
            if (it.value != null) sdes?.info?.put(it.key, it.value)
        }
        return routingParameters
    }

    private fun onBroadcastReceived(
            context: Context,
            intent: Intent
    ) {
        // Intents without an action are ignored.
        when (intent.action ?: return) {
            "ACTION_EVDEDEX_LOGOUT_BROADCAST" -> {
                // The logout broadcast has no effect unless the session says a logout is required.
                if (sessionState.isLogoutRequired()) {
                    // skipLogout is set when the conversation fragment is closed. In that case
                    // only the hideConversation call is skipped, and sign-in still restarts.
                    if (!skipLogout)
                        EvdeDexSdk.hideConversation(wrapperFragment.activity)
                    // restartSdk is false here, so the SDK is logged out but not initialized again
                    // until the next startLogin.
                    startSignIn(
                            wrapperFragment,
                            false
                    )
                }
            }
            "LP_ON_TOKEN_EXPIRED_INTENT_ACTION" -> onTokenExpired()
            "LP_ON_CONNECTION_CHANGED_INTENT_ACTION" -> {
                // Only reconnections are handled; a disconnect event, or one without the extra,
                // does nothing.
                if (intent.getBooleanExtra(
                                "LP_IS_CONNECTED_INTENT_BOOLEAN_EXTRA",
                                false
                        )
                ) {
                    // In unauthenticated mode, each reconnection marks a logout as required, so
                    // the next logout broadcast restarts sign-in.
                    if (authStatus == "UNAUTHENTICATED") sessionState.setLogoutRequired(true)
                    cancelNotification(context)
                    resetRetryCount()
                }
            }
            "LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION" -> onConversationClosed()
        }
    }

    /**
     * Stores the ssoid cookie of the current page in the session before logging in. It also sets
     * the companion flag ssoLoginInProgress, which nothing in this class clears.
     */
    fun startSsoLogin(wrapperFragment: WebViewFragment) {
        this.wrapperFragment = wrapperFragment
        ssoLoginInProgress = true
        sessionState.setSsoId(
                CookieHelper.getCookie(
                        wrapperFragment.currentUrl,
                        "ssoid"
                )
        )
        startLogin()
    }

    /**
     * Codes come from resolveActionCode, and -1 does nothing. Code 22 loads whatever messengerUrl
     * was built last, which is an empty string until onUnauthenticated builds one.
     */
    fun handleAction(arguments: List<*>) {
        when (resolveActionCode(arguments)) {
            22 -> wrapperFragment.loadUrl(messengerUrl)
            11 -> startSsoLogin(wrapperFragment)
            10 -> postStatus("UNAUTHENTICATED")
        }
    }

    /**
     * The fragment must be assigned before currentUrl is read and before startLogin runs. The
     * retry counter is reset so each start begins with a fresh token-expiry cycle.
     */
    fun start(wrapperFragment: WebViewFragment, webRoutingParametersResponse: String) {
        this.wrapperFragment = wrapperFragment
        initialUrl = this.wrapperFragment.currentUrl
        routingParameters = parseRoutingParameters(webRoutingParametersResponse)
        resetRetryCount()
        startLogin()
    }

    override fun onUnauthenticated(response: EvdeDexResponse?) {
        // Only an explicit true allows guests: an engagement is shown with an empty identity. Null
        // parameters or a null flag take the redirect path.
        if (routingParameters?.allowUnAuthenticated == true) {
            authStatus = "UNAUTHENTICATED"
            showEngagement(response, listOf(Identity()))
        } else {
            // The messenger URL is built before either branch so it is ready when
            // wrapperFragment.loadUrl is called; without a redirect URL the last one is kept.
            response?.redirectUrl?.let { buildMessengerUrl(Uri.parse(it)) }
            // With web login enabled, the navigator flow starts from the current page; otherwise
            // the fragment loads the messenger URL.
            if (sessionState.isWebLoginEnabled()) {
                navigator.startFlow(wrapperFragment.currentUrl)
            } else {
                wrapperFragment.loadUrl(messengerUrl)
            }
        }
    }

    override fun onError(status: String) {
        // The status string from the login service is passed to the page unchanged.
        wrapperFragment.jsBridge.postStatus(status)
    }

    override fun onSuccess(response: EvdeDexResponse?) {
        authStatus = "SUCCESS"
        // In SDK flow mode, startSignIn logs out and initializes again, and that initialization
        // logs in once more instead of showing an engagement here.
        if (sessionState.isSdkFlowEnabled()) startSignIn(
                wrapperFragment,
                true
        )
        else showEngagement(
                response,
                buildIdentities(response, mergeSdesInfo(response))
        )
    }

    /**
     * Does nothing when the context is null or no NotificationManager is returned.
     */
    fun cancelNotification(context: Context?) {
        val notificationManager = context?.getSystemService(
                Context.NOTIFICATION_SERVICE
        ) as NotificationManager?
        notificationManager?.cancel(UnreadNotificationManager.NOTIFICATION_ID)
    }

    /**
     * The extra is removed after it is read, so a second call on the same intent returns false.
     */
    fun isPushMessage(intent: Intent): Boolean {
        val isPushMessage = intent.getBooleanExtra(
                "EXTRA_IS_LP_PUSH_MESSAGE",
                false
        )
        intent.removeExtra("EXTRA_IS_LP_PUSH_MESSAGE")
        return isPushMessage
    }

    fun startSignIn(wrapperFragment: WebViewFragment, restartSdk: Boolean) {
        this.wrapperFragment = wrapperFragment

        // The session is only changed once logout succeeds.
        EvdeDexSdk.logOut(
                wrapperFragment.context,
                "YOUR_BRAND_ID",
                "YOUR_APP_ID",
                object : SdkCallback {

                    override fun onSuccess() {
                        // Clearing sdkInitialized makes the next startLogin initialize again. With
                        // restartSdk, initSdk clears logout-required and logs in again on
                        // completion.
                        sdkInitialized = false
                        sessionState.setAuthenticated(false)
                        cancelNotification(wrapperFragment.context)
                        if (restartSdk) initSdk(wrapperFragment.currentUrl, true)
                    }

                    // On failure nothing is reset, so sdkInitialized and the authenticated state
                    // stay as they were.
                    override fun onFailure() {
                    }
                })

    }

    companion object {
        @JvmField var isAuthenticating = false
        @JvmField var ssoLoginInProgress = false
        /**
         * startLogin reads this to choose between logging in directly and calling initSdk first.
         */
        var sdkInitialized = false
        @JvmField var messengerUrl = ""
        /**
         * Set by start to the page URL the flow began on.
         */
        var initialUrl: String? = ""
        @JvmField var requestCode = 21
    }
}
