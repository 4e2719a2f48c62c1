package app.push.config;

/**
 * Each callback receives the ConnectionStatus it reports on.
 */
public interface ConnectionListener {
    void onError(ConnectionStatus position, int error, Exception exception);

    void onStart(ConnectionStatus position);

    void onSuccess(ConnectionStatus position);

    void onFailure(ConnectionStatus position, Exception exception);
}
