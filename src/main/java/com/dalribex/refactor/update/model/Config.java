package com.dalribex.refactor.update.model;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class Config {
    private List<Flavor> flavors;

    public Flavor findFlavorMatchingApplicationId() {
        for (Flavor flavor : flavors) {
            if (flavor.getApplicationId().equals("com.example.sportsbook.u.inhouse")) {
                return flavor;
            }
        }

        return null;
    }
}
