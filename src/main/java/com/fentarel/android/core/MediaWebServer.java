/*
 * Runs a minimal HTTP listener on its own thread and serves one connection at a time on a fixed
 * port. Each accepted socket is wrapped in a reader and a writer and passed to the request
 * handler. The socket is closed once handling ends, whether or not it failed, and any error is
 * logged while the loop continues. The handler answers 404 when the player service has no current
 * guide, classifies the request line as GET or HEAD, and answers 501 for any other method.
 */
package com.fentarel.android.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class MediaWebServer extends Thread {
    private int _port;
    private PlayerService _playerService;

    public MediaWebServer(int port,
                          PlayerService playerService) {
        _port = port;
        _playerService = playerService;
    }

    @Override
    public void run(){
        ServerSocket serversocket;
        try {
            // If the port cannot be bound, the thread logs the error and ends, so no connection is
            // ever accepted.
            serversocket = new ServerSocket(_port);
        } catch (Exception e) {
            Log.e("Fentarel", "Error starting MediaWebServer", e);
            return;
        }

        Log.d("Fentarel", "MediaWebServer started...");
        while (true) {
            Socket connectionSocket = null;
            try {

                connectionSocket = serversocket.accept();
                BufferedReader _in = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
                DataOutputStream _out = new DataOutputStream(connectionSocket.getOutputStream());

                handleRequest(_in, _out);

            } catch (Exception e) {
                Log.e("Fentarel", "Error  handle http request", e);
            } finally {
                try { if (connectionSocket != null) connectionSocket.close(); } catch (IOException e) {}
            }
        }

    }

    private void handleRequest(BufferedReader in, DataOutputStream out) throws IOException {
        int method = 0;

        if (_playerService == null || _playerService.getCurrentGuide() == null) {
            out.writeBytes(constructHttpHeader(404));
            out.close();
            return;
        } else {
            _playerService.getCurrentGuide();
        }

        // If the client closes before sending a line, readLine returns null; run logs the
        // resulting exception and closes the socket.
        String request = in.readLine();
        request.toUpperCase();

        if (request.startsWith("GET")) {
            method = 1;
        }

        if (request.startsWith("HEAD")) {
            method = 2;
        }

        if (method == 0) {
            out.writeBytes(constructHttpHeader(501));
            out.close();
            return;
        }
    }

    private String constructHttpHeader(int return_code) {
        return constructHttpHeader(return_code, false);
    }

    /**
     * Builds a status line and headers that end in a blank line. For example, 404 without a
     * content type gives HTTP/1.0 404 Not Found, then Connection: close, then Server:
     * MediaWebServer v1, then an empty line, each ended by CRLF. Only the six listed codes get a
     * reason phrase.
     */
    private String constructHttpHeader(int return_code, boolean addContentType) {
        String s = "HTTP/1.0 ";
        switch (return_code) {
            case 200:
                s = s + "200 OK";
                break;
            case 400:
                s = s + "400 Bad Request";
                break;
            case 403:
                s = s + "403 Forbidden";
                break;
            case 404:
                s = s + "404 Not Found";
                break;
            case 500:
                s = s + "500 Internal Server Error";
                break;
            case 501:
                s = s + "501 Not Implemented";
                break;
        }

        s = s + "\r\n";
        s = s + "Connection: close\r\n";
        s = s + "Server: MediaWebServer v1\r\n";

        if (addContentType) {
            s = s + "Content-Type: audio/mpeg\r\n";
        }

        s = s + "\r\n";

        return s;
    }
}
