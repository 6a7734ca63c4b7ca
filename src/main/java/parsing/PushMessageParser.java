package parsing;

import java.util.Map;

import push.PushMessage;

public final class PushMessageParser {
    /**
     * The push for the account, or null when the data carries no message.
     */
    public static PushMessage parse(String account, Map<String, String> data) {
        String message = data == null ? null : data.get("message");
        return message == null ? null : new PushMessage(account, message);
    }
}
