/*
 * Fetches an engagement's configuration from the AC CDN and applies its language as the app-wide
 * locale override. The identifiers come from the constructor, and the CDN domain and account id
 * come from the session. execute builds the URL, dispatches a GET, and on success passes the body
 * to parseLanguage. Failures are only logged and leave the locale unchanged.
 */
package app.engagement

import app.common.LocaleHelper
import app.dispatch.Dispatcher
import app.http.GetRequest
import logging.Logger
import app.model.JsonKeys
import app.resources2.ResponseCallback
import app.session.SessionState
import executors.AppExecutors
import app.resources2.Command
import org.json.JSONObject

internal class AcCdnRequest(
    campaignId: String?,
    engagementId: String?,
    revision: String?,
) : Command {

    private var session: SessionState?
    private val campaignId: String?
    private val engagementId: String?
    private val revision: String?

    init {
        // The session object is fetched once here, and buildUrl reads its domain and account id
        // later, when it is called.
        session = AppExecutors.instance.getSessionState()
        this.campaignId = campaignId
        this.engagementId = engagementId
        this.revision = revision
    }

    /**
     * The six slots are filled in order: the domain, then the account id, campaign, engagement and
     * revision as path segments, then the fixed version 3.0 as the v parameter. For example,
     * campaign c1, engagement e1 and revision r1 give
     * .../campaigns/c1/engagements/e1/revision/r1/?v=3.0.
     */
    fun buildUrl(): String {
        return String.format(
            "https://%1\$s/api/account/%2\$s/configuration/le-campaigns/campaigns/%3\$s/engagements/%4\$s/revision/%5\$s/?v=%6\$s",
            session?.getAcCdnDomain(),
            session?.getAccountId(),
            campaignId,
            engagementId,
            revision,
            "3.0",
        )
    }

    fun parseLanguage(acCdnResponse: String) {
        try {
            // A body that is not JSON, or that has no language key, ends in the catch below, so
            // setOverride only receives a string read from the response.
            val acCdnJson = JSONObject(acCdnResponse)
            val language: String = acCdnJson.getString(JsonKeys.LANGUAGE)
            LocaleHelper.getInstance().setOverride(language)
        } catch (e: Exception) {
            Logger.error("ACCDNRequest", "Failed to parse engagement language: $e")
        }
    }

    override fun execute() {
        var url = buildUrl()
        Logger.debug("ACCDNRequest", "acCdn request url: $url")
        val request = GetRequest(url)
        request.setCallback(
            object : ResponseCallback<String, Exception> {
                override fun onError(exception: Exception) {
                    Logger.error("ACCDNRequest", "Failed to get engagement language: $exception")
                }

                override fun onSuccess(response: String) {
                    Logger.debug("ACCDNRequest", "AcCdn response: $response")
                    parseLanguage(response)
                }
            },
        )
        Dispatcher.execute(request)
    }

    internal companion object {}
}
