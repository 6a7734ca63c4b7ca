package app.resources2;

/**
 * A unit of the messaging SDK's work, run by calling {@link #execute()}.
 */
public interface Command {
    void execute();
}
