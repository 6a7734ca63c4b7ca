/*
 * Runs the anonymous login chain on top of IdpAuthRequest. execute calls requestAnonymousToken,
 * whose success handler stores the new token in the AccountStore and passes it to
 * createIdpRequest. Both requests go out through sendRequest, and the exchange is sent only from
 * the first request's success handler. The cached non-auth code decides between a refresh and a
 * new token. It also decides whether a 2001 error counts as an expired user. Transport, parse and
 * empty-response failures go to notifyError.
 */
package app.messaging.request;

import android.text.TextUtils;

import app.chat.FailureReason;
import logging.Logger;
import app.messaging.AuthFlow;
import app.chat.AccountStore;
import app.http.body.JsonBody;
import app.http.HttpPostRequest;
import app.resources2.AuthInfo;
import app.resources2.ResponseCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anonymous login in two steps. First it obtains or refreshes an anonymous token from the
 * authorize endpoint. Then it exchanges that token at the app's authenticate endpoint, and the
 * resulting token goes to callback.onTokenReceived.
 */
public class UnauthRequest extends IdpAuthRequest {
    /**
     * Fills the app segment of the authenticate URL.
     */
    protected String appId;

    public UnauthRequest(AccountStore account, String domain, String accountId, AuthInfo authInfo,
                         String sdkVersion, AuthFlow.AuthFlowListener callback, List<String> headers, String appId) {
        super(account, domain, accountId, authInfo, sdkVersion, callback, headers);

        this.appId = appId;
    }

    @Override
    public void execute() {
        requestAnonymousToken();
    }


    protected HttpPostRequest createIdpRequest(String token) {
        JSONObject json = null;

        if (!TextUtils.isEmpty(token)) {
            json = buildIdTokenBody(token);
        } else {
            // Without an anonymous token there is nothing to exchange: sendRequest skips the null.
            notifyError(new Exception("Empty anonymous token"));
            return null;
        }

        // Only the key names of the body are logged, not its values.
        Logger.debug("UnAuthRequest", "Idp json body keys: " + json.names());

        String url = String
                .format("https://%s/api/account/%s/app/%s/%s?v=3.0", domain, accountId, appId,
                        "authenticate");
        final HttpPostRequest request = new HttpPostRequest(url);
        request.setBody(new JsonBody(json));
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onError(Exception e) {
                Logger.debug("UnAuthRequest", "Error: idp url = " + request.getUrl() +
                        ". Exception " + e.getMessage());
                notifyError(e);
            }

            @Override
            public void onSuccess(String result) {
                Logger.debug("UnAuthRequest", "onSuccess");
                // An empty result is reported as an IDP failure with the URL.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject response = new JSONObject(result);
                        // getString throws when "token" is missing, so such a reply is reported
                        // through the catch with the request URL.
                        String token = response.getString("token");
                        callback.onTokenReceived(token);
                    } catch (JSONException ex) {
                        Logger.debug("UnAuthRequest", "JSONException: " + ex.getMessage());
                        String message = "idp url = " + request.getUrl() +
                                ". Exception " + ex.getMessage();
                        notifyError(new Exception(message));
                    }
                } else {
                    notifyError(new Exception("idp url = " + request.getUrl() + ". Empty response"));
                }
            }
        });
        return request;
    }


    public void requestAnonymousToken() {
        String url = String.format("https://%s/api/account/%s/anonymous/authorize", domain,
                accountId);

        final HttpPostRequest request = new HttpPostRequest(url);
        // A cached code sends a refresh body with id_token, and no cached code sends a body-less
        // request for a new token. The code is read again in the error handler.
        String anonymousToken = account.getNonAuthCode();

        if (!TextUtils.isEmpty(anonymousToken)) {
            Logger.debug("UnAuthRequest", "Refresh anonymous token");

            JSONObject json = new JSONObject();

            try {
                json.put("id_token", anonymousToken);
            } catch (JSONException ex) {
            }

            request.setBody(new JsonBody(json));
        } else {
            Logger.debug("UnAuthRequest", "New anonymous token");
        }

        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onError(Exception e) {
                Logger.debug("UnAuthRequest", "Error: idp url = " + request.getUrl() +
                        ". Exception " + e.getMessage());

                // The isEmpty check below guards contains against a null or empty message. A
                // message containing "2001" with no cached code still goes to notifyError.
                String serverError = e.getMessage();
                Logger.info("UnAuthRequest", serverError);

                // Error 2001 while an anonymous token is cached means the user has expired.
                if (!TextUtils.isEmpty(serverError) && serverError.contains("2001") &&
                        !TextUtils.isEmpty(account.getNonAuthCode())) {
                    callback.onFailure(FailureReason.USER_EXPIRED, e);
                } else {
                    notifyError(e);
                }
            }

            @Override
            public void onSuccess(String result) {
                Logger.debug("UnAuthRequest", "onSuccess");
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject response = new JSONObject(result);
                        String anonymousToken = response.getString("token");
                        // The token is stored before the exchange, so a later run refreshes it
                        // even if the exchange step fails.
                        account.setNonAuthCode(anonymousToken);
                        HttpPostRequest idpRequest = createIdpRequest(anonymousToken);
                        sendRequest(idpRequest);
                    } catch (JSONException ex) {
                        Logger.debug("UnAuthRequest", "JSONException: " + ex.getMessage());
                        String message = "Error parsing onSuccess response: idp url = " +
                                request.getUrl() + ". Exception " + ex.getMessage();
                        notifyError(new Exception(message));
                    }
                } else {
                    notifyError(new Exception("idp url = " + request.getUrl() + ". Empty response"));
                }
            }
        });

        // This is the first of the two requests, because the exchange request is created and sent
        // only from this request's success handler.
        sendRequest(request);
    }
}
