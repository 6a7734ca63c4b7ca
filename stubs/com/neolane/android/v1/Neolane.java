// Stand-in for the Neolane (campaign tracking) SDK, which no registry serves. It writes the
// notification openings it is given to the log instead of sending them to a campaign server.
package com.neolane.android.v1;

import android.util.Log;

public class Neolane {
    /**
     * Reports that the push of the given campaign message and delivery was opened, and answers
     * with what it reported.
     */
    public String notifyOpening(int messageId, String deliveryId) throws NeolaneException {
        if (deliveryId == null) {
            throw new NeolaneException("No delivery id for message " + messageId);
        }
        String opening = messageId + "/" + deliveryId;
        Log.i("Neolane", "opened " + opening);
        return opening;
    }
}
