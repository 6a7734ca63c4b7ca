package com.dalribex.refactor.update.model;

import androidx.annotation.Keep;

/**
 * One app build in the update config: its application id and the lowest version code that may
 * still run.
 */
@Keep
public final class Flavor {
    private String applicationId;
    private int minVersionCode;

    public String getApplicationId() {
        return applicationId;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }
}
