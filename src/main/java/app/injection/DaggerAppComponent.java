/*
 * Builds the app-wide object graph from an AppModule and hands out injectors for the main activity
 * and the login screens. Builder.build checks that the module is set, then initialize wires a
 * chain of providers, each wrapped in DoubleCheck so it creates its object on first get and
 * returns that same object afterwards. The two inner injector classes add their own providers on
 * top of the parent's, read parent fields such as sessionStore, analyticsTracker and jurisdiction
 * directly, and push the results into target objects through static setter helpers. Inside each
 * initialize every provider is built from providers assigned above it, so statement order matters.
 */
package app.injection;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.R;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import handlers.Interceptor;
import handlers.JurisdictionResolver;
import handlers.LoginFlowStarter;
import handlers.PushHandler;

import presenter.NavigatorModule;

import com.dalribex.login.LoginFragmentBase;

import com.dalribex.login.PinLoginDialogFragment;
import com.dalribex.login.PinLoginDialogFragmentInjector;
import com.dalribex.login.PinLoginPresenter;
import com.dalribex.login.PinLoginPresenterFactory;
import com.dalribex.login.PinLoginPresenterInjector;
import com.dalribex.login.fingerprintlogin.FingerprintLoginHandler;
import com.dalribex.login.fingerprintlogin.FingerprintNativeImplLoginDialogFragment;
import com.dalribex.login.fingerprintlogin.FingerprintNativeLoginFragmentInjector;
import com.dalribex.login.fingerprintlogin.FingerprintReprintLoginDialogFragment;
import com.dalribex.login.fingerprintlogin.FingerprintReprintLoginFragmentInjector;
import com.dalribex.refactor.update.ForceUpdateFragment;
import com.dalribex.refactor.update.ForceUpdateFragmentInjector;
import com.dalribex.ui.MainActivity;
import com.dalribex.ui.base.BaseActivityInjector;
import com.dalribex.wrapper.WrapperActivityFieldSetters;

import mvp.MvpInjector;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import analytics.AppsFlyerTracker;
import analytics.AppsFlyerTrackerFactory;
import analytics.FacebookTracker;
import analytics.FacebookTrackerFactory;
import analytics.FirebaseTracker;
import analytics.FirebaseTrackerFactory;

import navigation.Navigator;

import analytics.AnalyticsTracker;
import analytics.AnalyticsTrackerFactory;
import analytics.SessionStateFactory;

import modules.ActivityModule;
import modules.ActivityProviderModule;
import modules.AppModule;
import modules.ApplicationModule;
import modules.AppSettingsModule;
import modules.BrandNameModule;
import modules.ConfigProviderModule;
import modules.ContextModule;
import modules.HttpCacheModule;
import modules.HttpClientFactory;
import modules.HttpClientLoginModule;
import modules.HttpClientModule;
import modules.HttpClientProvider;
import modules.JurisdictionModule;
import modules.LoginFragmentModule;
import modules.LoginServiceModule;
import modules.RetrofitModule;
import modules.SharedPreferencesModule;

import config.ConfigProvider;
import config.JurisdictionResponseWrapper;

import app.auth.EvdeDexController;
import services.LivePersonControllerFactory;
import app.auth.LoginService;
import services.LoginServiceFactory;

import retrofit2.Retrofit;

import session.SessionState;

import settings.AppSettings;

import web.WebViewConfigurator;

/**
 * Every provider field is memoized, so the getters and both kinds of subcomponent see one shared
 * instance per field for the life of this component.
 */
public final class DaggerAppComponent implements AppComponent {
    private Provider<Application> application;

    /**
     * Built from application and used only as the input to httpClient.
     */
    private Provider<Cache> httpCache;

    /**
     * The parent client; both subcomponents derive their own clients from it instead of using it
     * directly.
     */
    private Provider<OkHttpClient> httpClient;

    private Provider<Context> appContext;

    private Provider<SharedPreferences> sharedPreferences;

    /**
     * Derived from sharedPreferences and read only when a login presenter is set up.
     */
    private Provider<String> brandName;

    private Provider<AppsFlyerTracker> appsFlyerTracker;

    private Provider<FacebookTracker> facebookTracker;

    private Provider<FirebaseTracker> firebaseTracker;

    private Provider<AnalyticsTracker> analyticsTracker;

    private Provider<SessionState> sessionStore;

    private Provider<ConfigProvider> configProvider;

    /**
     * Has no getter of its own; the subcomponents use it for their login clients, retrofit, the
     * login service, the presenter and the main activity's link handler.
     */
    private Provider<JurisdictionResponseWrapper> jurisdiction;

    private Provider<AppSettings> appSettings;

    private Provider<PushHandler> pushes;

    /**
     * Callers must set appComponentModule before calling build, or build throws.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Private, so a component can only come from Builder.build after its requirement check.
     */
    private DaggerAppComponent(final Builder builder) {
        initialize(builder);
    }

    /**
     * Statements run top to bottom, and each create call receives the field values as they are at
     * that moment, so moving a line above a provider it depends on would pass null in.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // Application and context both come from the single AppModule given to the builder.
        application = DoubleCheck.provider(ApplicationModule.create(builder.appComponentModule));
        httpCache = DoubleCheck.provider(HttpCacheModule.create(application));
        // The cache and client chain has no link to the tracker chain below, so the two chains
        // could be reordered relative to each other.
        httpClient = DoubleCheck.provider(HttpClientModule.create(httpCache));
        appContext = DoubleCheck.provider(ContextModule.create(builder.appComponentModule));
        sharedPreferences = DoubleCheck.provider(SharedPreferencesModule.create(appContext));
        // Assigned after sharedPreferences, which it takes as input.
        brandName = DoubleCheck.provider(BrandNameModule.create(sharedPreferences));
        appsFlyerTracker = DoubleCheck.provider(AppsFlyerTrackerFactory.create(appContext));
        facebookTracker = DoubleCheck.provider(FacebookTrackerFactory.create(appContext));
        // This is built before firebaseTracker and analyticsTracker, because both take it.
        sessionStore = DoubleCheck.provider(SessionStateFactory.create(appContext, sharedPreferences));
        firebaseTracker = DoubleCheck.provider(FirebaseTrackerFactory.create(appContext, sessionStore));
        // Combines the session store and the three trackers built above; because all of them are
        // memoized, it holds the same session store that getSessionStore returns.
        analyticsTracker = DoubleCheck.provider(AnalyticsTrackerFactory.create(sessionStore, appsFlyerTracker, facebookTracker, firebaseTracker));
        // These three providers take no inputs, so their position in the sequence does not matter.
        configProvider = DoubleCheck.provider(ConfigProviderModule.create());
        jurisdiction = DoubleCheck.provider(JurisdictionModule.create());
        appSettings = DoubleCheck.provider(AppSettingsModule.create());
        // PushHandler is made with its no-argument constructor on the first get.
        pushes = DoubleCheck.provider(PushHandler::new);
    }

    @Override
    public MainActivityInjector mainActivitySubcomponent(ActivityModule module) {
        // A null module throws here instead of failing later inside the injector.
        Preconditions.checkNotNull(module);
        // Each call makes a new injector with fresh providers, so activity-level objects are not
        // shared between injectors, while the parent's objects are.
        return new MainActivityInjectorImpl(module);
    }

    @Override
    public AnalyticsTracker getAnalyticsTracker() {
        // The first call creates the session store and all three trackers; later calls return the
        // cached tracker.
        return analyticsTracker.get();
    }

    @Override
    public LoginFragmentInjector loginFragmentSubcomponent(LoginFragmentModule module) {
        Preconditions.checkNotNull(module);
        // Like the main activity injector, each call gets its own login client and retrofit.
        return new LoginFragmentInjectorImpl(module);
    }

    @Override
    public SessionState getSessionStore() {
        return sessionStore.get();
    }

    @Override
    public ConfigProvider getConfigProvider() {
        return configProvider.get();
    }

    @Override
    public AppSettings getAppSettings() {
        return appSettings.get();
    }

    @Override
    public PushHandler getPushHandler() {
        return pushes.get();
    }

    /**
     * The only way to construct the component; it carries the single required module.
     */
    public static final class Builder {
        private AppModule appComponentModule;

        private Builder() {
        }

        public Builder appComponentModule(AppModule appComponentModule) {
            // Rejects null right away, so a later build cannot see a null that was explicitly set.
            this.appComponentModule = Preconditions.checkNotNull(appComponentModule);
            return this;
        }

        public AppComponent build() {
            // If appComponentModule was never set, this throws instead of building a component
            // whose providers would start from a null module.
            Preconditions.checkBuilderRequirement(appComponentModule, AppModule.class);
            return new DaggerAppComponent(this);
        }
    }

    /**
     * Adds activity-level providers. Any name it does not declare, such as sessionStore, pushes or
     * appContext, resolves to the parent component's field.
     */
    private final class MainActivityInjectorImpl implements MainActivityInjector {
        private Provider<Activity> activity;

        /**
         * Shadows the parent's httpClient, so inside this class the bare name means this derived
         * client.
         */
        private Provider<OkHttpClient> httpClient;

        private Provider<LoginFlowStarter> loginFlowStarter;

        private Provider<JurisdictionResolver> jurisdictionResolver;

        private Provider<Navigator> navigator;

        private Provider<Retrofit> retrofit;

        /**
         * A second derived client, separate from httpClient above, used only to build retrofit.
         */
        private Provider<OkHttpClient> httpClientLogin;

        private Provider<LoginService> loginService;

        private Provider<EvdeDexController> evdeDexController;

        private Provider<Interceptor> interceptor;

        private Provider<WebViewConfigurator> webViewConfigurator;

        private MainActivityInjectorImpl(ActivityModule module) {

            initialize(module);

        }

        @SuppressWarnings("unchecked")
        private void initialize(final ActivityModule module) {
            // The activity comes from the ActivityModule passed to mainActivitySubcomponent.
            activity = DoubleCheck.provider(ActivityProviderModule.create(module));
            // This client is built from the parent client and the app context. loginFlowStarter
            // uses it for the jurisdiction lookup.
            httpClient = DoubleCheck.provider(HttpClientFactory.create(DaggerAppComponent.this.httpClient, DaggerAppComponent.this.appContext));
            // The lambda reads this class's httpClient and the jurisdiction URL resource only on
            // the first get, not while initialize runs; appContext here is the parent's field.
            loginFlowStarter = DoubleCheck.provider(() -> new LoginFlowStarter(httpClient.get(), appContext.get().getString(R.string.jurisdiction_url)));
            jurisdictionResolver = DoubleCheck.provider(JurisdictionResolver::new);
            // Combines this injector's activity with the parent's tracker and session store, so
            // navigators from different injectors share those two objects.
            navigator = DoubleCheck.provider(NavigatorModule.create(activity, DaggerAppComponent.this.analyticsTracker, DaggerAppComponent.this.sessionStore));
            // A second client, made from the parent client and jurisdiction. retrofit needs it,
            // loginService needs retrofit, and evdeDexController needs loginService and
            // navigator, so this order must hold.
            httpClientLogin = DoubleCheck.provider(HttpClientProvider.create(DaggerAppComponent.this.httpClient, DaggerAppComponent.this.jurisdiction));
            retrofit = DoubleCheck.provider(RetrofitModule.create(httpClientLogin, DaggerAppComponent.this.jurisdiction));
            loginService = DoubleCheck.provider(LoginServiceFactory.create(retrofit, DaggerAppComponent.this.sessionStore, DaggerAppComponent.this.jurisdiction));
            // Built by LivePersonControllerFactory from the session store, the navigator and the
            // login service.
            evdeDexController = DoubleCheck.provider(LivePersonControllerFactory.create(DaggerAppComponent.this.sessionStore, navigator, loginService));
            interceptor = DoubleCheck.provider(Interceptor::new);
            webViewConfigurator = DoubleCheck.provider(WebViewConfigurator::new);
        }

        @Override
        public void injectMainActivity(MainActivity mainActivity) {
            // Result of the helper is discarded; the activity is changed in place.
            injectMainActivityMembers(mainActivity);
        }

        /**
         * This class declares no sessionStore, analyticsTracker or jurisdiction, so those names
         * resolve to the parent's providers. analyticsTracker is fetched twice, once for
         * setAnalytics and once for setAnalyticsTracker.
         */
        private MainActivity injectMainActivityMembers(MainActivity mainActivity) {
            // The session goes in through BaseActivityInjector; everything after it uses
            // WrapperActivityFieldSetters.
            BaseActivityInjector.setSession(mainActivity, sessionStore.get());
            // These five are passed as lazy handles, so their objects, and for loginFlowStarter
            // the derived HTTP client, are only created when the activity first asks for them.
            WrapperActivityFieldSetters.setLoginFlowProvider(mainActivity, DoubleCheck.lazy(loginFlowStarter));
            WrapperActivityFieldSetters.setJurisdictionResolverProvider(mainActivity, DoubleCheck.lazy(jurisdictionResolver));
            WrapperActivityFieldSetters.setEvdeDexControllerProvider(mainActivity, DoubleCheck.lazy(evdeDexController));
            WrapperActivityFieldSetters.setInterceptorProvider(mainActivity, DoubleCheck.lazy(interceptor));
            WrapperActivityFieldSetters.setWebViewConfiguratorProvider(mainActivity, DoubleCheck.lazy(webViewConfigurator));
            // Navigator, analytics, push handler and jurisdiction are fetched eagerly, so they are
            // created during injection if they do not exist yet.
            WrapperActivityFieldSetters.setNavigator(mainActivity, navigator.get());
            WrapperActivityFieldSetters.setAnalytics(mainActivity, analyticsTracker.get());
            WrapperActivityFieldSetters.setPushHandler(mainActivity, pushes.get());
            WrapperActivityFieldSetters.setLinkHandler(mainActivity, jurisdiction.get());
            // The fully qualified name is needed because this package has its own
            // MainActivityInjector interface.
            com.dalribex.ui.MainActivityInjector.setAnalyticsTracker(mainActivity, DaggerAppComponent.this.analyticsTracker.get());
            return mainActivity;
        }
    }

    /**
     * Holds only its own login client and retrofit. Everything else comes from the parent
     * component.
     */
    private final class LoginFragmentInjectorImpl implements LoginFragmentInjector {
        /**
         * Shadows the parent's httpClient the same way the main activity injector's field does.
         */
        private Provider<OkHttpClient> httpClient;

        private Provider<Retrofit> retrofit;

        private LoginFragmentInjectorImpl(LoginFragmentModule module) {

            initialize(module);
        }

        @SuppressWarnings("unchecked")
        private void initialize(final LoginFragmentModule module) {
            // The login client and the retrofit built from it are memoized per injector, so every
            // presenter set up by one injector gets the same retrofit.
            httpClient = DoubleCheck.provider(HttpClientLoginModule.create(DaggerAppComponent.this.httpClient, DaggerAppComponent.this.appContext));
            retrofit = DoubleCheck.provider(LoginServiceModule.create(httpClient, DaggerAppComponent.this.jurisdiction));
        }

        @Override
        public void injectLoginView(LoginFragmentBase loginFragmentBase) {
            // All six public inject methods delegate to private helpers and ignore their return
            // values.
            injectLoginFragmentBase(loginFragmentBase);
        }

        @Override
        public void injectPinLoginFragment(PinLoginDialogFragment pinLoginFragment) {
            injectPinLoginDialogFragment(pinLoginFragment);
        }

        @Override
        public void injectForceUpdateFragment(ForceUpdateFragment forceUpdateFragment) {
            injectForceUpdateFragmentMembers(forceUpdateFragment);
        }

        @Override
        public void injectFingerprintLoginFragment(FingerprintLoginHandler fingerprintLoginHandler) {
            injectFingerprintLoginHandler(fingerprintLoginHandler);
        }

        @Override
        public void injectFingerprintReprintFragment(FingerprintReprintLoginDialogFragment fingerprintLoginReprintFragment) {
            injectFingerprintReprintLoginDialogFragment(fingerprintLoginReprintFragment);
        }

        @Override
        public void injectFingerprintNativeFragment(FingerprintNativeImplLoginDialogFragment fingerprintLoginNativeFragment) {
            injectFingerprintNativeImplLoginDialogFragment(fingerprintLoginNativeFragment);
        }

        private LoginFragmentBase injectLoginFragmentBase(LoginFragmentBase instance) {
            // Each view gets the result of a fresh createLoginPresenter call.
            MvpInjector.inject(instance, createLoginPresenter());
            return instance;
        }

        /**
         * Not memoized: every call runs the factory again with the shared retrofit and then sets
         * the brand name and jurisdiction on the result.
         */
        private PinLoginPresenter createLoginPresenter() {
            return injectPinLoginPresenter(
                    PinLoginPresenterFactory.createPresenter(retrofit.get()));
        }

        private PinLoginPresenter injectPinLoginPresenter(PinLoginPresenter pinLoginPresenter) {
            // setBrandName receives brandName, which is built from shared preferences.
            PinLoginPresenterInjector.setBrandName(pinLoginPresenter, brandName.get());
            // jurisdiction is the parent's provider, since this class declares none.
            PinLoginPresenterInjector.setJurisdictionResponse(pinLoginPresenter, jurisdiction.get());
            return pinLoginPresenter;
        }

        /**
         * The presenter is set first, then analyticsTracker as the primary listener and sessionStore
         * as the secondary.
         */
        private PinLoginDialogFragment injectPinLoginDialogFragment(PinLoginDialogFragment pinLoginFragment) {
            // The presenter is injected first, then the tracker and session store fetched from the
            // parent.
            MvpInjector.inject(pinLoginFragment, createLoginPresenter());
            PinLoginDialogFragmentInjector.injectAnalytics(pinLoginFragment, analyticsTracker.get());
            PinLoginDialogFragmentInjector.injectSessionState(pinLoginFragment, sessionStore.get());
            return pinLoginFragment;
        }

        /**
         * This fragment gets no presenter, only analyticsTracker.
         */
        private ForceUpdateFragment injectForceUpdateFragmentMembers(ForceUpdateFragment forceUpdateFragment) {
            // Only the tracker is set, so the parent's analyticsTracker is created here if needed.
            ForceUpdateFragmentInjector.setAnalytics(forceUpdateFragment, analyticsTracker.get());
            return forceUpdateFragment;
        }

        /**
         * Unlike the two fingerprint dialogs below, this handler receives only a presenter and no
         * tracker.
         */
        private FingerprintLoginHandler injectFingerprintLoginHandler(FingerprintLoginHandler instance) {
            MvpInjector.inject(instance, createLoginPresenter());
            return instance;
        }

        private FingerprintReprintLoginDialogFragment injectFingerprintReprintLoginDialogFragment(FingerprintReprintLoginDialogFragment instance) {
            MvpInjector.inject(instance, createLoginPresenter());
            FingerprintReprintLoginFragmentInjector.setAnalyticsTracker(instance, analyticsTracker.get());
            return instance;
        }

        private FingerprintNativeImplLoginDialogFragment injectFingerprintNativeImplLoginDialogFragment(FingerprintNativeImplLoginDialogFragment instance) {
            MvpInjector.inject(instance, createLoginPresenter());
            FingerprintNativeLoginFragmentInjector.setAnalyticsTracker(instance, analyticsTracker.get());
            return instance;
        }
    }
}
