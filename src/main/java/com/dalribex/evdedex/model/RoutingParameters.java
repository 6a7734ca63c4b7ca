package com.dalribex.evdedex.model;

import java.util.List;

/**
 * How the page wants the messaging session routed: its SDEs, its sections, and whether a user who
 * is not logged in may chat.
 */
public final class RoutingParameters {
    private List<Sdes> sdes;
    private List<String> sections;
    private Boolean allowUnAuthenticated;

    public List<Sdes> getSdes() {
        return sdes;
    }

    public List<String> getSections() {
        return sections;
    }

    public Boolean getAllowUnAuthenticated() {
        return allowUnAuthenticated;
    }
}
