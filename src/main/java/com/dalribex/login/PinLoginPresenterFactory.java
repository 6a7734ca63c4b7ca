package com.dalribex.login;

import retrofit2.Retrofit;

/**
 * A creator of {@link PinLoginPresenter} instances.
 */
public final class PinLoginPresenterFactory {
    /**
     * The presenter's constructor is package-private; this is the public way to build one.
     */
    public static PinLoginPresenter createPresenter(
            final Retrofit retrofit
    ) {
        return new PinLoginPresenter(retrofit);
    }
}
