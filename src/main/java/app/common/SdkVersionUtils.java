/*
 * Compares the running SDK version with a version string from the server, dot segment by dot
 * segment, to decide whether the local SDK is at least as new. An empty or missing version on
 * either side compares as equal, so the check passes.
 */
package app.common;

import android.text.TextUtils;

import logging.Logger;
import app.messaging3.EvdeDexSdk;

public class SdkVersionUtils {

    public static final String TAG = "SdkVersionUtils";

    /**
     * Passes when the current version is equal or newer. For example, current "3.2" against server
     * "3.10" compares 2 with 10 numerically and fails.
     */
    public static boolean isSdkVersionValid(String versionFromServer) {
        String currentVersion = EvdeDexSdk.getSdkVersion();

        int comparison = compareVersions(currentVersion, versionFromServer);
        boolean isOlder = (comparison < 0);
        if (isOlder) {
            Logger.warn(TAG, "isValidSdkVersion: Current SDK version" +
                    " (" + currentVersion + ") is smaller" +
                    " than the one from the server" +
                    " (" + versionFromServer + "). ");
        } else {
            Logger.debug(TAG, "isValidSdkVersion: Version check is OK");
        }

        return !isOlder;
    }

    public static boolean versionsEqual(String sdkVersion, String versionFromServer) {
        return compareVersions(sdkVersion, versionFromServer) == 0;
    }

    /**
     * Skips leading segments that are textually equal, then compares the first differing pair as
     * integers. If one side runs out first, the longer version is greater, so "1.2.0" beats "1.2".
     * The first differing segments must be numeric for Integer.valueOf to parse them.
     */
    private static Integer compareVersions(String version1, String version2) {

        Logger.debug(TAG, "versionCompare str1 " + version1);
        Logger.debug(TAG, "versionCompare str2 " + version2);

        // Returning 0 here makes isSdkVersionValid pass and versionsEqual report true.
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            Logger.warn(TAG, "versionCompare: one of the compared version is null or empty");
            return 0;
        }

        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");

        int i = 0;

        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            return Integer.signum(vals1.length - vals2.length);

        }
    }
}
