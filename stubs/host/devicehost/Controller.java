/*
 * Stand-in for the test controller, the PC program that commands the device. It connects to the
 * app's server, sends JSON commands framed and acked as NetworkBase does (8-byte id, 8-byte
 * length, UTF-8 JSON, 8 zero bytes; each side acks a frame with its id and 8 zero bytes), and
 * prints each reply on its own line. From standard input it reads one command a line, gives it an
 * "id" when it has none, and waits up to controller.wait ms (2000) for a reply, as some commands
 * have none. A get_data with parameters.async and parameters.port first listens on that port, when
 * no earlier one did, and prints each frame of each connection that arrives there: its size, and
 * its text where it is text.
 * Settings (system properties): controller.host (127.0.0.1), controller.port (8930),
 * controller.wait (2000).
 */
package devicehost;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Controller implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Random random = new Random();
    private int nextId = 1;
    /** Replies by the id of the command that they answer. */
    final Map<String, JSONObject> replies = new ConcurrentHashMap<>();
    volatile boolean closed;

    public Controller(String host, int port) throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "controller");
        reader.setDaemon(true);
        reader.start();
    }

    public static void main(String[] args) throws Exception {
        long wait = Long.getLong("controller.wait", 2000);
        try (Controller c = new Controller(System.getProperty("controller.host", "127.0.0.1"),
                Integer.getInteger("controller.port", 8930))) {
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            Set<Integer> ports = new HashSet<>();
            for (String line; (line = input.readLine()) != null && !c.closed; ) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject command = new JSONObject(line);
                JSONObject params = command.optJSONObject("parameters");
                if (params != null && params.optBoolean("async") && params.has("port") && ports.add(params.getInt("port"))) {
                    listen(params.getInt("port"), null);
                }
                String id = c.send(line);
                long end = System.currentTimeMillis() + wait;
                while (!c.replies.containsKey(id) && !c.closed && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            }
        }
    }

    /**
     * Sends a command as it is written, after giving it an id when it has none; returns the id.
     */
    public String send(String command) throws IOException {
        try {
            String id = new JSONObject(command).optString("id", null);
            if (id == null) {
                synchronized (this) {
                    id = String.valueOf(nextId++);
                }
                command = command.trim().replaceFirst("^\\{", "{\"id\":\"" + id + "\""
                        + (command.matches("^\\s*\\{\\s*}\\s*$") ? "" : ","));
            }
            byte[] frameId = new byte[8];
            random.nextBytes(frameId);
            writeFrame(frameId, command.getBytes(StandardCharsets.UTF_8));
            return id;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The reply to the command with this id, or null while none came. */
    public JSONObject reply(String id) {
        return replies.get(id);
    }

    private void writeFrame(byte[] id, byte[] data) throws IOException {
        synchronized (out) {
            out.write(id);
            out.write(ByteBuffer.allocate(8).putLong(data.length).array());
            out.write(data);
            out.write(new byte[8]);
            out.flush();
        }
    }

    // Frames from the device: an ack (id, 8 zero bytes) or a message, which is acked and printed.
    private void read() {
        try {
            while (true) {
                byte[] data = readFrame(in, out, true);
                if (data == null) {
                    continue;
                }
                String text = new String(data, StandardCharsets.UTF_8);
                System.out.println(text);
                JSONObject reply = new JSONObject(text);
                replies.put(reply.optString("reply_to"), reply);
            }
        } catch (IOException | JSONException e) {
            closed = true;
        }
    }

    /** Reads one frame and acks it; null for an ack, where acks can come (no message is empty). */
    static byte[] readFrame(DataInputStream in, OutputStream out, boolean acks) throws IOException {
        byte[] header = new byte[16];
        in.readFully(header);
        long length = ByteBuffer.wrap(header, 8, 8).getLong();
        if (length == 0 && acks) {
            return null;
        }
        byte[] data = new byte[(int) length];
        in.readFully(data);
        in.readFully(new byte[8]);
        synchronized (out) {
            out.write(Arrays.copyOf(header, 8));
            out.write(new byte[8]);
            out.flush();
        }
        return data;
    }

    /**
     * Listens on the port for the device's async data, taking every connection that arrives there
     * until the listener is closed, and collects each frame (and prints its size, and its text
     * where it is text).
     */
    public static List<byte[]> listen(int port, ServerSocket[] opened) throws IOException {
        ServerSocket server = new ServerSocket(port);
        if (opened != null) {
            opened[0] = server;
        }
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        Thread t = new Thread(() -> {
            try (ServerSocket s = server) {
                while (true) {
                    Socket client = s.accept();
                    Thread reader = new Thread(() -> receive(client, frames), "async " + port);
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException e) {
                // the listener was closed
            }
        }, "async " + port);
        t.setDaemon(true);
        t.start();
        return frames;
    }

    private static void receive(Socket client, List<byte[]> frames) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            while (true) {
                byte[] data = readFrame(in, c.getOutputStream(), false);
                frames.add(data);
                System.out.println("async frame: " + data.length + " bytes"
                        + (isText(data) ? ": " + new String(data, StandardCharsets.UTF_8) : ""));
            }
        } catch (IOException e) {
            // the device closed the connection
        }
    }

    private static boolean isText(byte[] data) {
        for (byte b : data) {
            if (b < 0x09 || (b > 0x0d && b < 0x20)) {
                return false;
            }
        }
        return data.length > 0;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        socket.close();
    }
}
