// Stand-in for the Neolane (campaign tracking) SDK, which no registry serves. It records the
// notification openings it is given instead of sending them to a campaign server.
package com.neolane.android.v1;

import java.util.ArrayList;
import java.util.List;

public class Neolane {
    private final List<String> openings = new ArrayList<>();

    /**
     * Records that the push of the given campaign message and delivery was opened, and answers
     * with the recorded entry.
     */
    public synchronized String notifyOpening(int messageId, String deliveryId) throws NeolaneException {
        if (deliveryId == null) {
            throw new NeolaneException("No delivery id for message " + messageId);
        }
        String entry = messageId + "/" + deliveryId;
        openings.add(entry);
        return entry;
    }

    public synchronized List<String> getOpenings() {
        return new ArrayList<>(openings);
    }
}
