package browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.paddypower.sportsbook.u.inhouse.R
import s.a_2
import s.d_2

private var cachedPackageName: String? = null

// Finds the first browser that also offers the Custom Tabs service; the result is cached.
private fun findCustomTabsPackage(activity: Activity): String? {
    val customTabsPackageName = cachedPackageName
    if (customTabsPackageName != null) {
        return customTabsPackageName
    }
    // Any http URL works here: it only serves to list apps that can view web links.
    val cctUrl = Uri.parse("http://www.example.com")
    val pm = activity.packageManager
    val activityIntent = Intent(Intent.ACTION_VIEW, cctUrl)
    val serviceIntent = Intent().apply {
        action = "android.support.customtabs.action.CustomTabsService"
    }
    // Keeps the first viewer whose own package also handles the Custom Tabs service action.
    val chromeInfo = pm.queryIntentActivities(activityIntent, 0).firstOrNull {
        serviceIntent.run {
            setPackage(it.activityInfo.packageName)
            hasServiceHandler(pm)
        }
    }
    // A null result is stored too, but the check above treats null as uncached, so the lookup runs
    // again next call.
    return chromeInfo?.activityInfo?.packageName.apply {
        cachedPackageName = this
    }
}

fun createCustomTabsIntent(activity: Activity): d_2 {
    val colorSchemeParams = a_2.a_3()
        .b(d0.a_2.d(activity, R.color.primary))
        .a()

    return d_2.a_2()
        .d(1)
        .b(colorSchemeParams)
        .e(true)
        .a()
}

// Opens the url in a Custom Tab when possible, otherwise falls back to a plain VIEW intent.
fun openCustomTab(activity: Activity, customTabsIntent: d_2, url: String) {
    val packageName = findCustomTabsPackage(activity)
    val uri = Uri.parse(url)
    if (packageName != null) {
        // Pins the tab to the browser found, so the system does not ask the user to choose.
        customTabsIntent.a.setPackage(packageName)
        customTabsIntent.a(activity, uri)
    } else {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Without a handler nothing is opened, which avoids an ActivityNotFoundException.
        if (activity.canHandleIntent(intent)) {
            activity.startActivity(intent)
        }
    }
}
