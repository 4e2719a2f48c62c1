/*
 * Callback contract for reporting when a connection starts, succeeds, fails or hits a numbered
 * error, each with its ConnectionStatus.
 */
package app.push.config;

public interface ConnectionListener {
    void onError(ConnectionStatus status, int error, Exception exception);

    void onStart(ConnectionStatus status);

    void onSuccess(ConnectionStatus status);

    void onFailure(ConnectionStatus status, Exception exception);
}
