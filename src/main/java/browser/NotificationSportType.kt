/*
 * Maps notification type codes to localized sport-type names from resources, returning an empty
 * string for unknown codes. It also offers a check that two strings are both non-null.
 */
package browser

import android.content.Context
import app.R

object NotificationSportType {

    fun getSportTypeName(notificationType: String, context: Context): String {
        // Matching is exact and case-sensitive. For example, "N_HK" yields the horse racing
        // string, while "n_hk" falls through to the empty result.
        return when (notificationType) {
            "N_FT", "N_KO", "N_RC", "N_FS", "N_HT", "N_ET", "N_SC" -> {
                context.resources.getString(R.string.ga_notification_sport_type_football)
            }
            "N_MT" -> {
                context.resources.getString(R.string.ga_notification_sport_type_marketing)
            }
            "N_HNR", "N_HFR", "N_HK" -> {
                context.resources.getString(R.string.ga_notification_sport_type_horse_racing)
            }
            "N_TK", "N_TF", "N_TS" -> {
                context.resources.getString(R.string.ga_notification_sport_type_tennis)
            }
            else -> {
                ""
            }
        }
    }

    fun bothNotNull(value1: String?, value2: String?): Boolean = (value1 != null) && (value2 != null)

}
