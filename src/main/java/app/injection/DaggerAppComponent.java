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

import presenter.PresenterFactoryModule;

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
 * Component created only through Builder. The AppModule supplies the application and context that
 * every other provider is built from.
 */
public final class DaggerAppComponent implements AppComponent {
    private Provider<Application> application;

    private Provider<Cache> httpCache;

    private Provider<OkHttpClient> httpClient;

    private Provider<Context> appContext;

    private Provider<SharedPreferences> sharedPreferences;

    private Provider<String> brandName;

    /**
     * The field names do not follow their types. restClient, restClientFactory and requestFactory
     * hold the three tracker types, loginManager holds the AnalyticsTracker, and settingsStore
     * holds the JurisdictionResponseWrapper.
     */
    private Provider<AppsFlyerTracker> restClient;

    private Provider<FacebookTracker> restClientFactory;

    private Provider<FirebaseTracker> requestFactory;

    private Provider<AnalyticsTracker> loginManager;

    private Provider<SessionState> sessionStore;

    private Provider<ConfigProvider> configProvider;

    private Provider<JurisdictionResponseWrapper> settingsStore;

    private Provider<AppSettings> appSettings;

    private Provider<PushHandler> pushes;

    public static Builder builder() {
        return new Builder();
    }

    private DaggerAppComponent(final Builder builder) {
        initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // Order matters here. Each provider is passed providers created above it, so a new one
        // must be built after all of its inputs. The chain runs application, httpCache,
        // httpClient.
        application = DoubleCheck.provider(ApplicationModule.create(builder.appComponentModule));
        httpCache = DoubleCheck.provider(HttpCacheModule.create(application));
        httpClient = DoubleCheck.provider(HttpClientModule.create(httpCache));
        appContext = DoubleCheck.provider(ContextModule.create(builder.appComponentModule));
        sharedPreferences = DoubleCheck.provider(SharedPreferencesModule.create(appContext));
        brandName = DoubleCheck.provider(BrandNameModule.create(sharedPreferences));
        restClient = DoubleCheck.provider(AppsFlyerTrackerFactory.create(appContext));
        restClientFactory = DoubleCheck.provider(FacebookTrackerFactory.create(appContext));
        // This is built before requestFactory and loginManager, because both take it.
        sessionStore = DoubleCheck.provider(SessionStateFactory.create(appContext, sharedPreferences));
        requestFactory = DoubleCheck.provider(FirebaseTrackerFactory.create(appContext, sessionStore));
        loginManager = DoubleCheck.provider(AnalyticsTrackerFactory.create(sessionStore, restClient, restClientFactory, requestFactory));
        // These three providers take no inputs.
        configProvider = DoubleCheck.provider(ConfigProviderModule.create());
        settingsStore = DoubleCheck.provider(JurisdictionModule.create());
        appSettings = DoubleCheck.provider(AppSettingsModule.create());
        pushes = DoubleCheck.provider(PushHandler::new);
    }

    @Override
    public MainActivityInjector mainActivitySubcomponent(ActivityModule module) {
        Preconditions.checkNotNull(module);
        // Each call makes a new injector with its own activity-level providers.
        return new MainActivityInjectorImpl(module);
    }

    @Override
    public AnalyticsTracker getLoginManager() {
        return loginManager.get();
    }

    @Override
    public LoginFragmentInjector loginFragmentSubcomponent(LoginFragmentModule module) {
        Preconditions.checkNotNull(module);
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

    public static final class Builder {
        private AppModule appComponentModule;

        private Builder() {
        }

        public Builder appComponentModule(AppModule appComponentModule) {
            this.appComponentModule = Preconditions.checkNotNull(appComponentModule);
            return this;
        }

        public AppComponent build() {
            Preconditions.checkBuilderRequirement(appComponentModule, AppModule.class);
            return new DaggerAppComponent(this);
        }
    }

    /**
     * These providers belong to this injector and are rebuilt for each one. Shared inputs are read
     * from the parent through DaggerAppComponent.this.
     */
    private final class MainActivityInjectorImpl implements MainActivityInjector {
        private Provider<Activity> activity;

        private Provider<OkHttpClient> httpClient;

        private Provider<LoginFlowStarter> loginFlowStarter;

        private Provider<JurisdictionResolver> jurisdictionResolver;

        private Provider<Navigator> presenterFactory;

        private Provider<Retrofit> eventBus;

        private Provider<OkHttpClient> httpClientLogin;

        private Provider<LoginService> pushHandler;

        private Provider<EvdeDexController> pushRegistrar;

        private Provider<Interceptor> interceptor;

        private Provider<WebViewConfigurator> webViewConfigurator;

        private MainActivityInjectorImpl(ActivityModule module) {

            initialize(module);

        }

        @SuppressWarnings("unchecked")
        private void initialize(final ActivityModule module) {
            activity = DoubleCheck.provider(ActivityProviderModule.create(module));
            // This client is built from the parent client and the app context. loginFlowStarter
            // uses it for the jurisdiction lookup.
            httpClient = DoubleCheck.provider(HttpClientFactory.create(DaggerAppComponent.this.httpClient, DaggerAppComponent.this.appContext));
            loginFlowStarter = DoubleCheck.provider(() -> new LoginFlowStarter(httpClient.get(), appContext.get().getString(R.string.jurisdiction_url)));
            jurisdictionResolver = DoubleCheck.provider(JurisdictionResolver::new);
            presenterFactory = DoubleCheck.provider(PresenterFactoryModule.create(activity, DaggerAppComponent.this.loginManager, DaggerAppComponent.this.sessionStore));
            // A second client, made from the parent client and settingsStore. eventBus needs it,
            // pushHandler needs eventBus, and pushRegistrar needs pushHandler and
            // presenterFactory, so this order must hold.
            httpClientLogin = DoubleCheck.provider(HttpClientProvider.create(DaggerAppComponent.this.httpClient, DaggerAppComponent.this.settingsStore));
            eventBus = DoubleCheck.provider(RetrofitModule.create(httpClientLogin, DaggerAppComponent.this.settingsStore));
            pushHandler = DoubleCheck.provider(LoginServiceFactory.create(eventBus, DaggerAppComponent.this.sessionStore, DaggerAppComponent.this.settingsStore));
            pushRegistrar = DoubleCheck.provider(LivePersonControllerFactory.create(DaggerAppComponent.this.sessionStore, presenterFactory, pushHandler));
            interceptor = DoubleCheck.provider(Interceptor::new);
            webViewConfigurator = DoubleCheck.provider(WebViewConfigurator::new);
        }

        @Override
        public void injectMainActivity(MainActivity mainActivity) {
            injectMainActivity2(mainActivity);
        }

        /**
         * This class declares no sessionStore, loginManager or settingsStore, so those names
         * resolve to the parent's providers. loginManager is fetched twice, once for setAnalytics
         * and once for the presenter.
         */
        private MainActivity injectMainActivity2(MainActivity mainActivity) {
            BaseActivityInjector.setSession(mainActivity, sessionStore.get());
            WrapperActivityFieldSetters.setLoginFlowProvider(mainActivity, DoubleCheck.lazy(loginFlowStarter));
            WrapperActivityFieldSetters.setJurisdictionResolverProvider(mainActivity, DoubleCheck.lazy(jurisdictionResolver));
            WrapperActivityFieldSetters.setEvdeDexControllerProvider(mainActivity, DoubleCheck.lazy(pushRegistrar));
            WrapperActivityFieldSetters.setInterceptorProvider(mainActivity, DoubleCheck.lazy(interceptor));
            WrapperActivityFieldSetters.setWebViewConfiguratorProvider(mainActivity, DoubleCheck.lazy(webViewConfigurator));
            WrapperActivityFieldSetters.setNavigator(mainActivity, presenterFactory.get());
            WrapperActivityFieldSetters.setAnalytics(mainActivity, loginManager.get());
            WrapperActivityFieldSetters.setPushHandler(mainActivity, pushes.get());
            WrapperActivityFieldSetters.setLinkHandler(mainActivity, settingsStore.get());
            com.dalribex.ui.MainActivityInjector.setAnalyticsTracker(mainActivity, DaggerAppComponent.this.loginManager.get());
            return mainActivity;
        }
    }

    /**
     * Holds only its own login client and presenterBus. Everything else comes from the parent
     * component.
     */
    private final class LoginFragmentInjectorImpl implements LoginFragmentInjector {
        private Provider<OkHttpClient> httpClient;

        private Provider<Retrofit> presenterBus;

        private LoginFragmentInjectorImpl(LoginFragmentModule module) {

            initialize(module);
        }

        @SuppressWarnings("unchecked")
        private void initialize(final LoginFragmentModule module) {
            // Unlike the activity injector, this one builds its client with HttpClientLoginModule,
            // from the same parent client and context.
            httpClient = DoubleCheck.provider(HttpClientLoginModule.create(DaggerAppComponent.this.httpClient, DaggerAppComponent.this.appContext));
            presenterBus = DoubleCheck.provider(LoginServiceModule.create(httpClient, DaggerAppComponent.this.settingsStore));
        }

        @Override
        public void injectLoginView(LoginFragmentBase loginFragmentBase) {
            injectLoginFragmentBase(loginFragmentBase);
        }

        @Override
        public void injectPinLoginFragment(PinLoginDialogFragment pinLoginFragment) {
            injectPinLoginFragment2(pinLoginFragment);
        }

        @Override
        public void injectForceUpdateFragment(ForceUpdateFragment forceUpdateFragment) {
            injectForceUpdateFragment2(forceUpdateFragment);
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
            MvpInjector.inject(instance, createLoginPresenter());
            return instance;
        }

        /**
         * Called once per injection, so each view gets the result of a separate factory call. No
         * presenter is kept in a field here.
         */
        private PinLoginPresenter createLoginPresenter() {
            return injectLoginPresenter2(
                    PinLoginPresenterFactory.createPresenter(presenterBus.get()));
        }

        private PinLoginPresenter injectLoginPresenter2(PinLoginPresenter pinLoginPresenter) {
            // setBrandName receives brandName, which is built from shared preferences.
            PinLoginPresenterInjector.setBrandName(pinLoginPresenter, brandName.get());
            PinLoginPresenterInjector.setJurisdictionResponse(pinLoginPresenter, settingsStore.get());
            return pinLoginPresenter;
        }

        /**
         * The presenter is set first, then loginManager as the primary listener and sessionStore
         * as the secondary.
         */
        private PinLoginDialogFragment injectPinLoginFragment2(PinLoginDialogFragment pinLoginFragment) {
            MvpInjector.inject(pinLoginFragment, createLoginPresenter());
            PinLoginDialogFragmentInjector.injectAnalytics(pinLoginFragment, loginManager.get());
            PinLoginDialogFragmentInjector.injectSessionState(pinLoginFragment, sessionStore.get());
            return pinLoginFragment;
        }

        /**
         * This fragment gets no presenter, only loginManager.
         */
        private ForceUpdateFragment injectForceUpdateFragment2(ForceUpdateFragment forceUpdateFragment) {
            ForceUpdateFragmentInjector.setAnalytics(forceUpdateFragment, loginManager.get());
            return forceUpdateFragment;
        }

        private FingerprintLoginHandler injectFingerprintLoginHandler(FingerprintLoginHandler instance) {
            MvpInjector.inject(instance, createLoginPresenter());
            return instance;
        }

        private FingerprintReprintLoginDialogFragment injectFingerprintReprintLoginDialogFragment(FingerprintReprintLoginDialogFragment instance) {
            MvpInjector.inject(instance, createLoginPresenter());
            FingerprintReprintLoginFragmentInjector.setAnalyticsTracker(instance, loginManager.get());
            return instance;
        }

        private FingerprintNativeImplLoginDialogFragment injectFingerprintNativeImplLoginDialogFragment(FingerprintNativeImplLoginDialogFragment instance) {
            MvpInjector.inject(instance, createLoginPresenter());
            FingerprintNativeLoginFragmentInjector.setAnalyticsTracker(instance, loginManager.get());
            return instance;
        }
    }
}
