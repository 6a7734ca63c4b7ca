package app.messaging;

import app.chat.AccountStore;
import app.chat.FailureReason;
import app.messaging.request.IdpAuthRequest;
import app.messaging.request.UnauthRequest;
import app.messaging3.EvdeDexSdk;
import app.resources2.AuthInfo;

/**
 * Gets a messaging token for the account's consumer at the brand's identity domain: an
 * unauthenticated consumer through the anonymous login, any other through the authenticate (or,
 * without a login, sign-up) request.
 */
public final class AuthFlow {
    public interface AuthFlowListener {
        void onTokenReceived(String token);

        void onFailure(FailureReason reason, Exception exception);
    }

    public static void authenticate(AccountStore account, String domain, String brandId, String appId, AuthFlowListener listener) {
        AuthInfo authInfo = account.getAuthInfo();
        if (authInfo != null && authInfo.getAuthType() == AuthInfo.AuthType.UN_AUTH) {
            new UnauthRequest(account, domain, brandId, authInfo, EvdeDexSdk.getSdkVersion(), listener, null, appId).execute();
        } else {
            new IdpAuthRequest(account, domain, brandId, authInfo, EvdeDexSdk.getSdkVersion(), listener, null).execute();
        }
    }
}
