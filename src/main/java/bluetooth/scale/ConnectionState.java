/*
 * Outcomes a scale connection can report: connected, disconnected, or the step at which connecting
 * or reading failed.
 */
package bluetooth.scale;

public enum ConnectionState {
    CONNECTED,
    DISCONNECTED,
    INVALID_BLUETOOTH_ADDRESS,
    NO_BLUETOOTH_ADAPTER,
    BLUETOOTH_NOT_ENABLED,
    DEVICE_NOT_PAIRED,
    SOCKET_CONNECTION_FAILED,
    ERROR_OPENING_STREAM,
    ERRORS_IN_STREAM;
}
