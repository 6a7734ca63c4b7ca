/*
 * Provides fresh empty defaults: a new mutable HashMap and a new empty string.
 */
package browser

import android.content.Context

fun emptyMap(context: Context): MutableMap<String, String> {
    return HashMap()
}

fun emptyString(context: Context): String {
    return String()
}
