package application;

import android.app.Application;

import com.urbanairship.UAirship;

import app.injection.AppComponent;
import app.injection.DaggerAppComponent;
import modules.AppModule;
import network.ConnectivityChecker;
import settings.AppSettings;
import timber.log.Timber;

/**
 * The application: it sets up the settings, logging and connectivity checks, and builds the
 * object graph that the activities and dialogs are injected from.
 */
public class App extends Application {
    private AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        AppSettings.init(this);
        ConnectivityChecker.init(this);
        UAirship.takeOff(this, "YOUR_AIRSHIP_APP_KEY");
        component = DaggerAppComponent.builder().appComponentModule(new AppModule(this)).build();
        UAirship.shared().setPushListener(component.getPushHandler());
    }

    public AppComponent getComponent() {
        return component;
    }
}
