package eu.ralsaren.posprinting;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Reachability probe for network printers. It succeeds only if a TCP connection opens within the
 * timeout, and nothing is sent.
 */
public class EthernetUtils {

    private final int ETH_CONNECTION_TIMEOUT = 2500;

    public EthernetUtils() {
    }

    /**
     * Tries to connect to printer.
     * Ethernet socket stuff is done here
     *
     * @throws IOException on error
     */
    public void tryConnectingToDevice(String ipAddress, int port) throws IOException {

        // A host name is resolved here, and an unresolved address makes connect throw.
        InetSocketAddress address = new InetSocketAddress(ipAddress, port);

        try (Socket socket = new Socket()) {

            // Connect with 2.5 sec timeout.
            socket.connect(address, ETH_CONNECTION_TIMEOUT);

            OutputStream nos = socket.getOutputStream();

            nos.close();
            socket.close();
        }
    }
}
