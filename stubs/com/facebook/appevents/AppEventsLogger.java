// Stand-in for the Facebook SDK's app event logger, which no registry serves. It writes the events
// it is given to the log instead of sending them.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name) {
        Log.i("Facebook", name);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i("Facebook", "purchase " + amount.toPlainString() + " " + currency.getCurrencyCode() + " " + parameters);
    }
}
