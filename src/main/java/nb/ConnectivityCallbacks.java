package nb;

/**
 * What a brand's connection asks about the device.
 */
public interface ConnectivityCallbacks {
    boolean isNetworkConnected();
}
