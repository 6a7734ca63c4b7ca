// Stand-in for the Facebook SDK's app event logger, which no registry serves. It records the
// events it is given instead of sending them.
package eventlog;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class FacebookLogger {
    private static final List<String> events = new ArrayList<>();

    public static FacebookLogger create(Context context) {
        return new FacebookLogger();
    }

    public void logEvent(String name) {
        synchronized (events) {
            events.add(name);
        }
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        logEvent("purchase " + amount.toPlainString() + " " + currency.getCurrencyCode());
    }

    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
