package listeners;

/**
 * Told when the consumer has tapped one of the agent's quick replies (after its metadata and
 * actions went out): the bubble that shows them implements it.
 */
public interface QuickRepliesListener {
    void onButtonClicked();
}
