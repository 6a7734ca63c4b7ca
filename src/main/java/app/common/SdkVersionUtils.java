package app.common;

import android.text.TextUtils;

import logging.Logger;
import app.messaging3.EvdeDexSdk;

public class SdkVersionUtils {

    public static final String TAG = "SdkVersionUtils";

    public static boolean isSdkVersionValid(String versionFromServer) {
        String currentVersion = EvdeDexSdk.getSdkVersion();

        int compareTo = compareVersions(currentVersion, versionFromServer);
        // True when the local version is lower than the server's. An equal or higher local version
        // passes.
        boolean isEquals = (compareTo < 0);
        if (isEquals) {
            Logger.warn(TAG, "isValidSdkVersion: Current SDK version" +
                    " (" + currentVersion + ") is smaller" +
                    " than the one from the server" +
                    " (" + versionFromServer + "). ");
        } else {
            Logger.debug(TAG, "isValidSdkVersion: Version check is OK");
        }

        return !isEquals;
    }

    public static boolean versionsEqual(String stringsdkVersion, String versionFromServer) {
        return compareVersions(stringsdkVersion, versionFromServer) == 0;
    }

    private static Integer compareVersions(String str1, String str2) {

        Logger.debug(TAG, "versionCompare str1 " + str1);
        Logger.debug(TAG, "versionCompare str2 " + str2);

        // A null or empty version on either side counts as equal, so the validity check passes.
        if (TextUtils.isEmpty(str1) || TextUtils.isEmpty(str2)) {
            Logger.warn(TAG, "versionCompare: one of the compared version is null or empty");
            return 0;
        }

        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");

        int i = 0;

        // Leading parts are compared as strings, so "1.02" and "1.2" differ here but then compare
        // as equal numerically below.
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        if (i < vals1.length && i < vals2.length) {
            // A part that is not a plain integer, such as "2-beta", throws NumberFormatException.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // When one version is a prefix of the other, the longer one is greater: "1.2.0" is
            // greater than "1.2".
            return Integer.signum(vals1.length - vals2.length);

        }
    }
}
