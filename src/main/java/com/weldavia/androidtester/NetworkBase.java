/*
 * Sends and receives length-framed messages over a socket, one at a time, with an acknowledgement
 * for each. An outgoing frame is an 8-byte random id, an 8-byte big-endian length, the UTF-8
 * payload and 8 zero bytes. The sender then blocks for a 16-byte ack: the same id followed by 8
 * zero bytes. receive reads the 16-byte header, acks it at once, checks the length, reads the
 * payload and trailer, and parses the payload as JSON. Most I/O failures go to connectionFailed,
 * which subclasses implement and which may throw NetworkException to abort the caller.
 */
package com.weldavia.androidtester;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkBase {
    /**
     * Writes the whole buffer in one call. On IOException it hands off to connectionFailed, so
     * whether the caller goes on depends on whether the subclass throws.
     */
    private void write(byte[] messageBytes, Socket client) throws NetworkException {
        try {
            OutputStream output = client.getOutputStream();
            DataOutputStream dos = new DataOutputStream(output);
            dos.write(messageBytes);
        } catch (IOException e) {
            Log.e("SERVER", "Writing failed");
            e.printStackTrace();
            connectionFailed();
        }
    }

    /**
     * Example: a 5-byte payload gives a 29-byte frame of 8 id bytes, 8 length bytes ending in 05,
     * the 5 data bytes and 8 zero bytes. The method returns only after a matching ack or after
     * connectionFailed returns.
     */
    protected void sendMessage(byte[] data, Socket client) throws NetworkException {
        byte[] id = new byte[8];
        // A fresh random id per message lets receiveAck tell the reply to this frame apart from a
        // stale one; uniqueness is only probabilistic.
        new Random().nextBytes(id);
        Log.d("SERVER", "Sending bytes");

        // ByteBuffer is big-endian by default, so the length goes most significant byte first,
        // which matches the BigInteger decode in receive.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(data.length);
        byte[] len = buffer.array();

        byte[] zero = new byte[8];

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        try {
            outputStream.write( id );
            outputStream.write( len );
            outputStream.write( data );
            outputStream.write( zero );
        } catch (IOException e) {
            Log.e("SERVER", "Error when writing to output stream");
            e.printStackTrace();
            connectionFailed();
        }

        write(outputStream.toByteArray(), client);

        Log.d("SERVER", "Waiting for ack");
        // Blocks reading 16 bytes; nothing here sets a timeout, so the wait lasts as long as the
        // socket's own read timeout allows.
        if (receiveAck(id, client)) {
            Log.d("SERVER", "Ack received");
        } else {
            Log.e("SERVER", "Received Ack was bad");
            connectionFailed();
        }
    }

    public void sendMessage(JSONObject message, Socket client) throws NetworkException {
        byte[] data;
        try {
            data = message.toString().getBytes("UTF-8");
            sendMessage(data, client);
        } catch (UnsupportedEncodingException e) {
            Log.e("SERVER", "Can not decode message");
            e.printStackTrace();
            connectionFailed();
        }
    }

    /**
     * A read failure returns false instead of calling connectionFailed, so sendMessage handles
     * both read errors and mismatched acks in one place.
     */
    private boolean receiveAck(byte[] id, Socket client) {
        byte[] ack = new byte[16];

        try {
            InputStream input = client.getInputStream();
            DataInputStream dis = new DataInputStream(input);
            dis.readFully(ack);
        } catch (IOException e) {
            Log.e("SERVER", "Unable to receive ack");
            e.printStackTrace();
            return false;
        }

        try {
            // Decodes the random id bytes only for the debug log; they usually render as arbitrary
            // characters.
            Log.d("SERVER", "Received ack is " + new String(Arrays.copyOfRange(ack, 0, 8), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.d("SERVER", "Unable to decode ack");
        }
        byte[] zero = new byte[8];
        // The non-short-circuit & evaluates both comparisons; the result is the same as with &&.
        // The ack is valid only if both halves match.
        return Arrays.equals(id, Arrays.copyOfRange(ack, 0, 8)) &
                Arrays.equals(zero, Arrays.copyOfRange(ack, 8, 16));
    }

    /**
     * Builds the same 16-byte shape that receiveAck checks: the first 8 header bytes, which are
     * the sender's id, followed by 8 zeros. The header must hold at least 8 bytes.
     */
    private void sendAck(byte[] header, Socket client) throws NetworkException {
        byte[] outputBytes = new byte[16];
        Arrays.fill(outputBytes, (byte) 0);
        for (int i = 0; i < 8; i++) {
            outputBytes[i] = header[i];
        }
        write(outputBytes, client);
    }

    /**
     * Returns null when the header read fails or the length is invalid, in case connectionFailed
     * returns normally. It also returns null for malformed JSON, which is only logged and does not
     * call connectionFailed.
     */
    public JSONObject receive(Socket client) throws NetworkException {
        byte[] bytes = new byte[16];
        DataInputStream dis;
        try {
            InputStream input = client.getInputStream();
            dis = new DataInputStream(input);
            dis.readFully(bytes);
        } catch (Exception e) {
            Log.e("SERVER", "Ack reading failed");
            e.printStackTrace();
            connectionFailed();
            return null;
        }
        BigInteger msgId = new BigInteger(Arrays.copyOfRange(bytes, 0, 8));
        // The ack goes out before the length is checked or the payload read, so the sender is
        // released as soon as the header arrives.
        sendAck(bytes, client);

        JSONObject message = null;
        // BigInteger reads the 8 bytes as big-endian two's complement, so a set top bit gives a
        // negative length.
        BigInteger msgLength = new BigInteger(Arrays.copyOfRange(bytes, 8, 16));
        // Only 0 to 2^31-1 passes, so intValue below is exact. For example, bytes 00 00 00 00 80
        // 00 00 00 give 2^31, whose bitLength is 32, so that length is rejected.
        if (msgLength.signum() < 0 || msgLength.bitLength() > 31) {
            Log.e("SERVER", "Invalid message length");
            connectionFailed();
            return null;
        }
        try {
            byte[] msgBytes = readBytes(dis, msgLength.intValue());
            String msg = new String(msgBytes, "UTF-8");
            // Consumes the 8-byte trailer without checking it, which leaves the stream aligned on
            // the next header.
            dis.readFully(new byte[8]);
            message = new JSONObject(msg);
        } catch (IOException e) {
            Log.e("SERVER", "Unable to receive message");
            e.printStackTrace();
            connectionFailed();
        } catch (JSONException e) {
            Log.e("SERVER", "Unable to receive JSON");
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Reads exactly length bytes in chunks of up to 8192 and loops on short reads. With length
     * 20000 and full reads, the reads are 8192, 8192 and 3616 bytes. The initial capacity is
     * capped at 8192, so a large declared length does not preallocate. A length of 0 returns an
     * empty array, and an early end of stream throws EOFException.
     */
    private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Called on every transport failure. If it returns normally, the caller goes on or returns
     * null as described on each method.
     */
    protected abstract void connectionFailed() throws NetworkException;

    /**
     * A non-static inner class, so creating one needs an enclosing NetworkBase instance. It
     * carries no message or cause.
     */
    public class NetworkException extends Exception {
    }
}
