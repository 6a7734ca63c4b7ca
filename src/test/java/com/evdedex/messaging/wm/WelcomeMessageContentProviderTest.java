/*
 * Checks a content provider reached at the app's package name plus .welcomemessage through the
 * ContentResolver. A value inserted under a path segment is read back, and the key path lists each
 * stored property as a row. A delete through a property path removes that one entry, and a delete
 * through key removes what remains.
 */
package com.evdedex.messaging.wm;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeMessageContentProviderTest {
    private static int rows(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void keepsTheWelcomeMessagePropertiesAndKeyClearsThemAll() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri base = Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".welcomemessage");
        ContentValues values = new ContentValues();
        values.put("greeting", "Hello, how can we help?");
        values.put("frequency", 1);
        // One insert carries two properties, greeting and frequency, though its URI names only
        // greeting; the key path then reports both.
        resolver.insert(Uri.withAppendedPath(base, "greeting"), values);

        try (Cursor cursor = resolver.query(Uri.withAppendedPath(base, "greeting"), null, null, null, null)) {
            cursor.moveToFirst();
            // Column 1 holds the stored value; column 0 is not checked here.
            assertEquals("Hello, how can we help?", cursor.getString(1));
        }
        assertEquals(2, rows(resolver, Uri.withAppendedPath(base, "key")));
        // Deleting one property reports one row and leaves the other of the two.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(base, "frequency"), null, null));
        assertEquals(1, rows(resolver, Uri.withAppendedPath(base, "key")));
        // Deleting through key clears what is left, here the one remaining row.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(base, "key"), null, null));
        assertEquals(0, rows(resolver, Uri.withAppendedPath(base, "key")));
    }
}
