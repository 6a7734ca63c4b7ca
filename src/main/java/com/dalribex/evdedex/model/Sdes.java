package com.dalribex.evdedex.model;

import java.util.Map;

/**
 * A set of engagement attributes (an SDE) that the messaging platform reads.
 */
public final class Sdes {
    private Map<String, String> info;

    public Map<String, String> getInfo() {
        return info;
    }
}
