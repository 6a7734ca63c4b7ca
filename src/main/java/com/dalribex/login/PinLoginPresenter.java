/*
 * Sends PIN submissions, authentication checks and session checks through Retrofit, and turns each
 * asynchronous response into one callback on the attached LoginView. A PIN submission starts as a
 * POST. A 302 whose parsed status is not PIN_DELETED triggers a second submission as GET, and a
 * 302 to that GET is followed by handing the resolved Location and its Set-Cookie headers to the
 * view. Statuses come from an errorCode in the response body, the request query or a 302 Location
 * header, and default to OK. Every notify helper checks isViewDetached first, so results that
 * arrive after the view detaches are dropped.
 */
package com.dalribex.login;

import com.dalribex.login.model.AuthenticationDetails;
import com.dalribex.login.model.PinHashData;
import com.dalribex.network.UnexpectedResponseException;
import com.dalribex.network.UnexpectedStatusException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.AuthenticationApi;
import api.PinApi;
import config.JurisdictionResponseWrapper;
import logging.ErrorLogger;
import mvp.MvpPresenter;
import settings.AppSettings;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class PinLoginPresenter extends MvpPresenter<LoginView> {
    /**
     * Captures the first run of word characters after the first "errorCode" and a later "value",
     * matching across line breaks because of DOTALL. For a body containing name="errorCode"
     * value="INVALID_PIN", the lazy gap after value skips =" and group 1 is INVALID_PIN.
     */
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile(
            "errorCode(?:.*?)value(?:.*?)(\\w+)", Pattern.DOTALL
    );

    private final AuthenticationApi authenticationApi;

    private final PinApi pinApi;

    JurisdictionResponseWrapper jurisdictionResponse;

    /**
     * Read by all three request builders, so it must be set through
     * PinLoginPresenterInjector.setBrandName before any request; nothing here checks it.
     */
    String brandName;

    /**
     * Both API proxies come from the one Retrofit instance passed in, so they share its base URL
     * and client. PinLoginPresenterFactory is the shown caller.
     */
    PinLoginPresenter(final Retrofit retrofit) {
        authenticationApi = retrofit.create(AuthenticationApi.class);
        pinApi = retrofit.create(PinApi.class);
    }

    /**
     * Starts the submit flow with "POST". The view hears back through onSessionCookieReceived,
     * onRedirect, onError or onRequestFailed, never from this call's return.
     */
    public void submitPin(final String pin, final String webViewUrl) {
        sendPinRequest(pin, webViewUrl, "POST");
    }

    public void checkAuthentication(final String pin) {
        final PinHashData data = new PinHashData.Builder()
                .sessionInfo(pin)
                .pin(brandName)
                .applicationId("YOUR_APPLICATION_ID")
                .deviceId(AppSettings.getDeviceId())
                .build();

        // The outcome goes to notifyAuthResult. OK reaches onAuthenticated, any other listed
        // status reaches onError, and a transport failure or caught IOException reaches
        // onRequestFailed.
        authenticationApi.authenticate(data).enqueue(
                new Callback<AuthenticationDetails>() {
                    @Override
                    public void onFailure(final Call<AuthenticationDetails> call, final Throwable t) {
                        ErrorLogger.logError(t);
                        notifyAuthResult(false, null);
                    }

                    @Override
                    public void onResponse(
                            final Call<AuthenticationDetails> call,
                            final Response<AuthenticationDetails> response
                    ) {
                        try {
                            final String result;
                            if (response.isSuccessful()) {
                                result = response.body().getAuthenticationStatus();
                                // Only these statuses are passed on. GENERIC_ERROR and
                                // NO_INTERNET_CONNECTION, which the PIN submit path accepts, are
                                // not listed here and fall to default.
                                switch (result) {
                                    case "OK":
                                    case "ACCOUNT_LOCKED":
                                    case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                                    case "EXPIRED_PIN_FOUND":
                                    case "INCORRECT_PIN":
                                    case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                                    case "INPUT_VALIDATION_ERROR":
                                    case "INTERNAL_ERROR":
                                    case "INVALID_PIN":
                                    case "INVALID_SESSION":
                                    case "INVALID_USERNAME":
                                    case "PIN_DELETED":
                                    case "SESSION_MISMATCH":
                                    case "UNAUTHORIZED_ACCOUNT":
                                    case "UNRECOGNIZED_DEVICE":
                                        notifyAuthResult(true, result);
                                        break;
                                    default:
                                        throw new UnexpectedStatusException(result);
                                }
                            } else {
                                throw new UnexpectedResponseException(response);
                            }
                        } catch (final IOException e) {
                            // This catches IOException, including failures while reading the
                            // response; it is logged and reported as a failed request.
                            ErrorLogger.logUnexpected(e);
                            notifyAuthResult(false, null);
                        }
                    }
                }
        );
    }

    /**
     * redirectMethod is sent to the server and also chooses how a 302 is handled. Only "POST" and
     * "GET" are passed in this class, so a chain is at most a POST, then a GET, then a redirect
     * handed to the view.
     */
    private void sendPinRequest(
            final String pin,
            final String webViewUrl,
            final String redirectMethod
    ) {
        final Map<String, Object> data = new PinHashData.Builder()
                .sessionInfo(pin)
                .pin(brandName)
                .applicationId("YOUR_APPLICATION_ID")
                .product("ExampleAndroidWrapper")
                .redirectMethod(redirectMethod)
                .username(webViewUrl)
                .build()
                .toFieldMap();

        pinApi.submitPin(data).enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                        ErrorLogger.logError(t);
                        notifyResult(false, null, null);
                    }

                    @Override
                    public void onResponse(
                            final Call<ResponseBody> call,
                            final Response<ResponseBody> response
                    ) {
                        try {
                            // A 2xx response is parsed and handled directly, a 302 goes to the
                            // redirect branch, and any other code, for example 500, is thrown as
                            // an unexpected response.
                            if (response.isSuccessful()) {
                                final String status = parseErrorCode(response);
                                handleStatusCode(response, status);
                            } else if (response.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                                // Retrofit's body() is null for a non-2xx response, so here
                                // parseErrorCode can find the status only from the request query
                                // or the Location headers.
                                switch (redirectMethod) {
                                    case "POST":
                                        // On a POST, a PIN_DELETED status ends the flow with
                                        // onError(PIN_DELETED). Any other status, including the OK
                                        // default, repeats the same submission as GET.
                                        final String status = parseErrorCode(response);
                                        switch (status) {
                                            case "PIN_DELETED":
                                                handleStatusCode(response, status);
                                                break;
                                            default:
                                                sendPinRequest(pin, webViewUrl,
                                                        "GET"
                                                );
                                                break;
                                        }
                                        break;
                                    case "GET":
                                        // A 302 to the GET is not parsed for a status; its target
                                        // is handed to the view instead.
                                        followRedirect(response);
                                        break;
                                    default:
                                        final String message = "Redirect method not supported: "
                                                + redirectMethod;
                                        ErrorLogger.logUnexpected(new Throwable(message));
                                        break;
                                }
                            } else {
                                throw new UnexpectedResponseException(response);
                            }
                        } catch (final IOException e) {
                            ErrorLogger.logUnexpected(e);
                            notifyResult(false, null, null);
                        }
                    }

                    // Throws NullPointerException when the 302 carries no Location header.
                    private void followRedirect(final Response<ResponseBody> response) {
                        final Headers headers = response.headers();
                        final String location = headers.get("Location");
                        Objects.requireNonNull(location);
                        // A relative location is resolved against the request's URL. resolve
                        // returns null for an unparsable location; this is checked only when the
                        // view is attached.
                        final HttpUrl url = response.raw().request().url().resolve(location);

                        // The capacity is the total header count, an upper bound on the number of
                        // Set-Cookie values copied in.
                        final List<String> cookies = new ArrayList<>(headers.size());
                        final List<String> setCookieHeaders
                                = response.headers().values("Set-Cookie");
                        cookies.addAll(setCookieHeaders);

                        // When the view has detached, the redirect and its cookies are dropped and
                        // nothing is reported.
                        if (!isViewDetached()) {
                            Objects.requireNonNull(url);
                            getView().onRedirect(url.toString(), cookies);
                        }
                    }

                    // Only "OK" needs a session cookie. Every other listed status goes to the view
                    // through onError, and an unlisted one is thrown.
                    private void handleStatusCode(
                            final Response<ResponseBody> response,
                            final String status
                    ) throws UnexpectedStatusException {
                        switch (status) {
                            case "OK":

                                // An OK without an ssoid cookie is treated as an unexpected
                                // status, not as success.
                                final String sessionCookie = findSessionCookie(response);
                                if (sessionCookie != null) {
                                    notifyResult(true, status, sessionCookie);
                                } else {
                                    throw new UnexpectedStatusException(
                                            "SESSION_COOKIE_HEADER_NOT_FOUND"
                                    );
                                }
                                break;
                            case "UNRECOGNIZED_DEVICE":
                            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                            case "UNAUTHORIZED_ACCOUNT":
                            case "INTERNAL_ERROR":
                            case "INVALID_USERNAME":
                            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                            case "INVALID_SESSION":
                            case "GENERIC_ERROR":
                            case "INPUT_VALIDATION_ERROR":
                            case "EXPIRED_PIN_FOUND":
                            case "INCORRECT_PIN":
                            case "NO_INTERNET_CONNECTION":
                            case "ACCOUNT_LOCKED":
                            case "INVALID_PIN":
                            case "SESSION_MISMATCH":
                            case "PIN_DELETED":
                                notifyResult(true, status, null);
                                break;
                            default:
                                throw new UnexpectedStatusException(status);
                        }
                    }

                    private String parseErrorCode(final Response<ResponseBody> response)
                            throws IOException {
                        /*
                            The error code is looked up in the response body first, then in the
                            query of the request URL, then in the "Location" headers of a 302
                            response; without any of these the status is "OK"
                         */
                        if (response.body() != null) {
                            // string() consumes the body, which OkHttp allows only once; close
                            // follows straight away, before the match result is read.
                            final Matcher matcher = ERROR_CODE_PATTERN.matcher(
                                    response.body().string());
                            response.body().close();
                            if (matcher.find()) {
                                return matcher.group(1);
                            }
                        }

                        final HttpUrl currentUrl = response.raw().request().url();
                        // queryParameter returns the first errorCode value, for example
                        // INVALID_PIN for ...?errorCode=INVALID_PIN&x=1, or null when it is
                        // absent.
                        final String errorCode = currentUrl.queryParameter("errorCode");
                        if (errorCode != null) {
                            return errorCode;
                        } else if (response.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                            final Headers headers = response.raw().headers();
                            final List<String> locations = headers.values("Location");
                            for (final String location : locations) {
                                // This is a substring test, so a Location with PIN_DELETED
                                // anywhere in its path or query yields that status.
                                if (location.contains("PIN_DELETED")) {
                                    return "PIN_DELETED";
                                }
                            }
                        }
                        // No body match, no errorCode query parameter and no matching Location
                        // together mean success.
                        return "OK";
                    }

                    // Returns the whole first Set-Cookie value that starts with ssoid, attributes
                    // included, for example "ssoid=abc; Path=/". It returns null when no header
                    // matches.
                    private String findSessionCookie(final Response<ResponseBody> response) {
                        final Headers headers = response.headers();
                        final List<String> setCookieHeaders
                                = headers.values("Set-Cookie");
                        for (final String header : setCookieHeaders) {
                            if (header.startsWith("ssoid")) {
                                return header;
                            }
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * isValid false means the request itself failed; apiStatus and sessionCookie are then ignored.
     * With isValid true, apiStatus must be non-null, because a switch on a null String throws
     * NullPointerException.
     */
    private void notifyResult(
            final boolean isValid,
            final String apiStatus,
            final String sessionCookie
    ) {
        if (!isViewDetached()) {
            if (isValid) {
                switch (apiStatus) {
                    case "OK":
                        getView().onSessionCookieReceived(sessionCookie);
                        break;
                    default:
                        getView().onError(apiStatus);
                        break;
                }
            } else {
                getView().onRequestFailed();
            }
        }
    }

    /**
     * Follows the same pattern as notifyResult, but OK maps to onAuthenticated because the
     * authentication call carries no cookie.
     */
    private void notifyAuthResult(
            final boolean isValid,
            final String apiStatus
    ) {
        if (!isViewDetached()) {
            if (isValid) {
                switch (apiStatus) {
                    case "OK":
                        getView().onAuthenticated();
                        break;
                    default:
                        getView().onError(apiStatus);
                        break;
                }
            } else {
                getView().onRequestFailed();
            }
        }
    }

    /**
     * Used only by validateSession, whose view callback reports completion but no result.
     */
    private void notifyComplete() {
        if (!isViewDetached()) {
            getView().onCheckComplete();
        }
    }

    /**
     * Unlike checkAuthentication, this sends no PIN (sessionInfo); a non-OK result is only logged.
     */
    void validateSession() {
        final PinHashData data = new PinHashData.Builder()
                .pin(brandName)
                .applicationId("YOUR_APPLICATION_ID")
                .deviceId(AppSettings.getDeviceId())
                .build();

        // onCheckComplete is requested once per call, through onFailure or through the finally
        // block, whether the status was OK, non-OK or the request failed.
        authenticationApi.checkSession(data).enqueue(
                new Callback<AuthenticationDetails>() {
                    @Override
                    public void onFailure(final Call<AuthenticationDetails> call, final Throwable t) {
                        ErrorLogger.logError(t);
                        notifyComplete();
                    }

                    @Override
                    public void onResponse(
                            final Call<AuthenticationDetails> call,
                            final Response<AuthenticationDetails> response
                    ) {
                        try {
                            String result = null;
                            if (response.isSuccessful()) {
                                result = response.body().getAuthenticationStatus();
                                switch (result) {
                                    case "OK":
                                        break;
                                    default:
                                        throw new UnexpectedStatusException(result);
                                }
                            } else {
                                throw new UnexpectedResponseException(response);
                            }
                        } catch (final IOException e) {
                            ErrorLogger.logUnexpected(e);
                        } finally {
                            // This runs in finally, so completion is reported for OK, for a logged
                            // non-OK status and for an unsuccessful response alike.
                            notifyComplete();
                        }
                    }
                }
        );
    }
}
