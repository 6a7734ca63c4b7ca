package app.chat.menu;

/**
 * Told when multi-select mode starts and ends: the conversation screen implements it.
 */
public interface SelectionListener {
    void onSelectionStarted();

    void onSelectionEnded();
}
