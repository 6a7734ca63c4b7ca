package handlers;

import com.dalribex.data.helper.model.JurisdictionResponse;

/**
 * Decides where the wrapper starts once the user's jurisdiction is known: its production site,
 * or the territory block when the user's territory has no jurisdiction.
 */
public final class JurisdictionResolver {
    public interface Listener {
        void onTerritoryBlocked();

        void navigateTo(String url);
    }

    public void resolve(Listener listener, JurisdictionResponse response) {
        if (response.getJurisdiction() == null) {
            listener.onTerritoryBlocked();
        } else {
            listener.navigateTo(response.getProductionUri().toString());
        }
    }
}
