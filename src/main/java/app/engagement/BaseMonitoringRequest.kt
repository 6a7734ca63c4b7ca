/*
 * Sends a monitoring request with retries, leaving the URL format, HTTP method, response handling
 * and error reporting to subclasses. execute asks the subclass for the request, attaches a JSON
 * body built from the identities and monitoring attributes, and dispatches it. A success passes
 * the body to onResponse. An error goes to retryOrFail, which redispatches the same request with
 * growing delays and then calls reportError. retryCount and the session captured at construction
 * are shared by every attempt of one instance.
 */
package app.engagement

import android.content.Context
import android.text.TextUtils
import app.audio.CryptoUtil
import app.common.EncryptionVersion
import app.dispatch.Dispatcher
import app.http.HttpRequest
import app.http.body.JsonBody
import logging.Logger
import app.model.Identity
import app.monitoring.MonitoringErrorType
import app.prefs.AppPreferences
import app.resources2.ResponseCallback
import app.session.SessionState
import executors.AppExecutors
import app.resources2.Command
import monitoring.MonitoringParams
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A task for a monitoring post request.
 */
abstract class BaseMonitoringRequest(
    context: Context,
    identities: List<Identity>?,
    attributes: MonitoringParams?,
) : Command {
    /**
     * Subclasses reach the context through getContext, for example to read resources or package
     * info.
     */
    private val context: Context
    private val identities: List<Identity>?
    private val attributes: MonitoringParams?
    private val sessionParamsFormat = "&vid=%s&sid=%s"

    /**
     * The session is captured once. buildUrl, buildBody and applyVisitorId all read it or write to
     * it.
     */
    private val session: SessionState?
    private var retryCount = 1

    init {
        session = AppExecutors.instance.getSessionState()
        this.context = context
        this.identities = identities
        this.attributes = attributes
    }

    protected fun getSession(): SessionState? {
        return session
    }

    /**
     * reportError during processing this request.
     */
    protected abstract fun reportError(monitoringErrorType: MonitoringErrorType, exception: Exception?)

    /**
     * onResponse to the request.
     */
    protected abstract fun onResponse(response: String)

    /**
     * Creates the Http request.
     */
    protected abstract fun createHttpRequest(): HttpRequest

    /**
     * @return The URL format string for this request.
     */
    protected abstract fun getUrlFormat(): String

    /**
     * Builds the request body for the given identities and monitoring attributes.
     *
     * @param identities An optional list of identities to report.
     * @param attributes An optional set of monitoring attributes to report.
     * @return The body of the request.
     */
    @Throws(JSONException::class)
    protected open fun buildBody(
        identities: List<Identity>?,
        attributes: MonitoringParams?,
    ): JSONObject {
        val result = JSONObject()

        // Identities
        val identitiesList = JSONArray()
        if (identities != null) {
            for (identity in identities) {
                val identityData = JSONObject()
                // An identity with a subject is sent as authenticated. It gets acr loa1 and its
                // subject, and it gets iss only when the issuer is non-empty.
                if (!TextUtils.isEmpty(identity.getSubject())) {
                    if (!TextUtils.isEmpty(identity.getIssuer())) {
                        identityData.put("iss", identity.getIssuer())
                    }
                    identityData.put("acr", "loa1")
                    identityData.put("sub", identity.getSubject())
                } else {
                    identityData.put("acr", "0")
                    val accountId = session?.getAccountId()
                    identityData.put("iss", buildBaseUrl())
                    val consumerId = decryptConsumerId(accountId)
                    if (consumerId != null && !consumerId.isBlank()) {
                        identityData.put("sub", consumerId)
                    }
                }
                identitiesList.put(identityData)
            }
        }

        // identities is always present. It is an empty array when the list is null or empty.
        result.put("identities", identitiesList)

        // Entry points
        if (attributes != null) {
            // entryPoints and engagementAttributes are added only when the attributes and that
            // field are non-null.
            val entryPoints = attributes.entryPoints
            if (entryPoints != null) {
                result.put("entryPoints", entryPoints)
            }
        }

        // Engagement attributes
        if (attributes != null) {
            val engagementAttributes = attributes.engagementAttributes
            if (engagementAttributes != null) {
                result.put("engagementAttributes", engagementAttributes)
            }
        }

        return result
    }

    /**
     * builds url from session and return it
     */
    protected open fun buildUrl(): String {
        // The format gets the monitoring domain, account id and app id, in that order. If either
        // the session id or the visitor id is set, both are appended. For example, visitor v1 and
        // session s1 add &vid=v1&sid=s1.
        var urlFormat = getUrlFormat()
        val url = urlFormat
            .format(session?.getMonitoringDomain(), session?.getAccountId(), session?.getAppId())
        if (session?.getSessionId() != null || session?.getVisitorId() != null) {
            Logger.debug(
                "BaseMonitoringRequest", "SessionId and VisitorId exist. " +
                    "Add them as request params (SessionId=" + session?.getSessionId() + ", " +
                    "VisitorId=" + session?.getVisitorId() + ")",
            )
            var params = sessionParamsFormat
                .format(session?.getVisitorId(), session?.getSessionId())
            return "$url$params"
        }
        return url
    }

    /**
     * Extracts the consumer VID from the given JSON response body coming from an error thrown
     * while trying to report engagement event
     * when the account is not loaded yet
     */
    protected fun applyVisitorId(body: String?) {
        // Reads the JSON that follows the marker body: in the error text and keeps everything
        // after vid: in its message. For example, a message ending in vid: abc stores abc as the
        // visitor id. If the text there is not JSON, the JSONObject constructor throws.
        var trimmed: String? = body?.substringAfter("body:")
        val bodyMessage = JSONObject(trimmed).getString("message")
        val visitorId = bodyMessage.substringAfter("vid: ")
        session?.setVisitorId(visitorId)
    }

    fun getContext(): Context {
        return context
    }

    override fun execute() {
        // The same request object is reused for every retry, so the body and callback set here
        // stay fixed and only the URL can change between attempts.
        val request = createHttpRequest()

        val body = buildBody(identities, attributes)
        request.setBody(JsonBody(body))
        Logger.debug("BaseMonitoringRequest", "Sending body: " + body.toString(4))

        request.setCallback(object : ResponseCallback<String?, Exception?> {
            override fun onSuccess(response: String?) {
                // Pretty-printing is only for the log. A response that is not JSON is still passed
                // to onResponse when it is non-null.
                try {
                    Logger.debug("BaseMonitoringRequest", "Response: " + JSONObject(response).toString(4))
                } catch (e: JSONException) {
                    Logger.warn("BaseMonitoringRequest", "Error parsing response: $response")
                }
                if (response != null) {
                    onResponse(response)
                }
            }

            override fun onError(e: Exception?) {
                val responseJson: String? = e?.message
                // An error message containing internalCode":20 is treated as the account not being
                // loaded yet. The visitor id is taken from the message and the URL is rebuilt, so
                // the next attempt carries vid and sid.
                if (responseJson != null && responseJson.contains("internalCode\":20")) {
                    applyVisitorId(responseJson)
                    request.setUrl(buildUrl())
                    Logger.debug("BaseMonitoringRequest", "Account is not loaded yet. Retry...")
                } else {
                    Logger.exception("Request error.", e)
                }
                // Both branches go through retryOrFail, so the account-not-loaded case also uses
                // up a retry.
                retryOrFail(e, request)
            }
        })
        Dispatcher.execute(request)
    }

    /**
     * Retry post request
     */
    protected open fun retryOrFail(
        e: Exception?,
        request: HttpRequest,
    ) {
        // With retryCount starting at 1, there are four retries, with delays of 2000, 3000, 4000
        // and 5000. On the fifth error, retryCount is 5 and the error is reported.
        if (retryCount <= 4) {
            Logger.debug("BaseMonitoringRequest", "Retry No. " + retryCount++)
            Dispatcher.executeDelayed(request, retryCount * 1000)
        } else {
            Logger.debug("BaseMonitoringRequest", "Done with retries (retry number $retryCount).")
            Logger.exception("Error:", e)
            reportError(MonitoringErrorType.REQUEST_ERROR, e)
        }
    }

    private fun buildBaseUrl(): String {
        return "https://" + session?.getIssuerDomain()
    }

    private fun decryptConsumerId(accountId: String?): String? {
        // The encrypted id is looked up under a fixed key, with the account id passed alongside
        // and null as the default. A missing entry returns null without calling decrypt.
        val encryptedConsumerId = AppPreferences.getInstance()
            .getString("account_original_consumer_id_enc", accountId, null)
        if (encryptedConsumerId != null) {
            return CryptoUtil.decrypt(EncryptionVersion.VERSION_1, encryptedConsumerId)
        }
        return null
    }

    internal companion object {}
}
