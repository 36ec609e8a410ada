package hardware.scale;

/**
 * Enumeration for defining the different states for a Bluetooth Device
 * 
 */
public enum ConnectionState {
	/**
	 * The device is connected
	 */
	CONNECTED,
	/**
	 * The device is disconnected
	 */
	DISCONNECTED,
	/**
	 * The Bluetooth address of the device is not valid
	 */
	INVALID_BLUETOOTH_ADDRESS,
	/**
	 * There is no bluetooth adapter
	 */
	NO_BLUETOOTH_ADAPTER,
	/**
	 * Bluetooth is not enabled
	 */
	BLUETOOTH_NOT_ENABLED,
	/**
	 * The device is not paired
	 */
	DEVICE_NOT_PAIRED,
	/**
	 * There was a problem in the bluetooth open socket process
	 */
	SOCKET_CONNECTION_FAILED,
	/**
	 * There was an error opening streams even with the socket already connected
	 */
	ERROR_OPENING_STREAM,
	/**
	 * Too many errors happened while reading from the stream
	 */
	ERRORS_IN_STREAM
}
