package welcomemessage

import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor

/**
 * The welcome-message provider's authority: the app's package followed by ".welcomemessage".
 */
private val Context.welcomeMessageAuthority get() = "$packageName.welcomemessage"

/**
 * Matches content://<authority>/<property> and content://<authority>/<property>/<key> as 65536.
 */
fun Context.buildUriMatcher() = UriMatcher(UriMatcher.NO_MATCH).apply {
    addURI(welcomeMessageAuthority, "*", 65536)
    addURI(welcomeMessageAuthority, "*/*", 65536)
}

fun Context.getMimeType(): String? = "vnd.android.cursor.item/vnd.$welcomeMessageAuthority"

/**
 * The stored property as a row of (key, value); the property "key" gives every stored property.
 * The key names the row's first column.
 */
fun SharedPreferences.buildCursor(property: String, key: String): Cursor? =
    MatrixCursor(arrayOf(key, "value")).apply {
        all.filterKeys { property == "key" || it == property }
            .forEach { (name, value) -> addRow(arrayOf(name, value?.toString())) }
    }
