/*
 * Obtains an authentication token from an identity endpoint and passes it to an AuthFlowListener,
 * choosing the call from the AuthInfo type. SIGN_UP, also used when authParams is null, posts
 * without setting a body to the signup endpoint and reads the jwt field. AUTH posts either an
 * id_token body built from a host-app JWT or a code and redirect_uri body built from an auth key,
 * and reads the token field. Both requests pass through sendRequest, which adds the supplied
 * header list, a timeout and device headers before dispatch. Each failed or empty reply ends in
 * notifyError, which maps it to a FailureReason.
 */
package app.messaging.request;

import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import app.chat.AccountStore;
import app.messaging.AuthFlow;
import app.resources2.AuthInfo;
import app.resources2.Command;
import app.resources2.ResponseCallback;

import app.dispatch.Dispatcher;
import app.http.body.JsonBody;
import logging.Logger;
import app.http.HttpPostRequest;
import app.chat.FailureReason;

import org.json.JSONException;
import org.json.JSONObject;

public class IdpAuthRequest implements Command {
    public static final String TAG = "IdpAuthRequest";
    protected String accountId;
    /**
     * Receives one result per reply: onTokenReceived on success, or onFailure through notifyError.
     */
    protected AuthFlow.AuthFlowListener callback;
    protected String domain;
    protected String sdkVersion;
    /**
     * Caller-supplied headers, installed with setHeaders before the device headers are added.
     */
    protected List<String> headers;
    protected AuthInfo authParams = null;
    protected final AccountStore account;

    public IdpAuthRequest(AccountStore account, String domain, String brandId,
                          AuthInfo authInfo,
                          String sdkVersion, AuthFlow.AuthFlowListener callback, List<String> headers) {
        this.domain = domain;
        // The brandId argument is stored as accountId and used both in endpoint paths and in the
        // applicationId header.
        this.accountId = brandId;
        this.callback = callback;
        this.sdkVersion = sdkVersion;
        this.headers = headers;
        this.account = account;
        this.authParams = authInfo;
    }

    /**
     * Builds the authorization-code body; an empty authorizedUri is replaced by a fixed default
     * redirect URI, so redirect_uri is always present.
     */
    private JSONObject buildRequestBody(String authKey, String authorizedUri) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", authKey);
            if (TextUtils.isEmpty(authorizedUri)) {
                authorizedUri = "https://redirect-host.example";
            }
            json.put("redirect_uri", authorizedUri);

        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * execute only calls this with at least one of hostAppJWT or authKey non-empty, so jsonBody is
     * set before names() is read. A JWT wins when both are given.
     */
    private HttpPostRequest createIdpRequest(String hostAppJWT, String authKey) {

        JSONObject jsonBody = null;
        if (!TextUtils.isEmpty(hostAppJWT)) {
            //AUTH FLOW
            jsonBody = buildIdTokenBody(hostAppJWT);
        } else if (!TextUtils.isEmpty(authKey)) {
            jsonBody = buildRequestBody(authKey, authParams.getRedirectUri());
        }

        // Only the field names are logged; the values are credentials.
        Logger.debug(TAG, "Idp json body: " + jsonBody.names());

        String url = String.format("https://%s/api/account/%s/app/default/%s?v=2.0", domain, accountId, "authenticate");

        final HttpPostRequest request = new HttpPostRequest(url);
        JsonBody bodyContent = new JsonBody(jsonBody);

        request.setBody(bodyContent);
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onError(Exception e) {
                // Transport errors are passed on unchanged, so an SSLPeerUnverifiedException still
                // reaches notifyError with its type and maps to INVALID_CERTIFICATE.
                Logger.debug(TAG, "Error: idp url = " + request.getUrl() + ". Exception " + e.getMessage());
                notifyError(e);
            }

            @Override
            public void onSuccess(String response) {
                Logger.debug(TAG, "onSuccess");
                // An empty success body is reported as an IDP failure with the URL.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String token = json.getString("token");
                        callback.onTokenReceived(token);
                    } catch (JSONException e) {
                        Logger.debug(TAG, "JSONException: " + e.getMessage());
                        String errorMsg = "idp url = " + request.getUrl() + ". Exception " + e.getMessage();
                        notifyError(new Exception(errorMsg));
                    }
                } else {
                    notifyError(new Exception("idp url = " + request.getUrl() + ". Empty response"));
                }
            }
        });
        return request;
    }

    /**
     * Sign-up sends no credentials: the request carries only headers, and the reply's jwt field is
     * the token.
     */
    private HttpPostRequest createSignUpRequest() {

        String url = String.format("https://%s/api/account/%s/%s?v=1.0", domain, accountId, "signup");

        final HttpPostRequest request = new HttpPostRequest(url);
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onError(Exception e) {
                Logger.debug(TAG, "Error: idp url = " + request.getUrl() + ". Exception " + e.getMessage());
                notifyError(e);
            }

            @Override
            public void onSuccess(String response) {
                Logger.debug(TAG, "onSuccess");
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String token = json.getString("jwt");
                        callback.onTokenReceived(token);
                    } catch (JSONException e) {
                        Logger.debug(TAG, "JSONException: " + e.getMessage());
                        String errorMsg = "idp url = " + request.getUrl() + ". Exception " + e.getMessage();
                        notifyError(new Exception(errorMsg));
                    }
                } else {
                    notifyError(new Exception("idp url = " + request.getUrl() + ". Empty response"));
                }
            }
        });
        return request;
    }

    protected void addDeviceHeaders(HttpPostRequest request) {
        request.addHeader("sdkVersion", sdkVersion);
        request.addHeader("platform", "Android");
        request.addHeader("platformVer", String.valueOf(Build.VERSION.SDK_INT));
        request.addHeader("device", Build.MODEL);
        // Line breaks are stripped because HTTP header values cannot contain them.
        request.addHeader("applicationId", accountId.replace("\n", ""));
    }

    protected JSONObject buildIdTokenBody(String idToken) {
        JSONObject json = new JSONObject();
        try {
            json.put("id_token", idToken);
        } catch (JSONException e) {
        }

        return json;
    }

    @Override
    public void execute() {
        // Without authParams the request falls back to sign-up; an AuthType other than SIGN_UP or
        // AUTH sends nothing and never calls callback.
        AuthInfo.AuthType authType = AuthInfo.AuthType.SIGN_UP;
        if (authParams != null) {
            authType = authParams.getAuthType();
        }
        switch (authType) {
            case SIGN_UP:
                sendRequest(createSignUpRequest());
                break;
            case AUTH:

                String hostAppJWT = authParams.getJwt();
                String authKey = authParams.getAuthKey();
                if ((TextUtils.isEmpty(hostAppJWT)) && (TextUtils.isEmpty(authKey))) {
                    Logger.error(TAG, "execute: both hostAppJWT and authKey are empty. Cannot continue");

                    notifyError(new Exception("No JWT nor authKey was provided to AUTH authentication. Cannot authenticate"));
                    return;
                }

                sendRequest(createIdpRequest(hostAppJWT, authKey));
                break;
            default:
                break;
        }
    }

    /**
     * Logs the message, then maps certificate verification failure to INVALID_CERTIFICATE and
     * anything else to IDP.
     */
    protected void notifyError(Exception e) {
        Logger.error(TAG, e.getMessage());
        if (e instanceof SSLPeerUnverifiedException) {
            callback.onFailure(FailureReason.INVALID_CERTIFICATE, e);
        } else {
            callback.onFailure(FailureReason.IDP, e);
        }
    }

    protected void sendRequest(HttpPostRequest request) {
        if (request != null) {
            request.setHeaders(headers);
            Logger.debug(TAG, "IDP request url : " + request.getUrl());
            request.setTimeout(30000);
            addDeviceHeaders(request);

            Dispatcher.execute(request);
        }
    }
}
