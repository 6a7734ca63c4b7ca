package app.filetask;

/**
 * The parameters of an image task: the message that carries the image.
 */
public interface ImageTaskParams {
    String getTargetId();

    String getEventId();
}
