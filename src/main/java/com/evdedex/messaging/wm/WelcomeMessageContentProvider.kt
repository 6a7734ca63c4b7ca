/*
 * Exposes a private SharedPreferences file through ContentProvider calls so that welcome-message
 * settings can be read, written and deleted by URI. Each data call first checks the URI against
 * the matcher from buildUriMatcher and acts only when the match code is 65536. Writes commit
 * synchronously. Because onCreate registers the provider as a change listener, each changed key is
 * then broadcast as "action.welcome.message.changed".
 */
package com.evdedex.messaging.wm

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import preferences.putValues
import app.common.BroadcastSender
import welcomemessage.buildCursor
import welcomemessage.buildUriMatcher
import welcomemessage.getMimeType

class WelcomeMessageContentProvider : ContentProvider(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object
    /**
     * Resolved lazily because the context is only available once the provider is attached;
     * onCreate is the earliest use.
     */
    private val localPreferences by lazy { context!!.getSharedPreferences("welcome.message.preferences.local", Context.MODE_PRIVATE) }
    private val uriMatcher by lazy { context!!.buildUriMatcher() }

    /**
     * Returns 1 when the commit succeeds, and 0 for an unmatched URI or a failed commit; selection
     * arguments are ignored.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = uri
        .takeIf { uriMatcher.match(uri) == 65536 }
        ?.run {

            // For a path a/b this gives ("a", "b"); with a single segment both values are the
            // same. Only the first value is used below.
            pathSegments.run {
                first() to last()
            }
        }
        ?.run {

            // "key" clears every stored property, any other name removes just that property
            when (first) {

                "key" -> {

                    localPreferences
                        .edit()
                        .clear()
                        .commit()
                }

                else -> {

                    localPreferences
                        .edit()
                        .remove(first)
                        .commit()
                }
            }
        }
        ?.run { if (this) 1 else 0 }
        ?: 0

    override fun getType(uri: Uri): String? = context!!.getMimeType()

    /**
     * Returns the given URI whenever it matches, even if values is null or the commit fails; an
     * unmatched URI gives null.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = uri
        .takeIf { uriMatcher.match(uri) == 65536 }
        ?.also {

            values?.run {

                localPreferences
                    .edit()
                    .putValues(this)
                    .commit()
            }
        }

    override fun onCreate(): Boolean {

        // Without this registration, commits made here would send no broadcast.
        localPreferences.registerOnSharedPreferenceChangeListener(this)
        return true
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        context
            ?.run {

                // The changed preference name goes into the "key" extra and may be null.
                BroadcastSender.sendBroadcastWithExtras("action.welcome.message.changed", Bundle().apply { putString("key", key) })
            }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = uri
        .takeIf { uriMatcher.match(uri) == 65536 }
        ?.run {

            pathSegments.run {
                // The first segment becomes the property and the last becomes the key passed to
                // buildCursor.
                first() to last()
            }
        }
        ?.let { (property, key) -> localPreferences.buildCursor(property, key) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = uri
        .takeIf { uriMatcher.match(uri) == 65536 }
        ?.run {

            // Null values give false, so the call reports 0 rows.
            values
                ?.run {

                    localPreferences
                        .edit()
                        .putValues(this)
                        .commit()
                }
                ?: false
        }
        ?.run { if (this) 1 else 0 }
        ?: 0
}
