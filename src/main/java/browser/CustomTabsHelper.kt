/*
 * Opens web links in a Custom Tab with a toolbar in the app's primary color, a title and a share
 * button, or falls back to a plain VIEW intent when no browser offers the Custom Tabs service. The
 * intent built by createCustomTabsIntent is passed into openCustomTab, which looks up the browser
 * package through a cache kept for the process.
 */
@file:JvmName("CustomTabsHelper")

package browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.R
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

/**
 * Stays null until a match is found, so a failed lookup is repeated on later calls.
 */
private var cachedPackageName: String? = null

// Finds the first browser that also offers the Custom Tabs service; the result is cached.
private fun findCustomTabsPackage(activity: Activity): String? {
    val customTabsPackageName = cachedPackageName
    if (customTabsPackageName != null) {
        return customTabsPackageName
    }
    val cctUrl = Uri.parse("http://www.example.com")
    val pm = activity.packageManager
    val activityIntent = Intent(Intent.ACTION_VIEW, cctUrl)
    val serviceIntent = Intent().apply {
        action = "android.support.customtabs.action.CustomTabsService"
    }
    // One service intent is reused, with its package reset for each browser candidate.
    val chromeInfo = pm.queryIntentActivities(activityIntent, 0).firstOrNull {
        serviceIntent.run {
            setPackage(it.activityInfo.packageName)
            pm.resolveService(this, 0) != null
        }
    }
    return chromeInfo?.activityInfo?.packageName.apply {
        cachedPackageName = this
    }
}

fun createCustomTabsIntent(activity: Activity): CustomTabsIntent {
    val colorSchemeParams = CustomTabColorSchemeParams.Builder()
        .setToolbarColor(ContextCompat.getColor(activity, R.color.primary))
        .build()

    return CustomTabsIntent.Builder()
        .setShareState(CustomTabsIntent.SHARE_STATE_ON)
        .setDefaultColorSchemeParams(colorSchemeParams)
        .setShowTitle(true)
        .build()
}

// Opens the url in a Custom Tab when possible, otherwise falls back to a plain VIEW intent.
fun openCustomTab(activity: Activity, customTabsIntent: CustomTabsIntent, url: String) {
    val packageName = findCustomTabsPackage(activity)
    val uri = Uri.parse(url)
    if (packageName != null) {
        // Pinning the package keeps launchUrl on the browser found above.
        customTabsIntent.intent.setPackage(packageName)
        customTabsIntent.launchUrl(activity, uri)
    } else {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // startActivity would throw when nothing handles the intent, so in that case the link is
        // dropped.
        if (IntentUtil.canHandle(activity, intent)) {
            activity.startActivity(intent)
        }
    }
}
