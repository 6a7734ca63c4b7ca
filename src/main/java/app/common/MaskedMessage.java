/*
 * Carries one message in two forms, the text for local storage and the text for the server, with a
 * flag saying whether masking changed it and the label to show for that masking.
 */
package app.common;

import logging.Logger;

public  class MaskedMessage {
    /**
     * Set only by the constructor; no setter exists, unlike the two message fields.
     */
    private boolean isMasked;
    /**
     * These three fields are package-private, so other classes in this package can read and write
     * them directly.
     */
    String dbMessage;
    String serverMessage;
     String maskLabel;

    public MaskedMessage(String dbMessage, String serverMessage, boolean isMasked, String maskLabel) {
        this.dbMessage = dbMessage;
        this.serverMessage = serverMessage;
        this.isMasked = isMasked;
        this.maskLabel = maskLabel;
        Logger.debug("MaskedMessage", "isMasked: " + isMasked);
    }

    public String getDbMessage() {
        return dbMessage;
    }

    public String getMaskLabel() {
        return maskLabel;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public boolean isMasked() {
        return this.isMasked;
    }

    public void setDbMessage(String dbMessage) {
        this.dbMessage = dbMessage;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
        Logger.warn("MaskedMessage", "dbMessage------> " + dbMessage);
    }
}
