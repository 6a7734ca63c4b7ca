/*
 * Callback contract for receiving Android Messages, with a do-nothing implementation included.
 */
package app.common;

import android.os.Message;

public interface MessageHandler {
    void handleMessage(Message message);

    class NoOpMessageHandler implements MessageHandler {
        @Override
        public void handleMessage(Message message) {
        }
    }
}
