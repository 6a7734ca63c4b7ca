package app.audio;

/**
 * Something that plays audio and can be told to stop, such as a voice message's view.
 */
public interface AudioPlayable {
    void stop();
}
