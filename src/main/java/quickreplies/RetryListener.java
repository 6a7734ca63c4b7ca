package quickreplies;

/**
 * Asked to send the agent's quick replies again when they could not be shown.
 */
public interface RetryListener {
    void onRetry();
}
