/*
 * Holds an optional page id and two JSON arrays, all defaulting to null.
 */
package monitoring

import org.json.JSONArray

data class MonitoringParams(
    val pageId: String? = null,
    val entryPoints: JSONArray? = null,
    val engagementAttributes: JSONArray? = null
)
