/*
 * Lowercases text with English rules so the result does not depend on the device locale.
 */
package browser

import java.util.Locale

fun toLowerCaseEnglish(string: String): String = string.lowercase(Locale("en"))
