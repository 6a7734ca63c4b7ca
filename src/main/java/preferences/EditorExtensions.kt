package preferences

import android.content.ContentValues
import android.content.SharedPreferences

/**
 * Puts each content value under its key, by its type; a null value removes the key.
 */
fun SharedPreferences.Editor.putValues(values: ContentValues): SharedPreferences.Editor {
    for (key in values.keySet()) {
        when (val value = values.get(key)) {
            null -> remove(key)
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            else -> putString(key, value.toString())
        }
    }
    return this
}
