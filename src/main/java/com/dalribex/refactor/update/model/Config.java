/*
 * Carries remote configuration: a list of flavors and user, push, analytics, environment and
 * locale settings. Callers persist the settings through AppSettings and pick the flavor whose
 * application id matches one fixed value.
 */
package com.dalribex.refactor.update.model;

import androidx.annotation.Keep;

import java.util.List;

import settings.AppSettings;

@Keep
public final class Config {
    private List<Flavor> flavors;
    private Long userId;
    private Boolean pushEnabled;
    private String deviceToken;
    private Boolean analyticsOptIn;
    private String environment;
    private String defaultLocale;

    /**
     * Stores the settings this config carries where AppSettings reads them; those it leaves out
     * keep their values.
     */
    public void storeSettings() {
        AppSettings.store(userId, pushEnabled, deviceToken, analyticsOptIn, environment, defaultLocale);
    }

    /**
     * Returns the first flavor whose application id equals the fixed string, in list order, or
     * null when none matches.
     */
    public Flavor findFlavorMatchingApplicationId() {
        for (Flavor flavor : flavors) {
            if (flavor.getApplicationId().equals("com.example.sportsbook.u.inhouse")) {
                return flavor;
            }
        }

        return null;
    }
}
