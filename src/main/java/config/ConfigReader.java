package config;

import android.content.res.Resources;

import app.resources2.ApiClientHolder;

/**
 * Reads the messaging SDK's look-and-feel values from the host app's resources, where a brand
 * sets them.
 */
public final class ConfigReader {
    private static Resources resources() {
        return ApiClientHolder.instance.getApplicationContext().getResources();
    }

    public static boolean getBoolean(int id) {
        return resources().getBoolean(id);
    }

    public static int getInteger(int id) {
        return resources().getInteger(id);
    }

    public static float getDimension(int id) {
        return resources().getDimension(id);
    }

    public static int getColor(int id) {
        return resources().getColor(id, null);
    }

    public static String getString(int id) {
        return resources().getString(id);
    }
}
