package app.model;

/**
 * Who the monitoring requests are about: a known user (subject and issuer) or, when both are
 * empty, the anonymous consumer.
 */
public final class Identity {
    private final String subject;
    private final String issuer;

    public Identity() {
        this(null, null);
    }

    public Identity(String subject, String issuer) {
        this.subject = subject;
        this.issuer = issuer;
    }

    public String getSubject() {
        return subject;
    }

    public String getIssuer() {
        return issuer;
    }
}
