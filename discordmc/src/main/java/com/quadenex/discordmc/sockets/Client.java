/*
 * Sends a message over a WebSocket by starting a new Jetty client on every call, connecting a
 * ConnectionSocket built with that message to the host URI, and waiting up to five seconds for it
 * to close. Errors are printed rather than thrown.
 */
package com.quadenex.discordmc.sockets;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class Client {

    /**
     * Parsed on each connect, so setHost affects only later sends.
     */
    private String host;

    public Client(String host) {
        this.host = host;
    }

    public void connect(String message) {
        WebSocketClient client = new WebSocketClient();
        ConnectionSocket socket = new ConnectionSocket(message);
        try {
            client.start();

            URI botUri = new URI(host);
            ClientUpgradeRequest request = new ClientUpgradeRequest();
            client.connect(socket, botUri, request);
            socket.awaitClose(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs in finally so the client stops even when start or connect fails.
                client.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendMessage(String message) {
        connect(message);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
