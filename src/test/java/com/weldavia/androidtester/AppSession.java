package com.weldavia.androidtester;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.net.ServerSocket;

import devicehost.Controller;
import devicehost.DeviceHost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app started on the stand-in device as the start command starts it, with a controller
 * connected on port 8930. Settings are given as name=value pairs of the host's system properties.
 */
public class AppSession implements AutoCloseable {
    public final DeviceHost host;
    public Controller controller;
    private boolean ended;

    public AppSession(String... settings) throws IOException {
        for (String s : settings) {
            String[] pair = s.split("=", 2);
            System.setProperty(pair[0], pair[1]);
        }
        try {
            host = new DeviceHost();
            host.launch();
        } finally {
            for (String s : settings) {
                System.clearProperty(s.split("=", 2)[0]);
            }
        }
        assertTrue("server up", host.until(() -> app().getServer().getServerSocket() != null, 20000));
        // The tests are registered once the user has allowed the last permission.
        assertTrue("tests registered", host.until(() -> front() instanceof MainActivity
                && ((MainActivity) front()).TEST_CASE_NAMES.containsKey("motion_sensors"), 20000));
        controller = new Controller("127.0.0.1", 8930);
    }

    public PythiaApplication app() {
        return (PythiaApplication) host.front().getApplication();
    }

    public Activity front() {
        return host.front();
    }

    /** Sends a command and runs the device until its reply comes. */
    public JSONObject call(String command) throws IOException, JSONException {
        String id = controller.send(command.replace('\'', '"'));
        assertTrue("reply to " + command, host.until(() -> controller.reply(id) != null, 20000));
        return controller.reply(id);
    }

    /** Sends a command that has no reply, and runs the device until the condition holds. */
    public void send(String command, java.util.function.BooleanSupplier until) throws IOException, JSONException {
        controller.send(command.replace('\'', '"'));
        assertTrue("after " + command, host.until(until, 20000));
    }

    public void event(String line) {
        host.events.handle(line);
        host.step();
    }

    /** Sends terminate_connection (with the given parameters) and waits for the next accept. */
    public JSONObject terminate(String parameters) throws IOException, JSONException {
        ServerSocket old = app().getServer().getServerSocket();
        JSONObject reply = call("{'command':'terminate_connection','parameters':" + parameters + "}");
        controller.close();
        ended = true;
        host.until(() -> app().getServer().getServerSocket() != old, 5000);
        return reply;
    }

    /** A new controller connects. */
    public void reconnect() throws IOException {
        controller = new Controller("127.0.0.1", 8930);
        ended = false;
    }

    /** Ends the session from the main screen and closes the server socket, so 8930 is free again. */
    @Override
    public void close() throws IOException, JSONException {
        try {
            if (!ended) {
                if (!(front() instanceof MainActivity)) {
                    send("{'command':'stop_test_case'}", () -> front() instanceof MainActivity);
                }
                terminate("{}");
            }
        } finally {
            ServerSocket socket = app().getServer().getServerSocket();
            if (socket != null) {
                socket.close();
            }
        }
    }
}
