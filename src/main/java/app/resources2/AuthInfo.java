package app.resources2;

/**
 * How the consumer logs in to messaging: the kind of login and its key (a code or a token).
 */
public final class AuthInfo {
    public enum AuthType {
        AUTH,
        UN_AUTH,
        SIGN_UP
    }

    private final AuthType authType;
    private String authKey;

    public AuthInfo(AuthType authType) {
        this.authType = authType;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }
}
