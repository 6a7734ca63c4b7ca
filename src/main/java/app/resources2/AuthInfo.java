package app.resources2;

import java.util.List;

/**
 * How the consumer logs in to messaging: the kind of login and its key (a code, or the host app's
 * JWT).
 */
public final class AuthInfo {
    public enum AuthType {
        AUTH,
        UN_AUTH,
        SIGN_UP
    }

    private final AuthType authType;
    private String authKey;
    private String jwt;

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

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    /**
     * The redirect URI the code was issued for; none is handed in, so the default one is used.
     */
    public String getRedirectUri() {
        return null;
    }

    /**
     * The public keys of pinned certificates; none are handed in.
     */
    public List<String> getCertificatePublicKeys() {
        return null;
    }

    public boolean isAuthenticated() {
        return authType == AuthType.AUTH;
    }

    /**
     * What identifies the consumer at login: the JWT, else the code.
     */
    public String getAuthId() {
        return jwt != null ? jwt : authKey;
    }
}
