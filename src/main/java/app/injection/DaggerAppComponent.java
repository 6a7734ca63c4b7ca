package app.injection;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import presenter.PresenterFactory;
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
import com.dalribex.ui.MainActivityMembersInjector;
import com.dalribex.ui.base.BaseActivityInjector;
import com.dalribex.wrapper.WrapperActivityFieldSetters;

import java.util.List;

import mvp.MvpInjector;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import analytics.AppsFlyerTracker;
import analytics.AppsFlyerTrackerFactory;
import analytics.FacebookTracker;
import analytics.FacebookTrackerFactory;
import analytics.FirebaseTracker;
import analytics.FirebaseTrackerFactory;

import navigation.MenuFactory;
import navigation.NavigationHelper;
import navigation.NavigationHelperInjector;
import navigation.NavigationHelperModule;
import navigation.NavigatorBuilder;
import navigation.NavigatorBuilderModule;
import navigation.NavigatorFactory;
import navigation.NavigatorFactoryModule;
import navigation.MenuFactoryModule;

import analytics.AnalyticsTracker;
import analytics.AnalyticsTrackerFactory;
import analytics.SessionState;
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
import modules.SupportedBrandsModule;

import config.AppSettings;
import config.ConfigProvider;
import config.JurisdictionResponseWrapper;

import app.auth.EvdeDexController;
import services.LivePersonControllerFactory;
import app.auth.LoginService;
import services.LoginServiceFactory;

/**
 * Component created only through Builder. The AppModule supplies the application and context that
 * every other provider is built from.
 */
public final class DaggerAppComponent implements AppComponent {
    private lf.a_2<Application> application;

    private lf.a_2<Cache> httpCache;

    private lf.a_2<OkHttpClient> httpClient;

    private lf.a_2<List<String>> supportedBrands;

    private lf.a_2<Context> appContext;

    private lf.a_2<SharedPreferences> sharedPreferences;

    private lf.a_2<String> brandName;

    /**
     * The field names do not follow their types. restClient, restClientFactory and requestFactory
     * hold the three tracker types, loginManager holds the AnalyticsTracker, and settingsStore
     * holds the JurisdictionResponseWrapper.
     */
    private lf.a_2<AppsFlyerTracker> restClient;

    private lf.a_2<FacebookTracker> restClientFactory;

    private lf.a_2<FirebaseTracker> requestFactory;

    private lf.a_2<AnalyticsTracker> loginManager;

    private lf.a_2<SessionState> sessionStore;

    private lf.a_2<ConfigProvider> configProvider;

    private lf.a_2<JurisdictionResponseWrapper> settingsStore;

    private lf.a_2<AppSettings> appSettings;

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
        application = kf.a_2.b(ApplicationModule.create(builder.appComponentModule));
        httpCache = kf.a_2.b(HttpCacheModule.create(application));
        httpClient = kf.a_2.b(HttpClientModule.create(httpCache));
        supportedBrands = kf.a_2.b(SupportedBrandsModule.create());
        appContext = kf.a_2.b(ContextModule.create(builder.appComponentModule));
        sharedPreferences = kf.a_2.b(SharedPreferencesModule.create(appContext));
        brandName = kf.a_2.b(BrandNameModule.create(sharedPreferences));
        restClient = kf.a_2.b(AppsFlyerTrackerFactory.create(appContext));
        restClientFactory = kf.a_2.b(FacebookTrackerFactory.create(appContext));
        // This is built before requestFactory and loginManager, because both take it.
        sessionStore = kf.a_2.b(SessionStateFactory.create(appContext, sharedPreferences));
        requestFactory = kf.a_2.b(FirebaseTrackerFactory.create(appContext, sessionStore));
        loginManager = kf.a_2.b(AnalyticsTrackerFactory.create(sessionStore, restClient, restClientFactory, requestFactory));
        // These three providers take no inputs.
        configProvider = kf.a_2.b(ConfigProviderModule.create());
        settingsStore = kf.a_2.b(JurisdictionModule.create());
        appSettings = kf.a_2.b(AppSettingsModule.create());
    }

    @Override
    public MainActivityInjector mainActivitySubcomponent(ActivityModule module) {
        kf.b_2.b(module);
        // Each call makes a new injector with its own activity-level providers.
        return new MainActivityInjectorImpl(module);
    }

    @Override
    public AnalyticsTracker getLoginManager() {
        return loginManager.get();
    }

    @Override
    public LoginFragmentInjector loginFragmentSubcomponent(LoginFragmentModule module) {
        kf.b_2.b(module);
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

    public static final class Builder {
        private AppModule appComponentModule;

        private Builder() {
        }

        public Builder appComponentModule(AppModule appComponentModule) {
            this.appComponentModule = kf.b_2.b(appComponentModule);
            return this;
        }

        public AppComponent build() {
            kf.b_2.a(appComponentModule, AppModule.class);
            return new DaggerAppComponent(this);
        }
    }

    /**
     * These providers belong to this injector and are rebuilt for each one. Shared inputs are read
     * from the parent through DaggerAppComponent.this.
     */
    private final class MainActivityInjectorImpl implements MainActivityInjector {
        private lf.a_2<Activity> activity;

        private lf.a_2<OkHttpClient> httpClient;

        private lf.a_2<NavigatorFactory> navigatorFactory;

        private lf.a_2<NavigatorBuilder> navigatorBuilder;

        private lf.a_2<PresenterFactory> presenterFactory;

        private lf.a_2<kg.m_2> eventBus;

        private lf.a_2<OkHttpClient> httpClientLogin;

        private lf.a_2<LoginService> pushHandler;

        private lf.a_2<EvdeDexController> pushRegistrar;

        private lf.a_2<MenuFactory> menuFactory;

        private MainActivityInjectorImpl(ActivityModule module) {

            initialize(module);

        }

        @SuppressWarnings("unchecked")
        private void initialize(final ActivityModule module) {
            activity = kf.a_2.b(ActivityProviderModule.create(module));
            // This client is built from the parent client and the app context. navigatorFactory
            // uses it, but navigatorBuilder below takes the parent client directly.
            httpClient = kf.a_2.b(HttpClientFactory.create(DaggerAppComponent.this.httpClient, DaggerAppComponent.this.appContext));
            navigatorFactory = kf.a_2.b(NavigatorFactoryModule.create(activity, httpClient));
            navigatorBuilder = kf.a_2.b(NavigatorBuilderModule.create(activity, DaggerAppComponent.this.httpClient));
            presenterFactory = kf.a_2.b(PresenterFactoryModule.create(activity, DaggerAppComponent.this.loginManager, DaggerAppComponent.this.sessionStore));
            // A second client, made from the parent client and settingsStore. eventBus needs it,
            // pushHandler needs eventBus, and pushRegistrar needs pushHandler and
            // presenterFactory, so this order must hold.
            httpClientLogin = kf.a_2.b(HttpClientProvider.create(DaggerAppComponent.this.httpClient, DaggerAppComponent.this.settingsStore));
            eventBus = kf.a_2.b(RetrofitModule.create(httpClientLogin, DaggerAppComponent.this.settingsStore));
            pushHandler = kf.a_2.b(LoginServiceFactory.create(eventBus, DaggerAppComponent.this.sessionStore, DaggerAppComponent.this.settingsStore));
            pushRegistrar = kf.a_2.b(LivePersonControllerFactory.create(DaggerAppComponent.this.sessionStore, presenterFactory, pushHandler));
            menuFactory = kf.a_2.b(MenuFactoryModule.create(supportedBrands));
        }

        @Override
        public void injectMainActivity(MainActivity mainActivity) {
            injectMainActivity2(mainActivity);
        }

        /**
         * This class declares no sessionStore, loginManager, settingsStore or configProvider, so
         * those names resolve to the parent's providers. loginManager is fetched twice, once for
         * setAppServices and once for the presenter.
         */
        private MainActivity injectMainActivity2(MainActivity mainActivity) {
            BaseActivityInjector.setPresenter(mainActivity, sessionStore.get());
            WrapperActivityFieldSetters.setNavigatorFactory(mainActivity, kf.a_2.a(navigatorFactory));
            WrapperActivityFieldSetters.setActivityListener(mainActivity, kf.a_2.a(navigatorBuilder));
            WrapperActivityFieldSetters.setSessionListener(mainActivity, kf.a_2.a(pushRegistrar));
            WrapperActivityFieldSetters.setPermissionListener(mainActivity, kf.a_2.a(menuFactory));
            WrapperActivityFieldSetters.setWebViewListener(mainActivity, kf.a_2.a(DaggerAppComponent.this.appSettings));
            WrapperActivityFieldSetters.setNavigator(mainActivity, presenterFactory.get());
            WrapperActivityFieldSetters.setAppServices(mainActivity, loginManager.get());
            // A NavigationHelper is built on every injection call from the current activity. It is
            // not kept in a field.
            WrapperActivityFieldSetters.setBridgeConfig(mainActivity, getNavigationHelper());
            WrapperActivityFieldSetters.setMarketingConfig(mainActivity, settingsStore.get());
            MainActivityMembersInjector.setPresenter(mainActivity, DaggerAppComponent.this.loginManager.get());
            return mainActivity;
        }

        private NavigationHelper getNavigationHelper() {
            return injectNavigationHelper(
                    NavigationHelperModule.create(activity.get()));
        }

        private NavigationHelper injectNavigationHelper(NavigationHelper navigationHelper) {
            NavigationHelperInjector.setPresenter(navigationHelper, configProvider.get());
            return navigationHelper;
        }
    }

    /**
     * Holds only its own login client and presenterBus. Everything else comes from the parent
     * component.
     */
    private final class LoginFragmentInjectorImpl implements LoginFragmentInjector {
        private lf.a_2<OkHttpClient> httpClient;

        private lf.a_2<kg.m_2> presenterBus;

        private LoginFragmentInjectorImpl(LoginFragmentModule module) {

            initialize(module);
        }

        @SuppressWarnings("unchecked")
        private void initialize(final LoginFragmentModule module) {
            // Unlike the activity injector, this one builds its client with HttpClientLoginModule,
            // from the same parent client and context.
            httpClient = kf.a_2.b(HttpClientLoginModule.create(DaggerAppComponent.this.httpClient, DaggerAppComponent.this.appContext));
            presenterBus = kf.a_2.b(LoginServiceModule.create(httpClient, DaggerAppComponent.this.settingsStore));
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
            // setPin receives brandName, which is built from shared preferences.
            PinLoginPresenterInjector.setPin(pinLoginPresenter, brandName.get());
            PinLoginPresenterInjector.setSessionInfo(pinLoginPresenter, settingsStore.get());
            return pinLoginPresenter;
        }

        /**
         * The presenter is set first, then loginManager as the primary listener and sessionStore
         * as the secondary.
         */
        private PinLoginDialogFragment injectPinLoginFragment2(PinLoginDialogFragment pinLoginFragment) {
            MvpInjector.inject(pinLoginFragment, createLoginPresenter());
            PinLoginDialogFragmentInjector.injectPrimaryListener(pinLoginFragment, loginManager.get());
            PinLoginDialogFragmentInjector.injectSecondaryListener(pinLoginFragment, sessionStore.get());
            return pinLoginFragment;
        }

        /**
         * This fragment gets no presenter, only loginManager.
         */
        private ForceUpdateFragment injectForceUpdateFragment2(ForceUpdateFragment forceUpdateFragment) {
            ForceUpdateFragmentInjector.setContext(forceUpdateFragment, loginManager.get());
            return forceUpdateFragment;
        }

        private FingerprintLoginHandler injectFingerprintLoginHandler(FingerprintLoginHandler instance) {
            MvpInjector.inject(instance, createLoginPresenter());
            return instance;
        }

        private FingerprintReprintLoginDialogFragment injectFingerprintReprintLoginDialogFragment(FingerprintReprintLoginDialogFragment instance) {
            MvpInjector.inject(instance, createLoginPresenter());
            FingerprintReprintLoginFragmentInjector.setContext(instance, loginManager.get());
            return instance;
        }

        private FingerprintNativeImplLoginDialogFragment injectFingerprintNativeImplLoginDialogFragment(FingerprintNativeImplLoginDialogFragment instance) {
            MvpInjector.inject(instance, createLoginPresenter());
            FingerprintNativeLoginFragmentInjector.setContext(instance, loginManager.get());
            return instance;
        }
    }
}
