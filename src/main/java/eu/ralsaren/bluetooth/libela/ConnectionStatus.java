/*
 * Lists the results a connection attempt or teardown can report, which BluetoothConnection both
 * stores and returns.
 */
package eu.ralsaren.bluetooth.libela;

public enum ConnectionStatus {
	CONNECTED,
	DISCONNECTED,
	INVALID_BLUETOOTH_ADDRESS,
	NO_BLUETOOTH_ADAPTER,
	BLUETOOTH_NOT_ENABLED,
	DEVICE_NOT_PAIRED,
	SOCKET_CONNECTION_FAILED,
	ERROR_OPENING_STREAM,
	ERRORS_IN_STREAM
}
