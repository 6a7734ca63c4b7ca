/*
 * Supplies the context's private "session" preferences; Android hands back one shared instance per
 * file name within a process.
 */
package modules;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Provider;

public final class SharedPreferencesModule {
    public static Provider<SharedPreferences> create(Provider<Context> context) {
        return () -> context.get().getSharedPreferences("session", Context.MODE_PRIVATE);
    }
}
