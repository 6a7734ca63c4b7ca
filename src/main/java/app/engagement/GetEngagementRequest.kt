/*
 * Sends the getEngagement POST and turns its response into session state, a success callback and a
 * follow-up language lookup. The body adds client properties to the base identities and
 * attributes. onResponse stores the session, visitor and connector ids, then posts the callback's
 * onSuccess through AppExecutors. It then parses the raw response again to start an AcCdnRequest
 * for the first engagement. A null engagement-details list stops processing with a
 * PARAMETER_MISSING error.
 */
package app.engagement

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.events.EngagementEvent
import app.http.HttpPostRequest
import app.http.HttpRequest
import logging.Logger
import app.model.EngagementResponse
import app.model.Identity
import app.model.JsonKeys
import app.monitoring.MonitoringCallback
import app.monitoring.MonitoringErrorType
import app.R
import executors.AppExecutors
import monitoring.MonitoringParams
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A task corresponding to a POST getEngagement request.
 */
class GetEngagementRequest constructor(
    context: Context,
    identities: List<Identity>?,
    attributes: MonitoringParams?,
    callback: MonitoringCallback,
) : BaseMonitoringRequest(context, identities, attributes) {
    private val callback: MonitoringCallback

    init {
        this.callback = callback
    }

    /**
     * @return The client properties to include in this request's body.
     */
    private val clientProperties: JSONObject
        get() {
            // This object is rebuilt on every read. appVersion falls back to Unavailable when the
            // package manager cannot find the app's own package.
            val clientProperties = JSONObject()
            clientProperties.put("os", "ANDROID")
            clientProperties.put("osVersion", Build.VERSION.RELEASE)
            try {
                // Get app version name
                val packageInfo = getContext()
                    .getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0)
                clientProperties.put("appVersion", packageInfo.versionName)
            } catch (e: PackageManager.NameNotFoundException) {
                clientProperties.put("appVersion", "Unavailable")
            }

            clientProperties.put("deviceFamily", "MOBILE")
            return clientProperties
        }

    private fun handleEngagementDetails(response: String) {
        // parse response
        var campaignId: String?
        var engagementId: String?
        var revision: String?
        try {
            // Only the first engagementDetails entry is used. A missing key or an empty array is
            // logged and skips the language request.
            val engagementJson = JSONObject(response)
            val engagementDetailsArray: JSONArray = engagementJson.getJSONArray(JsonKeys.ENGAGEMENT_DETAILS)
            val engagementDetailsJson =
                JSONObject(engagementDetailsArray.get(0).toString())
            campaignId = engagementDetailsJson.getString(JsonKeys.CAMPAIGN_ID)
            engagementId = engagementDetailsJson.getString(JsonKeys.ENGAGEMENT_ID)
            revision = engagementDetailsJson.getString(JsonKeys.REVISION)
        } catch (e: Exception) {
            Logger.error("GetEngagementRequest", "Failed to parse engagement details: $e")
            return
        }
        // perform the acCdn call
        AcCdnRequest(campaignId, engagementId, revision).execute()
    }

    @Throws(JSONException::class)
    override fun buildBody(
        identities: List<Identity>?,
        attributes: MonitoringParams?,
    ): JSONObject {
        // Starts from the base identities, entryPoints and engagementAttributes, then adds
        // clientProperties.
        val result = super.buildBody(identities, attributes)
        // Client Properties for getEngagement
        result.put("clientProperties", clientProperties)
        return result
    }

    override fun reportError(
        monitoringErrorType: MonitoringErrorType,
        exception: Exception?,
    ) {
        // Errors reach the callback through AppExecutors.post, the same way onSuccess is
        // delivered.
        AppExecutors.instance.post(
            object : Runnable {
                override fun run() {
                    getCallback().onError(monitoringErrorType, exception)
                }
            },
        )
    }

    override fun createHttpRequest(): HttpRequest {
        // buildUrl runs once, when the request is created. Only the base retry path for a
        // not-yet-loaded account sets a new URL later.
        return HttpPostRequest(buildUrl())
    }

    override fun getUrlFormat(): String {
        // The format string is filled in by the base buildUrl with the domain, account id and app
        // id.
        return getContext().getResources().getString(R.string.get_engagement_url)
    }

    override fun onResponse(response: String) {
        // Get Engagement response
        val getEngagementResponse = EngagementResponse.fromJson(response)
        // Save session info
        getSession()?.setSessionId(getEngagementResponse.getSessionId())
        getSession()?.setVisitorId(getEngagementResponse.getVisitorId())
        // The session and visitor ids above stay saved even if this step fails.
        try {
            // Take the first one of engagementDetails
            val engagementDetails = getEngagementResponse.getEngagementDetails()!![0]
            getSession()?.setConnectorId(engagementDetails.getConnectorId())
        } catch (e: NullPointerException) {
            // A null engagementDetails list makes the !! throw, and that is reported as
            // PARAMETER_MISSING. The return skips both the success callback and the language
            // request.
            reportError(
                MonitoringErrorType.PARAMETER_MISSING,
                IllegalArgumentException("No connectorId because EngagementDetails is null"),
            )
            return
        }
        // The success callback is posted before the language request starts. The locale override
        // from AcCdnRequest may therefore arrive after the caller has handled the event.
        AppExecutors.instance.post(
            object : Runnable {
                override fun run() {
                    getCallback().onSuccess(
                        EngagementEvent(getEngagementResponse),
                    )
                }
            },
        )

        // perform the ACCDN request to get the engagement language
        handleEngagementDetails(response)
    }

    fun getCallback(): MonitoringCallback {
        return callback
    }

    internal companion object {}
}
