/*
 * Serves one TCP client at a time over NetworkBase's framing. It listens on Constants.SERVER_PORT,
 * accepts a connection into clientSocket, and sends and receives JSON on it. Any framing failure
 * closes the client socket, notifies the registered listeners and throws NetworkException.
 */
package com.weldavia.androidtester;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Server extends NetworkBase{
    private static final String TAG = "SERVER";
    private List<ServerEventListener> listeners = new ArrayList<>();
    private ServerSocket serverSocket;
    protected Socket clientSocket;

    @Override
    protected void connectionFailed() throws NetworkException {
        try {
            stopServer();
        } catch (Exception e) {
            Log.e(TAG, "Unable to stop the server");
            e.printStackTrace();
        } finally {
            Log.d(TAG, "Connection failed, alerting listeners");
            for (ServerEventListener l : listeners) {
                l.serverStopEvent();
            }
            throw new NetworkException();
        }
    }

    public interface ServerEventListener {
        void serverStopEvent();
    }

    public void startServer() throws IOException {
        Log.d(TAG, "Creating server socket");
        this.serverSocket = new ServerSocket(Constants.SERVER_PORT);
        this.serverSocket.setReuseAddress(true);
    }

    /**
     * Reopens the listening socket if it was never created or has been closed. accept blocks until
     * a client connects.
     */
    public void acceptConnection() throws IOException {
        if (serverSocket == null || serverSocket.isClosed()) {
            Log.d(TAG, "New server socket needed");
            startServer();
        }
        this.clientSocket = serverSocket.accept();
        Log.d(TAG, "Connection accepted");
    }

    /**
     * Throws NullPointerException before acceptConnection has run or after stopServer, because
     * clientSocket is then null.
     */
    public InetAddress getClientIP() {
        return getClientSocket().getInetAddress();
    }

    public boolean isClientConnected() {
        return getClientSocket().isConnected();
    }

    public Socket getClientSocket() {
        return clientSocket;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * Closes only the client connection. The listening socket stays open, so acceptConnection can
     * reuse it.
     */
    public void stopServer() throws IOException {
        if (clientSocket != null) {
            clientSocket.close();
        }
        clientSocket = null;
    }

    public void sendMessage(JSONObject data) throws NetworkException {
        super.sendMessage(data, getClientSocket());
    }

    public JSONObject receive() throws NetworkException, JSONException {
        return super.receive(getClientSocket());
    }
}
