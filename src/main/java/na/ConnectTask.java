package na;

import app.resources2.Command;
import app.resources2.ConnectionState;
import nb.SocketConnection;

/**
 * The first step of a brand's connection: connects it if it was closed when the task was made.
 */
public class ConnectTask implements Command {
    private final ConnectionState state;
    private final SocketConnection connection;

    public ConnectTask(ConnectionState state, SocketConnection connection) {
        this.state = state;
        this.connection = connection;
    }

    @Override
    public void execute() {
        if (state == ConnectionState.CLOSE) {
            connection.connect(false);
        }
    }
}
