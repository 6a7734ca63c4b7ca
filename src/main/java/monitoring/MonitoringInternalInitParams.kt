/*
 * Holds the application context together with account and install identifiers as one value.
 */
package monitoring

import android.content.Context

data class MonitoringInternalInitParams(
    val applicationContext: Context,
    val accountId: String,
    val appInstallId: String
)
