package navigation;

import java.util.List;

/**
 * Receives the outcome of a login dialog: the request code it was opened with, a result code
 * (0 nothing, 1 flags, 3 a URL) and the result list.
 */
public interface LoginFlowListener {
    void onJsCallback(int requestCode, int resultCode, List<?> data);
}
