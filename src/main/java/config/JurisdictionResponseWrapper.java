package config;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The jurisdiction the wrapper runs in, and the links it was started with.
 */
public final class JurisdictionResponseWrapper {
    private final List<Uri> pendingLinks = new ArrayList<>();
    private String jurisdiction;

    public void handleLink(Uri link, String jurisdiction) {
        this.jurisdiction = jurisdiction;
        pendingLinks.add(link);
    }

    public Collection<Uri> getPendingLinks() {
        return pendingLinks;
    }

    public String jurisdictionCode() {
        return jurisdiction;
    }
}
