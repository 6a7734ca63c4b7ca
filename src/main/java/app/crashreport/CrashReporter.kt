/*
 * Records reported objects and, when a feature flag allows it, logs and saves crash records for
 * throwables. Nothing happens until enable has been called. After that, report marks the object so
 * that isReported returns true for it.
 */
package app.crashreport

import android.os.Handler
import android.os.Looper
import config.FeatureFlags
import diagnostics.CrashRecord
import diagnostics.ErrorLogger
import java.util.Collections
import java.util.WeakHashMap

object CrashReporter {
    // Weakly held, so reported objects can still be garbage collected; synchronized, as any thread reports
    private val reportedObjects: MutableSet<Any> = Collections.newSetFromMap(Collections.synchronizedMap(WeakHashMap<Any, Boolean>()))
    /**
     * Set by enable and never cleared; report returns early while this is false.
     */
    private var enabled = false

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun report(th: Throwable?, obj: Any) {
        if (!enabled) return
        reportedObjects.add(obj)
        if (FeatureFlags.isReportingEnabled()) {
            ErrorLogger.log(th)
            CrashRecord.CrashShieldFactory.build(th, CrashRecord.CrashShieldType.CrashShield).save()
        }
        postToMainThread(th)
    }

    @JvmStatic
    fun postToMainThread(th: Throwable?) {
        // Would throw a RuntimeException with th as its cause from a task on the main looper;
        // because shouldThrowOnMain returns false, nothing is posted.
        if (shouldThrowOnMain()) {
            Handler(Looper.getMainLooper()).post(Runnable {
                throw RuntimeException(
                    th
                )
            })
        }
    }

    // Rethrowing reported errors on the main thread is switched off
    @JvmStatic
    fun shouldThrowOnMain(): Boolean {
        return false
    }

    @JvmStatic
    fun isReported(obj: Any): Boolean {
        return reportedObjects.contains(obj)
    }
}
